/*
 * Checks DqtDhtIntegrator.integrate, which copies a JPEG into dst and returns the length written.
 * A JPEG that already has all its segments comes out byte for byte. One without its APP0 and
 * Huffman tables comes out starting with SOI and APP0 and decodes to the same pixels. One without
 * quantization tables throws IntegrationMakerException. strip builds these incomplete inputs by
 * dropping the chosen segments from a whole JPEG.
 */
package com.sonyericsson.android.camera3d.jfif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.android.camera3d.mpo.MpoReaderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DqtDhtIntegratorTest {

    @Test
    public void completeJpegIsCopiedAsIs() throws Exception {
        byte[] jpeg = MpoReaderTest.jpeg(64, 48, 0);
        byte[] dst = new byte[jpeg.length];
        assertEquals(jpeg.length, DqtDhtIntegrator.integrate(jpeg, dst));
        assertArrayEquals(jpeg, dst);
    }

    @Test
    public void missingApp0AndHuffmanTablesArePutBack() throws Exception {
        // javax.imageio encodes with the standard Huffman tables, as abbreviated streams assume.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                // Red grows with x (x * 4, up to 252 at x = 63), green grows with y (up to 188),
                // and blue stays at 0x40; the multiplications bind before the shifts.
                image.setRGB(x, y, x * 4 << 16 | y * 4 << 8 | 0x40);
            }
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", os);
        byte[] jpeg = os.toByteArray();
        // 0xE0 is APP0 and 0xC4 is DHT; the unstripped jpeg is kept to decode as the reference.
        byte[] stripped = strip(jpeg, 0xE0, 0xC4);
        // The 1024 spare bytes leave room for the segments put back.
        byte[] dst = new byte[stripped.length + 1024];
        int length = DqtDhtIntegrator.integrate(stripped, dst);

        // SOI then APP0, where ImageManager.skipApp0Marker looks for them.
        assertEquals(0xFFD8FFE0, (dst[0] & 0xFF) << 24 | (dst[1] & 0xFF) << 16
                | (dst[2] & 0xFF) << 8 | (dst[3] & 0xFF));
        Bitmap expected = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Bitmap actual = BitmapFactory.decodeByteArray(dst, 0, length);
        assertTrue(expected.sameAs(actual));
    }

    @Test(expected = IntegrationMakerException.class)
    public void jpegWithoutQuantizationTablesIsRefused() throws Exception {
        // 0xDB is DQT; with it stripped, integrate must throw instead of returning a length.
        byte[] stripped = strip(MpoReaderTest.jpeg(64, 48, 0), 0xDB);
        DqtDhtIntegrator.integrate(stripped, new byte[stripped.length + 1024]);
    }

    /** Drops the segments with the given markers that come before SOS. */
    private static byte[] strip(byte[] jpeg, int... markers) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(jpeg, 0, 2);
        int pos = 2;
        // Walks the segments from just after SOI until the SOS marker 0xDA; each starts with 0xFF
        // and its marker, then a length that counts itself but not the marker, so a length of 67
        // moves pos by 69.
        while ((jpeg[pos + 1] & 0xFF) != 0xDA) {
            int length = 2 + ((jpeg[pos + 2] & 0xFF) << 8 | (jpeg[pos + 3] & 0xFF));
            final int marker = jpeg[pos + 1] & 0xFF;
            if (Arrays.stream(markers).noneMatch(m -> m == marker)) {
                os.write(jpeg, pos, length);
            }
            pos += length;
        }
        // SOS and all the entropy-coded data after it are copied unchanged.
        os.write(jpeg, pos, jpeg.length - pos);
        return os.toByteArray();
    }
}

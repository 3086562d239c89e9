/*
 * Stands in for the framework's native JPEG encoder behind android.graphics.YuvImage
 * (YuvImage.nativeCompressToJpeg, libandroid_runtime + libjpeg on a device), which Robolectric
 * does not provide: without it compressToJpeg returns false. YuvImage's own Java code (the
 * constructor, getters, and compressToJpeg's checks of format, rectangle, quality and stream, the
 * even-aligned rectangle and the plane offsets) runs as it is; only the native encoder is replaced.
 * It decodes the NV21 pixels of the rectangle to RGB and writes a baseline JFIF JPEG (SOI, APP0,
 * DQT, SOF0, DHT, SOS, EOI) at the given quality with the JDK's ImageIO JPEG writer.
 * Registered in src/test/resources/robolectric.properties (shadows=standin.ShadowYuvImage).
 */
package standin;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {

    /**
     * The native encoder. offsets[0] is where the rectangle starts in the Y plane, offsets[1] where
     * it starts in the interleaved VU plane; strides are the row lengths of the two planes.
     *
     * @return true when the JPEG was written to stream
     */
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] oriYuv, int format, int width,
            int height, int[] offsets, int[] strides, int quality, OutputStream stream,
            byte[] tempStorage) {
        if (format != ImageFormat.NV21) {
            // The callers only compress NV21.
            return false;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            int yIndex = offsets[0] + y * strides[0];
            int vuIndex = offsets[1] + (y / 2) * strides[1];
            for (int x = 0; x < width; x++) {
                int luma = oriYuv[yIndex + x] & 0xff;
                int vu = vuIndex + (x / 2) * 2;
                int v = (oriYuv[vu] & 0xff) - 128;
                int u = (oriYuv[vu + 1] & 0xff) - 128;
                // Full-range BT.601 (JFIF) YCbCr to RGB.
                int r = clamp(luma + (int) (1.402f * v));
                int g = clamp(luma - (int) (0.344136f * u + 0.714136f * v));
                int b = clamp(luma + (int) (1.772f * u));
                row[x] = (r << 16) | (g << 8) | b;
            }
            image.setRGB(0, y, width, 1, row, 0, width);
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = new MemoryCacheImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}

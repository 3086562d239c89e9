/*
 * Builds MPO files from generated JPEGs with MpoWriter and checks that MpoReader returns each
 * image, and that a cut-off MPO or a plain JPEG is refused. jpeg and writeMpo are public static
 * and are also used by the Exif and JFIF tests. writeMpo follows the call order start, one add per
 * image, then end, and writes into the folder it is given; here that is a per-test temporary
 * folder.
 */
package com.sonyericsson.android.camera3d.mpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MpoReaderTest {

    /**
     * A new folder for each test, so the fixed file names writeMpo uses do not carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /** A JPEG of a gradient that differs with seed. */
    public static byte[] jpeg(int width, int height, int seed) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each step of seed raises red by 16 and blue by 40, so seeds 0 and 1 give
                // different images of the same size; with seed 0, x = 10 gives red 40.
                bitmap.setPixel(x, y, Color.rgb(x * 4 + seed * 16, y * 4, seed * 40));
            }
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        return os.toByteArray();
    }

    /**
     * Writes an MPO the way ImageManager does: image 0 from a file when a 3D pair, the others
     * from memory.
     */
    public static String writeMpo(File dir, byte[][] images) throws Exception {
        // The name is fixed, so a second call into the same folder writes over the first MPO.
        String mpo = new File(dir, "DSC_0001.MPO").getPath();
        MpoWriter.startCombineJpegToMpo(mpo, images.length);
        for (int i = 0; i < images.length; i++) {
            // Only for a pair is image 0 first written to DSC_0001.JPG and added by path; that
            // file stays in dir, and the refusal test uses it as its plain JPEG.
            if (i == 0 && images.length == 2) {
                File first = new File(dir, "DSC_0001.JPG");
                Files.write(first.toPath(), images[0]);
                MpoWriter.addCombineJpegFile(first.getPath());
            } else {
                MpoWriter.addCombineJpegData(images[i], images[i].length);
            }
        }
        MpoWriter.endCombineJpegToMpo();
        return mpo;
    }

    @Test
    public void multiAngleOf15ReadsBack() throws Exception {
        // Fifteen images means every one is added from memory, since the file path is taken only
        // when the count is 2.
        assertReadsBack(15, MpoType.MULTIANGLE);
    }

    private void assertReadsBack(int count, MpoType type) throws Exception {
        byte[][] images = new byte[count][];
        for (int i = 0; i < count; i++) {
            images[i] = jpeg(64, 48, i);
        }
        MpoReader reader = MpoReader.openMpoFile(writeMpo(mTmp.getRoot(), images));
        try {
            assertEquals(count, reader.getExtractJpegNum());
            assertEquals(type, reader.getMpoType());
            // The representative index is only checked to lie between 0 and count - 1, not fixed
            // to one value.
            int representative = reader.getRepresentativeImageIndex();
            assertTrue(representative >= 0 && representative < count);
            for (int i = 0; i < count; i++) {
                // Each image is sized with getJpegDataLength, then copied out and compared with
                // its source by decoded pixels rather than bytes.
                byte[] data = new byte[reader.getJpegDataLength(i)];
                reader.getJpegData(i, data);
                Bitmap expected = BitmapFactory.decodeByteArray(images[i], 0, images[i].length);
                assertTrue("image " + i, expected.sameAs(
                        BitmapFactory.decodeByteArray(data, 0, data.length)));
            }
        } finally {
            // closeMpoFile runs even when an assertion fails.
            reader.closeMpoFile();
        }
    }

    @Test
    public void truncatedMpoAndPlainJpegAreRefused() throws Exception {
        String mpo = writeMpo(mTmp.getRoot(), new byte[][] {jpeg(64, 48, 0), jpeg(64, 48, 1)});
        try (RandomAccessFile file = new RandomAccessFile(mpo, "rw")) {
            // Dropping the last 100 bytes leaves an MPO that must no longer open.
            file.setLength(file.length() - 100);
        }
        assertRefused(mpo);
        assertRefused(new File(mTmp.getRoot(), "DSC_0001.JPG").getPath());
    }

    private static void assertRefused(String path) throws Exception {
        try {
            // Opening must throw MpoFormatException; if it returns, the reader is closed and fail
            // reports the path, and any other exception propagates and fails the test.
            MpoReader.openMpoFile(path).closeMpoFile();
            fail(path);
        } catch (MpoReader.MpoFormatException expected) {
        }
    }
}

/*
 * Checks that ExifFactory.generate writes an Exif segment, into a buffer the caller sizes, that
 * ExifInterface can read back. option fills the fields both tests share. file places the segment
 * after SOI and in front of an encoded image whose APP0 is dropped, giving a whole JPEG. One test
 * reads back the model, time, orientation, pixel size, GPS position and thumbnail. The other
 * writes the largest segment into a buffer one byte over getLength, then checks that a null
 * location leaves out GPS data while the file still decodes.
 */
package com.sonyericsson.android.camera3d.exif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;

import com.sonyericsson.android.camera3d.mpo.MpoReaderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifFactoryTest {

    @Test
    public void segmentReadsBackWithOrientationSizeGpsAndThumbnail() throws Exception {
        // The thumbnail is a 160 by 120 JPEG from MpoReaderTest and is compared byte for byte
        // after reading back.
        byte[] thumbnail = MpoReaderTest.jpeg(160, 120, 1);
        ExifOption opt = option(thumbnail);
        opt.mModel = "SO-01C";
        opt.mOrientation = ExifInterface.ORIENTATION_ROTATE_90;
        Location loc = new Location("gps");
        loc.setLatitude(35.6586);
        // A negative longitude must come back negative from getLatLong within 1e-4, so the west
        // reference survives.
        loc.setLongitude(-139.7454);
        opt.mGPSOption = loc;

        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(file(opt)));
        assertEquals("SO-01C", exif.getAttribute(ExifInterface.TAG_MODEL));
        assertEquals("2026:12:17 18:30:00", exif.getAttribute(ExifInterface.TAG_DATETIME));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals(640, exif.getAttributeInt(ExifInterface.TAG_PIXEL_X_DIMENSION, 0));
        assertEquals(480, exif.getAttributeInt(ExifInterface.TAG_PIXEL_Y_DIMENSION, 0));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(35.6586, latLong[0], 1e-4);
        assertEquals(-139.7454, latLong[1], 1e-4);
        assertArrayEquals(thumbnail, exif.getThumbnailBytes());
    }

    @Test
    public void longestSegmentFitsTheBufferAndNoLocationWritesNoGps() throws Exception {
        // The intermediate encode passes a one-byte thumbnail.
        ExifOption opt = option(new byte[1]);
        // A 200-character model, a GPS position with negative altitude and a one-byte thumbnail
        // make the segment as long as this test can make it; getLength plus one byte must hold it.
        opt.mModel = "M".repeat(200);
        Location loc = new Location("gps");
        loc.setLatitude(-33.8568);
        loc.setLongitude(151.2153);
        loc.setAltitude(-12.5);
        opt.mGPSOption = loc;
        byte[] buf = new byte[ExifFactory.getLength() + 1];
        assertTrue(ExifFactory.generate(buf, opt) > 0);

        opt.mGPSOption = null;
        byte[] file = file(opt);
        assertFalse(new ExifInterface(new ByteArrayInputStream(file)).getLatLong(new float[2]));
        assertNotNull(BitmapFactory.decodeByteArray(file, 0, file.length));
    }

    private static ExifOption option(byte[] thumbnail) {
        ExifOption opt = new ExifOption();
        opt.mDateTime = "2026:12:17 18:30:00";
        opt.mPixelXDimension = 640;
        opt.mPixelYDimension = 480;
        opt.mThumbnailData = thumbnail;
        opt.mThumbnailDataLength = thumbnail.length;
        return opt;
    }

    /** A JPEG file as ImageManager writes it: SOI, the Exif segment, the image after its APP0. */
    private static byte[] file(ExifOption opt) {
        // The buffer is getLength for the fixed part plus the thumbnail length; a one-byte
        // thumbnail gives getLength + 1, as in the other test.
        byte[] buf = new byte[(int) (ExifFactory.getLength() + opt.mThumbnailDataLength)];
        int size = ExifFactory.generate(buf, opt);
        byte[] image = MpoReaderTest.jpeg(64, 48, 0);
        // Bytes 4 and 5 hold the big-endian length of the segment after SOI, and that length
        // counts its own two bytes; a length of 16 makes the image resume at 4 + 16 = 20, just
        // after APP0.
        int afterApp0 = 4 + ((image[4] & 0xFF) << 8 | (image[5] & 0xFF));
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(0xFF);
        os.write(0xD8);
        // Only the size bytes that generate reports are written, not the spare end of buf.
        os.write(buf, 0, size);
        os.write(image, afterApp0, image.length - afterApp0);
        return os.toByteArray();
    }
}

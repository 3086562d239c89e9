/*
 * Runs the 3D picture provider through a whole cycle. Two MPOs in separate DCIM folders are
 * inserted, counted by type through ProviderAccessGateway, queried for the newest shot of a type,
 * turned into mini and micro thumbnails, then deleted. Rows are inserted with only DATA,
 * DATE_TAKEN and MIME_TYPE, so the title, size, type and thumbnail magic checked later come from
 * the provider itself.
 */
package com.sonyericsson.android.media.panorama3d.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sonyericsson.android.camera3d.mpo.MpoReaderTest;
import com.sonyericsson.android.camera3d.viewer.Constants.Camera3DMpoType;
import com.sonyericsson.android.camera3d.viewer.service.ProviderAccessGateway;
import com.sonyericsson.android.media.panorama3d.provider.Panorama3dMediaStore.Mpo3dPictureThumb;
import com.sonyericsson.android.media.panorama3d.provider.Panorama3dMediaStore.Mpo3dPictures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Panorama3dMediaProviderTest {
    /**
     * A fixed dateTaken in milliseconds, read back unchanged from DATE_TAKEN.
     */
    private static final long DATE_TAKEN = 1300000000000L;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    @Test
    public void storedShotsAreListedByTypeGiveThumbnailsAndAreDeleted() throws Exception {
        // Two images give the panorama shot, 15 the multi-angle shot, so each type counts one row.
        Uri pair = insert("100ANDRO", 2);
        insert("101ANDRO", 15);
        long id = ContentUris.parseId(pair);

        // The viewer counts by type; the camera asks for the latest shot of a type.
        ProviderAccessGateway gateway = new ProviderAccessGateway(mContext);
        assertEquals(1, gateway.getCount(Camera3DMpoType.PANORAMA3D));
        assertEquals(1, gateway.getCount(Camera3DMpoType.MULTIANGLE));
        // The sort order carries the limit and offset, giving only the newest row of the type.
        try (Cursor c = mResolver.query(Mpo3dPictures.CONTENT_URI, new String[] {
                Mpo3dPictures._ID, Mpo3dPictures.TITLE, Mpo3dPictures.SIZE,
                Mpo3dPictures.DATE_TAKEN}, Mpo3dPictures.TYPE + "=?",
                new String[] {Mpo3dPictures.TYPE_3D}, "datetaken DESC limit 1 offset 0")) {
            assertTrue(c.moveToFirst());
            assertEquals(id, c.getLong(0));
            // The title comes back as DSC_0001 with no extension.
            assertEquals("DSC_0001", c.getString(1));
            // SIZE must equal the MPO file's length on disk, found through its DATA path.
            assertEquals(new File(data(id)).length(), c.getLong(2));
            assertEquals(DATE_TAKEN, c.getLong(3));
        }

        // Thumbnails: the mini one through the blocking query and openFile, the micro one from
        // the mini-thumb file, marked by mini_thumb_magic.
        Bitmap mini = Mpo3dPictureThumb.getThumbnail(mResolver, id, Mpo3dPictureThumb.MINI_KIND,
                null);
        assertNotNull(mini);
        // 4h = 3w means a 4:3 mini thumbnail, the aspect of the 640 x 480 source.
        assertEquals(4 * mini.getHeight(), 3 * mini.getWidth());
        Bitmap micro = Mpo3dPictureThumb.getThumbnail(mResolver, id,
                Mpo3dPictureThumb.MICRO_KIND, null);
        // The micro thumbnail is 96 px wide.
        assertEquals(96, micro.getWidth());
        try (Cursor c = mResolver.query(ContentUris.withAppendedId(Mpo3dPictures.CONTENT_URI, id),
                new String[] {Mpo3dPictures.MINI_THUMB_MAGIC}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The magic is stored as a string and must be nonzero once the thumbnail exists.
            assertNotEquals(0, Long.parseLong(c.getString(0)));
        }
        // The gateway takes an int id, hence the cast.
        String thumbnail = gateway.getMiniThumbnailData((int) id);
        assertTrue(new File(thumbnail).isFile());

        // Deleting the row takes its thumbnails along.
        assertTrue(gateway.delete(pair));
        assertEquals(0, gateway.getCount(Camera3DMpoType.PANORAMA3D));
        assertEquals(null, gateway.getMiniThumbnailData((int) id));
        assertTrue(!new File(thumbnail).exists());
        assertEquals(0, Panorama3dMiniThumbFile.instance(Mpo3dPictureThumb.CONTENT_URI)
                .getMagic(id));
    }

    private Uri insert(String folder, int count) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + folder);
        // assertTrue requires each folder to be new, so each insert needs its own folder name.
        assertTrue(dir.mkdirs());
        return insertMpo(mResolver, dir, DATE_TAKEN, count, 640, 480);
    }

    /** Writes an MPO of count width x height images into dir and inserts it as ImageManager does. */
    public static Uri insertMpo(ContentResolver resolver, File dir, long dateTaken, int count,
            int width, int height) throws Exception {
        // Here the mkdirs result is ignored, so an existing folder is fine.
        dir.mkdirs();
        byte[][] images = new byte[count][];
        for (int i = 0; i < count; i++) {
            images[i] = MpoReaderTest.jpeg(width, height, i);
        }
        ContentValues values = new ContentValues();
        // writeMpo returns the written file's path, stored as DATA.
        values.put(MediaStore.Images.Media.DATA, MpoReaderTest.writeMpo(dir, images));
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/mpo");
        return resolver.insert(Mpo3dPictures.CONTENT_URI, values);
    }

    private String data(long id) {
        try (Cursor c = mResolver.query(ContentUris.withAppendedId(Mpo3dPictures.CONTENT_URI, id),
                new String[] {Mpo3dPictures.DATA}, null, null, null)) {
            // The moveToFirst result is not checked; the row is expected to exist.
            c.moveToFirst();
            return c.getString(0);
        }
    }
}

package com.sonyericsson.android.camera.photostack;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.sonyericsson.android.camera3d.viewer.model.FileNamingConvention;

import java.io.File;
import java.util.Locale;

/**
 * Store access of the photo stack.
 */
public class PhotoStackQueryHelper {

    /**
     * Deletes a shot: its row in its store (MediaStore or the 3D provider) and its file.
     *
     * @param resolver The content resolver.
     * @param uri Content Uri of the shot.
     * @return true if the row was deleted.
     */
    public static boolean deleteImage(ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return false;
        }
        String path = null;
        Cursor c = resolver.query(uri, new String[] {MediaStore.Images.ImageColumns.DATA},
                null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    path = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        boolean deleted = resolver.delete(uri, null, null) == 1;
        if (deleted && path != null) {
            new File(path).delete();
            // A 3D shot's JPEG goes with its MPO, as in the viewer; the media store deletes the
            // file of the row.
            if (path.toUpperCase(Locale.US).endsWith(".MPO")) {
                String jpeg = new FileNamingConvention(path).getRepresentativeJpegFilename();
                resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?",
                        new String[] {jpeg});
            }
        }
        return deleted;
    }
}

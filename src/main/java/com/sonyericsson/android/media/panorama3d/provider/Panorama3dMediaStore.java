package com.sonyericsson.android.media.panorama3d.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * MediaStore contains meta data for all 3D media files.
 */
public class Panorama3dMediaStore {

    /** TAG. */
    private static final String TAG = "Panorama3dMediaStore";

    /** Database name. */
    public static final String DATABASE_NAME = "mpo_pictures";

    /** Authority of the 3D media provider. */
    public static final String AUTHORITY = "com.sonyericsson.android.media.panorama3d.provider";

    /**
     * Base URI for content.
     */
    public static final Uri CONTENT_AUTHORITY = Uri.parse("content://" + AUTHORITY
            + "/");

    /**
     * Action for a started scan.
     */
    public static final String ACTION_SCAN_STARTED =
            "com.sonyericsson.android.media.panorama3d.provider.SCAN_STARTED";

    /**
     * Action for a finished scan.
     */
    public static final String ACTION_SCAN_FINISHED =
            "com.sonyericsson.android.media.panorama3d.provider.SCAN_FINISHED";

    /**
     * Action for scanning a single file.
     */
    public static final String ACTION_SCAN_FILE =
            "com.sonyericsson.android.media.panorama3d.provider.SCAN_FILE";

    /**
     * Action for scanning media.
     */
    public static final String ACTION_SCAN_MEDIA =
            "com.sonyericsson.android.media.panorama3d.provider.SCAN_MEDIA";

    /**
     * This class contains metadata about a 3D media file.
     */
    public static final class Mpo3dPictures implements BaseColumns {
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/mpo_3d_pictures");

        /**
         * The name of this table in the database.
         */
        public static final String TABLE_NAME = "mpo_3d_pictures";

        /**
         * The MIME type of multiple items in this table.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.com.sonyericsson.android.media.panorama3d.provider.mpo_3d_picture";

        /**
         * The MIME type of a single item in this table.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.com.sonyericsson.android.media.panorama3d.provider.mpo_3d_picture";

        /**
         * MIME type of mpo files.
         */
        public static final String MPO_MIME_TYPE = "image/mpo";

        /**
         * For mpo file of has two images.
         */
        public static final String TYPE_3D = "3D";

        /**
         * For mpo file of un-readable type.
         */
        public static final String TYPE_UNKNOWN = "unknown";

        /**
         * For mpo file of Multi angle.
         */
        public static final String TYPE_MA = "MA";

        /**
         * 3D media file type.
         */
        public static final String TYPE = "type";

        /**
         * The data stream for the files.
         */
        public static final String DATA = "_data";

        /**
         * The size of the file in bytes.
         */
        public static final String SIZE = "_size";

        /**
         * The human readable name for display.
         */
        public static final String DISPLAY_NAME = "_display_name";

        /**
         * The MIME type of the file.
         */
        public static final String MIME_TYPE = "mime_type";

        /**
         * The title of the content.
         */
        public static final String TITLE = "title";

        /**
         * The time the file was modified.
         */
        public static final String DATE_MODIFIED = "date_modified";

        /**
         * The time the file was created.
         */
        public static final String DATE_TAKEN = "datetaken";

        /**
         * The orientation for the file in degrees.
         */
        public static final String ORIENTATION = "orientation";

        /**
         * Magic value assigned for mini thumbnail.
         */
        public static final String MINI_THUMB_MAGIC = "mini_thumb_magic";

        /**
         * The latitude where the image was captured.
         */
        public static final String LATITUDE = "latitude";

        /**
         * The longitude where the image was captured.
         */
        public static final String LONGITUDE = "longitude";

        /**
         * The ID of the bucket to which this 3D media belongs.
         */
        public static final String BUCKET_ID = "bucket_id";

        /**
         * The name of the bucket to which this 3D media belongs.
         */
        public static final String BUCKET_DISPLAY_NAME = "bucket_display_name";

        /**
         * Private constructor, since this class is never instantiated.
         */
        private Mpo3dPictures() {
        }
    }

    /**
     * This class contains metadata about a 3D media file thumbnail.
     */
    public static final class Mpo3dPictureThumb implements BaseColumns {
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/mpo_3d_pictures_thumb");

        /**
         * The name of this table in the database.
         */
        public static final String TABLE_NAME = "mpo_3d_pictures_thumb";

        /**
         * The MIME type of multiple items in this table.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.com.sonyericsson.android.media.panorama3d.provider.thumbnail";

        /**
         * The MIME type of a single item in this table.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.com.sonyericsson.android.media.panorama3d.provider.thumbnail";

        /**
         * Lock for the thumbnail buffer.
         */
        private static final Object thumbBufferLock = new Object();

        /**
         * Buffer for micro thumbnails.
         */
        private static byte[] thumbBuffer;

        /**
         * Columns queried for thumbnails.
         */
        private static final String[] PROJECTION = new String[] {
                _ID, Mpo3dPictureThumb.DATA
        };

        /**
         * The index of the original 3D media file.
         */
        public static final String IMAGE_ID = "image_id";

        /**
         * The kind of the thumbnail for this item.
         */
        public static final String KIND = "kind";

        /**
         * The width of the thumbnail for this item.
         */
        public static final String WIDTH = "width";

        /**
         * The height of the thumbnail for this item.
         */
        public static final String HEIGHT = "height";

        /**
         * The data of the thumbnail for this item.
         */
        public static final String DATA = "_data";

        /**
         * The actual size of mini thumb images.
         */
        public static final int MINI_KIND = 1;

        /**
         * The full screen size.
         */
        public static final int FULL_SCREEN_KIND = 2;

        /**
         * Micro thumb image size.
         */
        public static final int MICRO_KIND = 3;

        /**
         * Private constructor, since this class is never instantiated.
         */
        private Mpo3dPictureThumb() {
        }

        /**
         * This method allows to get thumb bitmap which matches specific source
         * id of 3D media and kind.<br>
         * kind can be one of following values:<br>
         * {@link Mpo3dPictureThumb#MINI_KIND}<br>
         * {@link Mpo3dPictureThumb#MICRO_KIND}
         *
         * @param cr the content resolver to use for the query
         * @param origId the original 3D media id
         * @param kind can be {@link Mpo3dPictureThumb#MINI_KIND} or
         *            {@link Mpo3dPictureThumb#MICRO_KIND}
         * @param options decodes the bitmap with the given options
         * @return A Bitmap instance. Could return null if failed to get thumb
         */
        public static Bitmap getThumbnail(
                ContentResolver cr,
                long origId,
                int kind,
                BitmapFactory.Options options) {
            Bitmap bitmap = null;
            Uri url = CONTENT_URI;
            boolean reQueryDatabase = true;

            // A nonzero magic for origId means a cached thumbnail is expected. Zero skips straight
            // to the blocking query.
            Panorama3dMiniThumbFile thumbFile = Panorama3dMiniThumbFile.instance(url);
            if (thumbFile.getMagic(origId) != 0) {
                // Check if there is valid thumbnail cache
                if (kind == MICRO_KIND) {
                    // thumbBuffer is a shared static buffer, allocated once with 10000 bytes and
                    // reused by every caller, so all access holds thumbBufferLock.
                    synchronized (thumbBufferLock) {
                        if (thumbBuffer == null) {
                            thumbBuffer = new byte[10000];
                        }
                        if (thumbFile.getMiniThumbFromFile(origId, thumbBuffer) != null) {
                            bitmap =
                                    BitmapFactory.decodeByteArray(
                                            thumbBuffer,
                                            0,
                                            thumbBuffer.length,
                                            options);
                        }
                        // For MICRO_KIND with a nonzero magic, the result is returned here even
                        // when null, so the blocking query below is never tried.
                        return bitmap;
                    }
                } else if (kind == MINI_KIND) {
                    // MINI_KIND looks up the thumbnail row by image_id. If no row is found or
                    // decoding fails, execution falls through to the blocking query.
                    Cursor c = null;
                    StringBuilder where = new StringBuilder();
                    where.append(IMAGE_ID + "=");
                    where.append(String.valueOf(origId));
                    try {
                        c =
                                cr.query(
                                        CONTENT_URI,
                                        PROJECTION,
                                        where.toString(),
                                        null,
                                        null);
                        if ((c != null) && c.moveToFirst()) {
                            bitmap = getMiniThumbFromFile(c, url, cr, options);
                            if (bitmap != null) {
                                return bitmap;
                            }
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            }

            Cursor c = null;
            try {
                // This second attempt passes the original id as query parameters instead of a
                // where clause. The cursor is closed in finally.
                url =
                        CONTENT_URI.buildUpon()
                                .appendQueryParameter("blocking", "1")
                                .appendQueryParameter("orig_id", String.valueOf(origId))
                                .build();
                c = cr.query(url, PROJECTION, null, null, null);

                // A null cursor ends the lookup without trying the MPO fallback below.
                if (c == null) {
                    return null;
                }

                // The micro path reads from the thumbnail file and does not use the cursor rows.
                // Unlike the cached path, it decodes without options.
                if (kind == MICRO_KIND) {
                    synchronized (thumbBufferLock) {
                        if (thumbBuffer == null) {
                            thumbBuffer = new byte[10000];
                        }
                        if (thumbFile.getMiniThumbFromFile(origId, thumbBuffer) != null) {
                            bitmap = BitmapFactory.decodeByteArray(thumbBuffer, 0,
                                    thumbBuffer.length);
                        }
                    }
                } else if (kind == MINI_KIND) {
                    if (c.moveToFirst()) { // There is a row of result
                        bitmap = getMiniThumbFromFile(c, CONTENT_URI, cr, options);
                    } // if
                } else {
                    // Any other kind, including FULL_SCREEN_KIND, is rejected here. This is not
                    // caught below, and the cursor is still closed in finally.
                    throw new IllegalArgumentException("Unsupported kind: " + kind);
                }
            } catch (SQLiteException ex) {
                // A database error returns null and also skips the MPO fallback.
                return null;
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // Query data in 3D media database
            if (bitmap == null) {
                String mpoFilePath = null;
                try {
                    if (reQueryDatabase) {
                        // Derives the picture URI from the thumbnail URI. For id 42,
                        // .../mpo_3d_pictures_thumb/42 becomes .../mpo_3d_pictures/42. The
                        // authority does not contain the thumbnail table name, so the first match
                        // is the path segment.
                        url = Uri.parse(CONTENT_URI.buildUpon().appendPath(String.valueOf(origId))
                                .toString().replaceFirst("mpo_3d_pictures_thumb",
                                        "mpo_3d_pictures"));
                        c = cr.query(url, PROJECTION, null, null, null);
                        if (c != null && c.moveToFirst()) {
                            // Column 1 of PROJECTION is "_data". Both tables use that column name,
                            // so the same projection yields the MPO file path.
                            mpoFilePath = c.getString(1);
                        } else { // 3D media was not found in database
                            return null;
                        }
                    }

                    String jpegImagePath = MpoFileUtils.getJpegImageAndTypeFromMpoPicture(
                            null, mpoFilePath);
                    // If no JPEG path is obtained, the bitmap stays null and the method returns
                    // null.
                    if (jpegImagePath != null) {
                        bitmap = Panorama3dThumbnailUtils.createImageThumbnail(jpegImagePath, kind);
                    }
                } catch (SQLiteException ex) {
                    return bitmap;
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            return bitmap;
        }

        /**
         * This method allows to get mini thumb bitmap from cursor.
         *
         * @param c the 3D media media store cursor from where to get mini thumb
         * @param baseUri the base thumb URI
         * @param cr the content resolver
         * @param options this decodes the bitmap with the given options
         * @return the thumb bitmap
         */
        private static Bitmap getMiniThumbFromFile(Cursor c, Uri baseUri, ContentResolver cr,
                BitmapFactory.Options options) {
            Bitmap bitmap = null;
            Uri thumbUri = null;
            ParcelFileDescriptor pfdInput = null;
            try {
                // Column 0 is the thumbnail row _ID. For example, id 7 gives
                // .../mpo_3d_pictures_thumb/7.
                long thumbId = c.getLong(0);
                thumbUri = ContentUris.withAppendedId(baseUri, thumbId);
                pfdInput = cr.openFileDescriptor(thumbUri, "r");
                bitmap = BitmapFactory.decodeFileDescriptor(
                        pfdInput.getFileDescriptor(), null, options);
            } catch (FileNotFoundException ex) {
                bitmap = null;
            } catch (IOException ex) {
                bitmap = null;
            } catch (OutOfMemoryError ex) {
                bitmap = null;
            } finally {
                if (pfdInput != null) {
                    try {
                        pfdInput.close();
                    } catch (IOException ex) {
                        // Ignored, the descriptor is no longer needed.
                    }
                }
            }

            return bitmap;
        }
    }
}

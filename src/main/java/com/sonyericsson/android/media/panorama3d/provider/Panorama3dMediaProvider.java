/*
 * Serves two SQLite tables through one content provider: the 3D pictures and their thumbnails.
 * Every call first turns its Uri into a match code, and Where picks the table from that code and
 * adds the item id to the selection. insert fills the picture metadata it is missing from the file
 * on disk. A blocking thumbnail query first runs makeThumbnails, which writes a mini thumbnail
 * file and row, a micro record in the shared mini-thumb file and the picture's magic. delete
 * removes the thumbnail files, rows and micro records of deleted pictures before the picture rows
 * themselves.
 */
package com.sonyericsson.android.media.panorama3d.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.sonyericsson.android.camera3d.util.CameraEnvironment;
import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.media.panorama3d.provider.Panorama3dMediaStore.Mpo3dPictureThumb;
import com.sonyericsson.android.media.panorama3d.provider.Panorama3dMediaStore.Mpo3dPictures;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * The provider of {@link Panorama3dMediaStore}: the 3D pictures (MPO files) and their thumbnails.
 * The limit of a query rides in its sort order ("datetaken DESC limit 1 offset 0"). A query of
 * the thumbnail table with "blocking=1&orig_id=N" makes the thumbnails of picture N first.
 */
public class Panorama3dMediaProvider extends ContentProvider {
    private static final String TAG = "Panorama3dMediaProvider";

    /**
     * The picture codes must stay below the thumbnail codes, because Where picks the pictures
     * table for any code up to PICTURE_ID.
     */
    private static final int PICTURES = 1;
    private static final int PICTURE_ID = 2;
    private static final int THUMBS = 3;
    private static final int THUMB_ID = 4;

    /** Width and height of a micro thumbnail. */
    private static final int MICRO_SIZE = 96;

    /**
     * "#" matches only a numeric segment, so a Uri such as "…/<pictures table>/abc" gets NO_MATCH
     * and match() throws.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String auth = Panorama3dMediaStore.AUTHORITY;
        sMatcher.addURI(auth, Mpo3dPictures.TABLE_NAME, PICTURES);
        sMatcher.addURI(auth, Mpo3dPictures.TABLE_NAME + "/#", PICTURE_ID);
        sMatcher.addURI(auth, Mpo3dPictureThumb.TABLE_NAME, THUMBS);
        sMatcher.addURI(auth, Mpo3dPictureThumb.TABLE_NAME + "/#", THUMB_ID);
    }

    private final Random mRandom = new Random();
    private Panorama3dDatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new Panorama3dDatabaseHelper(getContext(),
                Panorama3dMediaStore.DATABASE_NAME, false);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Only THUMB_ID reaches the default case, since match() throws for any Uri it does not
        // know.
        switch (match(uri)) {
            case PICTURES:
                return Mpo3dPictures.CONTENT_TYPE;
            case PICTURE_ID:
                return Mpo3dPictures.CONTENT_ITEM_TYPE;
            case THUMBS:
                return Mpo3dPictureThumb.CONTENT_TYPE;
            default:
                return Mpo3dPictureThumb.CONTENT_ITEM_TYPE;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        String origId = uri.getQueryParameter("orig_id");
        // For example, "?blocking=1&orig_id=5" makes the thumbnails of picture 5, then narrows the
        // selection to its MINI_KIND row by appending "5" and MINI_KIND to the caller's args; a
        // non-numeric orig_id throws NumberFormatException.
        if (match == THUMBS && "1".equals(uri.getQueryParameter("blocking")) && origId != null) {
            makeThumbnails(Long.parseLong(origId));
            selection = DatabaseUtils.concatenateWhere(selection,
                    Mpo3dPictureThumb.IMAGE_ID + "=? AND " + Mpo3dPictureThumb.KIND + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    origId, String.valueOf(Mpo3dPictureThumb.MINI_KIND)});
        }
        // Where reads only the last path segment, so the query parameters never change the table
        // or the id.
        Where where = new Where(match, uri, selection, selectionArgs);
        Cursor c = mHelper.getReadableDatabase().query(where.mTable, projection, where.mSelection,
                where.mArgs, null, null, sortOrder);
        // Observers of the returned cursor are told of the notifyChange calls made by insert,
        // delete and update.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (match(uri) != PICTURES) {
            throw new UnsupportedOperationException("Insert not supported: " + uri);
        }
        // Works on a copy, so the defaults added below never show up in the caller's values.
        ContentValues values = new ContentValues(initialValues);
        String path = values.getAsString(Mpo3dPictures.DATA);
        // DATA must be present: new File(null) throws NullPointerException.
        File file = new File(path);
        String name = file.getName();
        // A dot at position 0 is not taken as an extension, so "IMG_1.MPO" gives the title "IMG_1"
        // but ".MPO" keeps the whole name.
        int dot = name.lastIndexOf('.');
        putIfAbsent(values, Mpo3dPictures.TITLE, dot > 0 ? name.substring(0, dot) : name);
        putIfAbsent(values, Mpo3dPictures.DISPLAY_NAME, name);
        putIfAbsent(values, Mpo3dPictures.MIME_TYPE, Mpo3dPictures.MPO_MIME_TYPE);
        putIfAbsent(values, Mpo3dPictures.SIZE, file.length());
        // File times are in milliseconds and this column holds seconds.
        putIfAbsent(values, Mpo3dPictures.DATE_MODIFIED, file.lastModified() / 1000);
        File parent = file.getParentFile();
        // The bucket id is the hash of the lower-cased parent path, so two spellings of the same
        // folder that differ only in case share a bucket.
        putIfAbsent(values, Mpo3dPictures.BUCKET_ID, parent.toString().toLowerCase().hashCode());
        putIfAbsent(values, Mpo3dPictures.BUCKET_DISPLAY_NAME, parent.getName());
        // The helper receives the values and returns the path of a JPEG file, which is not kept;
        // deleteFile skips a null path.
        deleteFile(MpoFileUtils.getJpegImageAndTypeFromMpoPicture(values, path));

        // insertOrThrow throws on failure, so no change is notified for a row that was never
        // written.
        long id = mHelper.getWritableDatabase().insertOrThrow(Mpo3dPictures.TABLE_NAME, null,
                values);
        Uri result = ContentUris.withAppendedId(Mpo3dPictures.CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Where where = new Where(match(uri), uri, selection, selectionArgs);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Thumbnail cleanup applies only to the pictures table; a thumbnail-table delete removes
        // rows alone.
        if (where.mTable.equals(Mpo3dPictures.TABLE_NAME)) {
            // The thumbnails of the deleted pictures go with them, so a picture that gets a
            // deleted one's id never shows its thumbnails.
            Cursor c = db.query(where.mTable, new String[] {Mpo3dPictures._ID}, where.mSelection,
                    where.mArgs, null, null, null);
            try {
                while (c.moveToNext()) {
                    deleteThumbnails(db, c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        // Runs after the thumbnail cleanup, because the ids are read from the same selection
        // first.
        int count = db.delete(where.mTable, where.mSelection, where.mArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Where where = new Where(match(uri), uri, selection, selectionArgs);
        int count = mHelper.getWritableDatabase().update(where.mTable, values, where.mSelection,
                where.mArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        // Goes through query, so only the first row's DATA path is opened; a blocking thumbnail
        // Uri makes the thumbnail before it is opened.
        Cursor c = query(uri, new String[] {Mpo3dPictureThumb.DATA}, null, null, null);
        try {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
        } finally {
            c.close();
        }
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        // parseMode throws IllegalArgumentException for a mode string it does not know.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Makes the mini thumbnail row and file, the micro thumbnail in the mini-thumb file and the
     * picture's mini_thumb_magic, unless the mini thumbnail row is there already.
     */
    private synchronized void makeThumbnails(long origId) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String[] args = {String.valueOf(origId)};
        // Any thumbnail row of this picture counts, of any kind, and the synchronized method keeps
        // two blocking queries from both making one.
        if (DatabaseUtils.queryNumEntries(db, Mpo3dPictureThumb.TABLE_NAME,
                Mpo3dPictureThumb.IMAGE_ID + "=?", args) > 0) {
            return;
        }
        String mpoPath = null;
        Cursor c = db.query(Mpo3dPictures.TABLE_NAME, new String[] {Mpo3dPictures.DATA},
                Mpo3dPictures._ID + "=?", args, null, null, null);
        try {
            if (c.moveToFirst()) {
                mpoPath = c.getString(0);
            }
        } finally {
            c.close();
        }
        // A null path means the picture row is gone.
        String jpegPath = mpoPath == null ? null
                : MpoFileUtils.getJpegImageAndTypeFromMpoPicture(null, mpoPath);
        if (jpegPath == null) {
            return;
        }
        Bitmap mini = Panorama3dThumbnailUtils.createImageThumbnail(jpegPath,
                Mpo3dPictureThumb.MINI_KIND);
        // The extracted JPEG is removed whether or not decoding succeeded.
        deleteFile(jpegPath);
        if (mini == null) {
            return;
        }
        try {
            File dir = new File(CameraEnvironment.getExternalStorages()[0], "DCIM/.3d_thumbnails");
            dir.mkdirs();
            // Holding the original id and the current time in milliseconds, the name differs
            // between two calls for one picture.
            File thumb = new File(dir, origId + "_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream os = new FileOutputStream(thumb);
            try {
                mini.compress(Bitmap.CompressFormat.JPEG, 85, os);
            } finally {
                os.close();
            }
            ContentValues values = new ContentValues();
            values.put(Mpo3dPictureThumb.DATA, thumb.getPath());
            values.put(Mpo3dPictureThumb.IMAGE_ID, origId);
            values.put(Mpo3dPictureThumb.KIND, Mpo3dPictureThumb.MINI_KIND);
            values.put(Mpo3dPictureThumb.WIDTH, mini.getWidth());
            values.put(Mpo3dPictureThumb.HEIGHT, mini.getHeight());
            // The row is inserted only after the JPEG file has been written and closed.
            db.insertOrThrow(Mpo3dPictureThumb.TABLE_NAME, null, values);

            // Crops a centred 96×96 micro image; options 0 leaves mini usable.
            Bitmap micro = Panorama3dThumbnailUtils.extractThumbnail(mini, MICRO_SIZE, MICRO_SIZE,
                    0);
            ByteArrayOutputStream microJpeg = new ByteArrayOutputStream();
            // The micro JPEG must fit a record minus its 13-byte header, or saveMiniThumbToFile
            // throws an IOException, which is caught below.
            micro.compress(Bitmap.CompressFormat.JPEG, 75, microJpeg);
            long magic = 0;
            // A magic of 0 would make saveMiniThumbToFile clear the record, and getMagic returns 0
            // for "none", so 0 is drawn again.
            while (magic == 0) {
                magic = mRandom.nextLong();
            }
            Panorama3dMiniThumbFile.instance(Mpo3dPictureThumb.CONTENT_URI)
                    .saveMiniThumbToFile(microJpeg.toByteArray(), origId, magic);
            values = new ContentValues();
            values.put(Mpo3dPictures.MINI_THUMB_MAGIC, magic);
            // The picture's mini_thumb_magic equals the one in its micro record, so the two can be
            // checked against each other.
            db.update(Mpo3dPictures.TABLE_NAME, values, Mpo3dPictures._ID + "=?", args);
        } catch (IOException e) {
            // On failure the mini row inserted above stays, so later blocking queries skip this
            // picture.
            CameraLogger.e(TAG, "Thumbnail not stored for " + origId, e);
        }
    }

    private void deleteThumbnails(SQLiteDatabase db, long origId) {
        String[] args = {String.valueOf(origId)};
        Cursor c = db.query(Mpo3dPictureThumb.TABLE_NAME, new String[] {Mpo3dPictureThumb.DATA},
                Mpo3dPictureThumb.IMAGE_ID + "=?", args, null, null, null);
        try {
            while (c.moveToNext()) {
                // Files go before rows, since the row's DATA column is the only record of each
                // path.
                deleteFile(c.getString(0));
            }
        } finally {
            c.close();
        }
        db.delete(Mpo3dPictureThumb.TABLE_NAME, Mpo3dPictureThumb.IMAGE_ID + "=?", args);
        try {
            // A null data clears the record at offset origId × 10000 in the mini-thumb file.
            Panorama3dMiniThumbFile.instance(Mpo3dPictureThumb.CONTENT_URI)
                    .saveMiniThumbToFile(null, origId, 0);
        } catch (IOException e) {
            CameraLogger.e(TAG, "Micro thumbnail not cleared for " + origId, e);
        }
    }

    private static void deleteFile(String path) {
        // A missing file also makes delete return false, so it is logged as well.
        if (path != null && !new File(path).delete()) {
            CameraLogger.w(TAG, "Not deleted: " + path);
        }
    }

    private static void putIfAbsent(ContentValues values, String key, Object value) {
        if (!values.containsKey(key)) {
            // Every default is stored as a string, so a size of 1234 is put as "1234".
            values.put(key, String.valueOf(value));
        }
    }

    private static int match(Uri uri) {
        int match = sMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /**
     * The table of a matched Uri, with the item id added to the selection as a parameter.
     */
    private static final class Where {
        final String mTable;
        final String mSelection;
        final String[] mArgs;

        Where(int match, Uri uri, String selection, String[] args) {
            mTable = match <= PICTURE_ID ? Mpo3dPictures.TABLE_NAME : Mpo3dPictureThumb.TABLE_NAME;
            if (match == PICTURE_ID || match == THUMB_ID) {
                // For example, "…/pictures/12" with selection "title=?" and args ["a"] becomes
                // "(title=?) AND (_id=?)" with args ["a", "12"].
                mSelection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                mArgs = DatabaseUtils.appendSelectionArgs(args,
                        new String[] {uri.getLastPathSegment()});
            } else {
                mSelection = selection;
                mArgs = args;
            }
        }
    }
}

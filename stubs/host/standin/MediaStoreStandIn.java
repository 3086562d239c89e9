/*
 * Stands in for the phone's media provider (authority "media", android.provider.MediaStore) as the
 * app's Android version had it: apps insert image and video rows that name their own file in
 * "_data", query them (a "limit n offset m" may follow the sort order), delete them (with their
 * files), and open the file of a row. Robolectric's FakeMediaProvider follows today's scoped
 * storage and refuses "_data", so install() puts this one in its place. Rows live in an in-memory
 * SQLite database.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreStandIn extends ContentProvider {

    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " _display_name TEXT, title TEXT, description TEXT, datetaken INTEGER,"
            + " mime_type TEXT, orientation INTEGER, _size INTEGER, date_modified INTEGER,"
            + " latitude DOUBLE, longitude DOUBLE, mini_thumb_magic INTEGER, bucket_id TEXT,"
            + " bucket_display_name TEXT, duration INTEGER, resolution TEXT, artist TEXT,"
            + " album TEXT";

    private SQLiteDatabase mDb;

    /** Registers the stand-in for the authority "media"; call before the app starts. */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE images (" + COLUMNS + ")");
        mDb.execSQL("CREATE TABLE video (" + COLUMNS + ")");
        return true;
    }

    /** The table of .../images/media[/id] or .../video/media[/id]. */
    private static String table(Uri uri) {
        return uri.getPathSegments().contains("video") ? "video" : "images";
    }

    /** The row's id when the uri names one, else null. */
    private static String id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }

    /** The selection, narrowed to the row's id when the uri names one. */
    private static String where(Uri uri, String selection) {
        return id(uri) == null ? selection : DatabaseUtils.concatenateWhere(selection, "_id=?");
    }

    /** The selection's arguments, with the row's id when the uri names one. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        return id(uri) == null ? selectionArgs
                : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {id(uri)});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mDb.query(table(uri), projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(table(uri), null, values);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // As the phone's store does, a row's file goes with it.
        try (Cursor c = query(uri, new String[] {"_data"}, selection, selectionArgs, null)) {
            while (c.moveToNext()) {
                if (c.getString(0) != null) {
                    new File(c.getString(0)).delete();
                }
            }
        }
        int count = mDb.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }
}

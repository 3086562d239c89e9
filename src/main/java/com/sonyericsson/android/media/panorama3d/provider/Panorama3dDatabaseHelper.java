package com.sonyericsson.android.media.panorama3d.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public final class Panorama3dDatabaseHelper extends SQLiteOpenHelper {
    private static String TAG = "Panorama3dProvider";

    /** Database version */
    private static final int DATABASE_VERSION = 1;
    /** Maximum number of databases to keep in the external volume. */
    private static final int MAX_EXTERNAL_DATABASES = 3;
    /** Timeout for considering a database LRU (2 months). */
    private static final long OBSOLETE_DATABASE_DB = 60 * 24 * 60 * 60 * 1000L;

    /**
     * Constructor
     * @param context Context
     * @param name Database name
     * @param internal True if the database is in the internal storage
     */
    public Panorama3dDatabaseHelper(
            final Context context, final String name, final boolean internal) {
        super(context, name, null, DATABASE_VERSION);
        mContext = context;
        mInternal = internal;
    }

    /**
     * IF NOT EXISTS lets onUpgrade call this after the drop on external databases, while internal
     * databases keep their tables and rows.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Pictures table
        db.execSQL("CREATE TABLE IF NOT EXISTS mpo_3d_pictures" + " ("
                + "_id INTEGER PRIMARY KEY, "
                + "_data TEXT not null, "
                + "datetaken INTEGER, "
                + "orientation INTEGER, "
                + "latitude INTEGER, "
                + "longitude INTEGER, "
                + "mime_type TEXT not null, "
                + "type TEXT, "
                + "title TEXT not null, "
                + "_display_name TEXT not null, "
                + "_size INTEGER not null, "
                + "date_modified INTEGER not null, "
                + "mini_thumb_magic INTEGER, "
                + "bucket_id INTEGER not null, "
                + "bucket_display_name TEXT not null"
                + ");");

        // Thumbnails table
        db.execSQL("CREATE TABLE IF NOT EXISTS mpo_3d_pictures_thumb" + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "_data TEXT not null,"
                + "image_id INTEGER not null,"
                + "kind INTEGER not null,"
                + "width INTEGER not null,"
                + "height INTEGER not null"
                + ");");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldV, final int newV) {
        // Order matters. External tables are dropped first and then recreated empty, so an upgrade
        // loses every row.
        updateDatabase(db, mInternal, oldV, newV);
        onCreate(db);
    }

    /**
     * Update the database.
     *
     * @param db The database
     * @param internal True if the database is in the internal storage
     * @param fromVersion The old database version
     * @param toVersion The new database version
     * @throws IllegalArgumentException if the target version is unsupported or lower than the old one
     */
    private static void updateDatabase(final SQLiteDatabase db,
            final boolean internal, final int fromVersion, final int toVersion) {
        // sanity checks
        if (!internal) {
            // External upgrades accept only a target of DATABASE_VERSION and no downgrade.
            // Otherwise IllegalArgumentException leaves onUpgrade.
            if (toVersion != DATABASE_VERSION) {
                throw new IllegalArgumentException();
            } else if (fromVersion > toVersion) {
                throw new IllegalArgumentException();
            }

            db.execSQL("DROP TABLE IF EXISTS mpo_3d_pictures");
            db.execSQL("DROP TABLE IF EXISTS mpo_3d_pictures_thumb");
        }
    }

    @Override
    public void onOpen(final SQLiteDatabase db) {
        // Stale-database cleanup runs only for the external database.
        if (mInternal) {
            return;
        }

        // The code below is to delete stale databases from the external storage.
        // Databases that haven't been used for a long time will be deleted,
        // then the least recently used ones while there are too many.

        File mDatabaseFile = new File(db.getPath());
        final long now = System.currentTimeMillis();
        try {
            // Touching the file makes this database the most recently used one. Failures are
            // ignored.
            mDatabaseFile.setLastModified(now);
        } catch (final SecurityException e) {
            // ignore
        } catch (final IllegalArgumentException e) {
            // ignore
        }
        // Every database of this application package is a candidate, not only ones made by this
        // helper.
        String[] databases = mContext.databaseList();
        int count = databases.length;
        int limit = MAX_EXTERNAL_DATABASES;

        // delete external databases that have not been used for a long time
        for (int i = 0; i < databases.length; i++) {
            File file = mContext.getDatabasePath(databases[i]);
            // The open database is never deleted. It leaves the candidate list and takes one slot
            // of the limit, so at most MAX_EXTERNAL_DATABASES - 1 = 2 others survive.
            if (mDatabaseFile.equals(file)) {
                databases[i] = null;
                count--;
                if (mDatabaseFile.equals(file)) {
                    --limit;
                }
                continue;
            }
            long time = file.lastModified();
            // Deleted when last modified before now - 5,184,000,000 ms.
            if (time < now - OBSOLETE_DATABASE_DB) {
                mContext.deleteDatabase(databases[i]);
                databases[i] = null;
                count--;
            }
        }

        // delete least recently used databases if we still have too many databases
        while (count > limit) {
            int lruIndex = -1;
            long lruTime = 0;

            for (int i = 0; i < databases.length; i++) {
                if (databases[i] != null) {
                    long time = mContext.getDatabasePath(databases[i]).lastModified();
                    if (lruTime == 0 || time < lruTime) {
                        lruIndex = i;
                        lruTime = time;
                    }
                }
            }

            // delete least recently used database
            if (lruIndex != -1) {
                mContext.deleteDatabase(databases[lruIndex]);
                databases[lruIndex] = null;
                count--;
            }
        }
    }

    final Context mContext;
    final boolean mInternal; // True if this is the internal database
}

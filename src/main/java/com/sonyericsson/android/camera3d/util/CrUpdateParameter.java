package com.sonyericsson.android.camera3d.util;

import android.content.ContentValues;

/**
 * Holds an update's values, where clause and arguments; clear() resets them to null.
 */
public final class CrUpdateParameter {

    public ContentValues values = null;

    public String where = null;

    public String[] selectionArgs = null;

    public void clear() {
        values = null;
        where = null;
        selectionArgs = null;
    }
}

package com.sonyericsson.android.camera3d.util;

import android.content.ContentValues;

/**
 * Holds an update's values, where clause and arguments.
 */
public final class CrUpdateParameter {

    public ContentValues values = null;

    public String where = null;

    public String[] selectionArgs = null;
}

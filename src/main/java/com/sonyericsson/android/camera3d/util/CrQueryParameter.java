package com.sonyericsson.android.camera3d.util;

/**
 * Holds a query's projection, where clause, arguments, sort order and the limit and offset that
 * ImageManager.crQuery appends to the sort order.
 */
public final class CrQueryParameter {

    public String[] projection = null;

    public String where = null;

    public String[] selectionArgs = null;

    public String sortOrder = null;

    /** Rows to return; 0 or less means no limit. */
    public long limit = 0;

    public long offset = 0;
}

/*
 * Holds a where clause and its arguments for one delete.
 */
package com.sonyericsson.android.camera3d.util;

public final class CrDeleteParameter {

    public String where = null;

    public String[] selectionArgs = null;

    public void clear() {
        where = null;
        selectionArgs = null;
    }
}

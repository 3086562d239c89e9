/*
 * Holds the ContentValues for one insert until cleared.
 */
package com.sonyericsson.android.camera3d.util;

import android.content.ContentValues;

public final class CrInsertParameter {

    public ContentValues values = null;

    public void clear() {
        values = null;
    }
}

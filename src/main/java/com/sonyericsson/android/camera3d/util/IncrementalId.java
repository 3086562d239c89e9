/*
 * Hands out increasing ids per instance, though all instances synchronize on one static lock.
 */
package com.sonyericsson.android.camera3d.util;

public final class IncrementalId {

    public static final int INCREMENTAL_INVALID = -1;

    private static final int INCREMENTAL_MAX = Integer.MAX_VALUE - 1;

    private static final int INCREMENTAL_MIN = 0;

    // incremental id lock object
    private static final Object mLock = new Object();

    private int mId = INCREMENTAL_MIN;

    public IncrementalId() {
    }

    /**
     * The first call returns 1; after Integer.MAX_VALUE - 1 the next returns 1, so 0 and
     * INCREMENTAL_INVALID are never returned.
     */
    public int getNext() {
        int result = INCREMENTAL_INVALID;
        synchronized (mLock) {
            if (mId < INCREMENTAL_MAX) {
                mId++;
            } else {
                mId = INCREMENTAL_MIN + 1;
            }
            result = mId;
        }
        return result;
    }

    public void clear() {
        synchronized (mLock) {
            mId = INCREMENTAL_MIN;
        }
    }
}

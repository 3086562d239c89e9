/*
 * Application subclass whose instances share one IncrementalId, held in a static field and
 * returned by getIncrementalId.
 */
package com.sonyericsson.android.camera3d;

import android.app.Application;

import com.sonyericsson.android.camera3d.util.IncrementalId;

/**
 * Camera application.
 */
public class CameraApplication extends Application {
    private static final String TAG = "CameraApp";
    private static IncrementalId mIncrementalId = new IncrementalId();

    /**
     * Get IncrementalId instance.
     *
     * @return IncrementalId instance
     */
    public IncrementalId getIncrementalId() {
        return mIncrementalId;
    }
}

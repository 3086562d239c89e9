package com.sonyericsson.android.camera3d.engine.multiangle;

/**
 * The interface for call back.
 *
 */

public interface PutImageCallback {

    /**
     * The method that callback function will call when stitching is Finished
     *
     * @param id the request ID when this callback function is called
     */
    public void onProcessFinished(long id);
}

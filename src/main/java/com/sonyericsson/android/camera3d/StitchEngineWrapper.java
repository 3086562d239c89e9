package com.sonyericsson.android.camera3d;

import android.content.Context;
import android.hardware.Camera;

/**
 * This is wrapper class for controlling multiple capture engines via unified interface.
 * This class acts as transparent proxy of each capture engine.
 */
public class StitchEngineWrapper {
    private static String TAG = "StitchEngineWrapper";

    // variables
    private Context mContext;
    public Camera mCamera;

    // constants
    public static final int SWEEP_DIRECTION_LEFT_TO_RIGHT = 0;
    public static final int SWEEP_DIRECTION_RIGHT_TO_LEFT = 1;
    public static final int SWEEP_DIRECTION_TOP_TO_BOTTOM = 2;
    public static final int SWEEP_DIRECTION_BOTTOM_TO_TOP = 3;

    public static final int CAPTURING_ORIENTATION_LANDSCAPE = 0;
    public static final int CAPTURING_ORIENTATION_PORTRAIT = 1;

    // capture error status
    public static final int CAPTURE_STATE_NORMAL_CAPTURING = 0x00;
    /**
     * StitchCommon sets the literal 1 on timeout, so this value must stay 0x01.
     */
    public static final int CAPTURE_STATE_ERR_TIMEOUT = 0x01;
    public static final int CAPTURE_STATE_ERR_INVALID_DIRECTION = 0x02;
    public static final int CAPTURE_STATE_ERR_INVALID_LENGTH = 0x03;
    public static final int CAPTURE_STATE_ERR_TOO_QUICK = 0x04;
    public static final int CAPTURE_STATE_ERR = 0x05;
    /**
     * Only produced by StitchCommon.updateNotificationResult, after a capture that reached the
     * store threshold.
     */
    public static final int CAPTURE_STATE_NORMAL_CONTAINS_GRAY = 0x06;

    // sweep mode settings
    public static final int CAPTURING_SWEEP_3D_PANORAMA = 0; // 3d panorama
    public static final int CAPTURING_SWEEP_PANORAMA = 1; // 2d panorama
    public static final int CAPTURING_SWEEP_MULTIANGLE = 2; // multiangle

    private StitchMultiAngle mMultiAngleEngine;
    private StitchPanorama mPanorama3dEngine;
    private StitchPanorama mPanorama2dEngine;
    private StitchCommon mStitchCommon;
    private boolean mIsRunning;

    /**
     * Constructs StitchEngineWrapper object.
     *
     * @param context used for getting resource, etc
     * @param camera camera interface class
     */
    public StitchEngineWrapper(Context context, Camera camera) {
        // All three engines are built up front and share one camera. mStitchCommon selects the
        // active one.
        mContext = context;
        mCamera = camera;
        mIsRunning = false;
        mPanorama3dEngine = new StitchPanorama(mContext, StitchPanorama.PanoramaEngineType.SWEEP_PANORAMA_3D);
        mPanorama2dEngine = new StitchPanorama(mContext, StitchPanorama.PanoramaEngineType.SWEEP_PANORAMA_2D);
        mMultiAngleEngine = new StitchMultiAngle(mContext);
        mPanorama3dEngine.setCamera(mCamera);
        mPanorama2dEngine.setCamera(mCamera);
        mMultiAngleEngine.setCamera(mCamera);
    }

    /**
     * release.
     */
    public void release() {
        mContext = null;
        // Every engine loses its camera before the active one is released. StitchCommon.stop then
        // skips clearing the preview callback, because mCamera is null.
        mCamera = null;
        mPanorama3dEngine.setCamera(null);
        mPanorama2dEngine.setCamera(null);
        mMultiAngleEngine.setCamera(null);
        if (mStitchCommon != null) {
            mStitchCommon.release();
        }
    }

    /**
     * setCapturingMode.
     */
    public boolean setCapturingMode(int captureMode) {
        // Only an initialized engine is finalized before switching.
        if (mStitchCommon != null && mStitchCommon.mIsInitialized) {
            mStitchCommon.finalizeStitchingEngine();
        }
        switch (captureMode) {
        case CAPTURING_SWEEP_3D_PANORAMA:
            mStitchCommon = mPanorama3dEngine;
            break;
        case CAPTURING_SWEEP_PANORAMA:
            mStitchCommon = mPanorama2dEngine;
            break;
        case CAPTURING_SWEEP_MULTIANGLE:
            mStitchCommon = mMultiAngleEngine;
            break;
        default: // unsupported value
            // On an unknown mode, mStitchCommon still points to the previous engine, which may
            // already have been finalized above.
            return false;
        }
        // The newly selected engine must be set up again before use.
        mStitchCommon.setIsInitialized(false);
        return true;
    }

    /**
     * Set capture resolution.
     *
     * @param length Capture length
     * @param breadth Capture breadth
     */
    public void setResolution(int length, int breadth) {
        if (mStitchCommon != null) {
            mStitchCommon.setResolution(length, breadth);
        }
    }

    /**
     * Sets capturing direction.
     *
     * @param direction Sweep direction
     */
    public void setCapturingDirection(int direction) {
        // setup sweep direction
        if (mStitchCommon != null) {
            mStitchCommon.setSweepDirection(direction);
        }
    }

    /**
     * Sets capturing orientation.
     *
     * @param orientation Picture orientation
     */
    public void setCapturingOrientation(int orientation) {
        if (mStitchCommon != null) {
            mStitchCommon.setOrientation(orientation);
        }
    }

    /**
     * Gets a capture engine class.
     *
     * @return capture engine
     */
    public StitchCommon getCapturingEngine() {
        return mStitchCommon;
    }

    /**
     * Allocates stitch library resources.
     */
    public void setupStitchingEngine() {
        if (mStitchCommon != null) {
            // Finalize first so setting up twice does not reuse engine state.
            if (mStitchCommon.mIsInitialized) {
                mStitchCommon.finalizeStitchingEngine();
                mStitchCommon.setIsInitialized(false);
            }
            mStitchCommon.setupStitchingEngine();
        }
    }

    /**
     * Initializes stitch library.
     *
     * @param pictureWidth Output picture width
     * @param pictureHeight Output picture height
     * @return Sucessfully setup completed or not.
     */
    public boolean initialize(int pictureWidth, int pictureHeight) {
        // Requires a successful setCapturingMode first; mStitchCommon is not null-checked here or
        // in the getters below.
        return mStitchCommon.initialize(pictureWidth, pictureHeight);
    }

    /**
     * Starts capturing.
     *
     * @param captureCallback Capture state callback
     * @param length Frame Length
     * @param breadth Frame Breadth
     * @param orientation Capture orientation
     * @param direction Sweep direction
     * @param convertNv12ToNv21 True if NV12 should convert to NV21 at capturing
     */
    public void start(StitchCommon.CaptureCallback captureCallback, int length, int breadth,
            int orientation, int direction, boolean convertNv12ToNv21) {
        mIsRunning = true;
        // Stall timer and progress are reset before start, so timeout counting begins now.
        mStitchCommon.mRestTime = 0;
        mStitchCommon.mStitchedPercentage = 0;
        mStitchCommon.mBasePointInTime = System.currentTimeMillis();
        mStitchCommon.setConvertNv12ToNv21(convertNv12ToNv21);
        // Assigned before start() because the worker threads post notifications to this callback.
        mStitchCommon.mCaptureCallback = captureCallback;

        mStitchCommon.start(length, breadth, orientation, direction);
    }

    /**
     * Stops capturing.
     */
    public void stop() {
        if (mStitchCommon != null && mIsRunning) {
            // The engine may already have stopped itself after finishing or failing. Its stop()
            // then returns false and does nothing.
            mIsRunning = false;
            mStitchCommon.stop();
        }
    }

    /**
     * @return Output buffers
     */
    public YuvOutBuffer.YuvOutData[] getYUVData() {
        return mStitchCommon.popResultBuffers();
    }

    /**
     * @return percentage
     */
    public float getCaptureProgress() {
        return mStitchCommon.mStitchedPercentage;
    }

    /**
     * @return Pre-allocated preview buffer length
     */
    public int getThumbnailBufferLength() {
        return mStitchCommon.mPreviewBufferSize;
    }

}

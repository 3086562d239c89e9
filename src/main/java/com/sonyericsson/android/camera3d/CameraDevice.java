package com.sonyericsson.android.camera3d;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.collect.Lists;
import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.util.MeasurePerformance2;
import com.sonyericsson.android.camera3d.view.AfRectangles;
import com.sonyericsson.cameraextension.CameraExtension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class has camera control and camera information.
 *
 */
public class CameraDevice {

    private static String TAG = "CameraDevice";
    private Context mContext;
    private Camera mCamera = null;
    /**
     * mIsPreviewing and mOrientation are read and written under this object's lock.
     */
    private boolean mIsPreviewing;
    private int mOrientation;

    /**
     * The default parameters that are got from camera when it is opened.
     */
    public Camera.Parameters mDefaultParameters;

    /**
     * For soundType parameter for setShutterSound.
     */
    public static final int SOUND_TYPE_CAMERA = 0;
    /**
     * For soundType parameter for setShutterSound.
     */
    public static final int SOUND_TYPE_VIDEO = 1;
    /**
     * The minimum number of Auto Focus supported.
     */
    public static final int MIN_MULTI_FOCUS_NUM = 1;
    /**
     * The Camera information.
     */
    public Camera.CameraInfo mCameraInfo;

    private CameraExtension mCameraExtension = null;
    private boolean mHasFaceDetectionStarted = false;
    private boolean mHasSceneRecognitionStarted = false;
    private boolean mIsSceneRecognition = false;
    private boolean mIsSmileDetection = false;
    private Camera.ErrorCallback mErrorCallback = null;
    /**
     * While true, requests for continuous-video focus are stored in mStoredFocusMode instead of
     * applied.
     */
    private boolean mIsSuspended;
    /**
     * Either null or FOCUS_MODE_CONTINUOUS_VIDEO, which is the mode resume restores.
     */
    private String mStoredFocusMode;
    private CameraExtension.SceneRecognitionCallback mSceneRecognitionCallback = null;
    private int mPreviewFpsRangeMax = 0;
    private int mPreviewFpsRangeMin = 0;

    /**
     * The return value id for the error callback of Camera when the setting
     * preview display failed.
     */
    public static final int SET_PREVIEW_DISPLAY_ERROR = -256;
    /**
     * The return value id for the error callback of Camera when the starting
     * preview failed.
     */
    public static final int START_PREVIEW_ERROR = -255;

    /**
     * Exception is thrown when open camera failed.
     *
     */
    public static class OpenCameraException extends Exception {

        /**
         * Serial Version UID.
         */
        private static final long serialVersionUID = -1267301756238714426L;

        /**
         * Exception is thrown when open camera failed.
         * @param ex the original Exception is thrown in android.hardware.Camera.open.
         */
        public OpenCameraException(Exception ex) {
            super(ex);
        }
    }

    /**
     * The constructor.
     *
     * @param context application context
     */
    public CameraDevice(Context context) {
        mContext = context;
        mIsPreviewing = false;
        mOrientation = 0;
    }

    /**
     * Create Camera instance.
     *
     * @param cameraID Camera ID
     * @throws OpenCameraException
     */
    public final void open(int cameraID) throws OpenCameraException {
        synchronized (this) {
            mIsSuspended = false;
        }
        // A second open on the same instance keeps the existing camera, defaults and info, and
        // cameraID is then ignored. Only the suspended flag and the focus count are reset.
        if (mCamera == null) {
            try {
                mCamera = Camera.open(cameraID);
            } catch (RuntimeException ex) {
                // Camera.open reports failure as a RuntimeException. It is wrapped so callers get
                // a checked exception.
                throw new OpenCameraException(ex);
            }
            // Defaults are captured once per open. getPreviewFormat, the size checks and
            // setPreviewFpsRange(int) read these, not the live parameters.
            mDefaultParameters = mCamera.getParameters();
            mCameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraID, mCameraInfo);
        }
        if (mCameraExtension == null) {
            mCameraExtension = CameraExtension.open(mCamera, cameraID);
        }

        Camera.Parameters params = getParameters();
        if (params != null) {
            if (params.get("semc-multi-focus-rects") == null) {
                // Without the multi-focus key the view assumes 5 positions. Otherwise the camera's
                // reported maximum is used; getInt parses its string, so a missing or non-numeric
                // value throws. The count is static and shared by all instances.
                AfRectangles.NUM_OF_POSITION = 5;
            } else {
                AfRectangles.NUM_OF_POSITION = params.getInt("semc-max-multi-focus-num");
            }
        } else {
            // getParameters returns null only when mCamera is null.
            AfRectangles.NUM_OF_POSITION = MIN_MULTI_FOCUS_NUM;
        }
    }

    /**
     * Release Camera instance, if Camera instance exists.
     */
    public final void release() {
        if (mCamera != null) {
            // Preview and detection are stopped and callbacks detached while both the camera and
            // the extension still exist. The fields are nulled only after both are released, so a
            // later open creates fresh instances.
            stopSceneRecognition();
            stopFaceDetect();
            stopPreview(true, true);
            setZoomChangeListener(null);
            setSceneRecognitionCallback(null);
            setFaceDetectionCallback(null);
            setErrorCallback(null);
            mCamera.release();
            mCameraExtension.release();
            mCamera = null;
            mDefaultParameters = null;
            mCameraInfo = null;
            mCameraExtension = null;
        }
    }

    /**
     * Set sound of Camera before taking picture or start recording video,
     * if Camera instance exists.
     *
     * @param soundType type of sound
     *        setting SOUND_TYPE_CAMERA(for taking a picture) or
     *                SOUND_TYPE_VIDEO(for recording a video)
     * @param sound_file The sound file name.
     */
    public final void setShutterSound(int soundType, String sound_file) {
        if (mCamera != null) {
            String key;
            if (soundType == SOUND_TYPE_CAMERA) {
                key = "key-semc-ext-shuttersound";
            } else if (soundType == SOUND_TYPE_VIDEO) {
                key = "key-semc-ext-recordingsound";
            } else {
                // Any other sound type leaves the parameters unchanged.
                return;
            }

            try {
                Camera.Parameters params = mCamera.getParameters();
                params.set(key, sound_file);
                // A rejected parameter is silently ignored.
                mCamera.setParameters(params);
            } catch (RuntimeException excep) {
            }
        }
    }

    /**
     * Obtain the Camera instance.
     *
     * @return Camera instance, if Camera instance does not exist, null is
     *         returned. (Usually not null)
     */
    public final Camera getCamera() {
        return mCamera;
    }

    /**
     * Obtain the Parameters of the Camera instance.
     *
     * @return Parameters of the Camera instance. If the Camera instance does
     *         not exist, null is returned.
     */
    public final Camera.Parameters getParameters() {
        return (mCamera == null) ? null : mCamera.getParameters();
    }

    /**
     * Set the Parameters to the Camera instance.
     *
     * @param params Parameters which will be set.
     */
    public final void setParametersSafe(Camera.Parameters params) {
        if (mCamera != null) {
            try {
                mCamera.setParameters(params);
            } catch (RuntimeException e) {
                CameraLogger.e(TAG, "setParameters() failed.", e);
            }
        }
    }

    /**
     * Set the holder used for the preview screen.
     *
     * @param holder SurfaceHolder used for the preview
     * @throws IOException if setting the display fails and no error callback is set
     */
    public final synchronized void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        if (mCamera != null) {
            // The display surface is changed only while no preview runs. During preview the call
            // does nothing.
            if (!mIsPreviewing) {
                try {
                    mCamera.setPreviewDisplay(holder);
                } catch (IOException e) {
                    // The IOException propagates only when no error callback is set. Otherwise it
                    // is reported as SET_PREVIEW_DISPLAY_ERROR and the method returns normally.
                    if (mErrorCallback == null) {
                        throw e;
                    }
                    mErrorCallback.onError(SET_PREVIEW_DISPLAY_ERROR, mCamera);
                }
            }
        }
    }

    /**
     * Sets ErrorCallback to the specified Camera and the CameraDevice.
     *
     * @param cb ErrorCallback
     */
    public final void setErrorCallback(Camera.ErrorCallback cb) {
        // Assigned under the lock because setPreviewDisplay and startPreview read mErrorCallback
        // while holding it.
        synchronized (this) {
            mErrorCallback = cb;
        }
        if (mCamera != null) {
            mCamera.setErrorCallback(cb);
        }
    }


    /**
     * Sets PreviewCallback to the specified Camera, if Camera instance exists.
     *
     * @param cb PreviewCallback
     */
    public final void setPreviewCallback(Camera.PreviewCallback cb) {
        if (mCamera != null) {
            mCamera.setPreviewCallback(cb);
        }
    }

    /**
     * Sets PreviewCallback to the specified Camera, if Camera instance exists.
     *
     * @param cb PreviewCallback
     */
    public final void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
        if (mCamera != null) {
            mCamera.setPreviewCallbackWithBuffer(cb);
        }
    }

    /**
    * Sets a one-shot PreviewCallback to the specified Camera, if Camera
    * instance exists.
    *
    * @param cb
    *            PreviewCallback
    */
    public final void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(cb);
        }
    }

    /**
     * Set the callback to be invoked when the scene is recognized.
     * It is passed to the camera extension when scene recognition starts.
     *
     * @param cb SceneRecognitionCallback object
     */
    public final void setSceneRecognitionCallback(CameraExtension.SceneRecognitionCallback cb) {
        // Only stored here. It reaches the extension at the next startSceneRecognition.
        mSceneRecognitionCallback = cb;
    }

    /**
     * Set the callback to be invoked when the face is detected, if
     * CameraExtension instance exists.
     *
     * @param cb FaceDetectionCallback object
     */
    public final void setFaceDetectionCallback(CameraExtension.FaceDetectionCallback cb) {
        if (mCameraExtension != null) {
            mCameraExtension.setFaceDetectionCallback(cb);
        }
    }

    /**
     * Set fps range for preview.
     *
     * @param maxFps fps's maximum
     */
    public void setPreviewFpsRange(int maxFps) {
        // Camera fps ranges are scaled by 1000, so maxFps 30 gives limitFps 30000.
        int limitFps = maxFps * 1000;
        int max = 0;
        int min = 0;
        int supportMax = 0;
        int supportMin = 0;
        Camera.Parameters param = mDefaultParameters;
        if (param != null) {
            List<int[]> vals = param.getSupportedPreviewFpsRange();
            if (vals != null) {
                for (int[] val : vals) {
                    // SUPPORTED_PREVIEW_FPS_RANGE_MAX
                    supportMax = val[1];
                    // Keeps the highest supported upper bound that does not exceed limitFps.
                    if ((supportMax <= limitFps) && (supportMax >= max)) {
                        max = supportMax;
                    }
                }
                mPreviewFpsRangeMax = max;
                for (int[] val : vals) {
                    supportMin = val[0];
                    supportMax = val[1];
                    // Keeps the highest lower bound among ranges that end at mPreviewFpsRangeMax.
                    // With ranges {15000, 30000} and {30000, 30000} and a limit of 30000, min
                    // becomes 30000. If no range matches, min stays 0 and startPreview leaves the
                    // fps range untouched.
                    if ((supportMax == mPreviewFpsRangeMax) && (min <= supportMin)) {
                        min = supportMin;
                    }
                }
            }
        }

        // min is 0 when there are no defaults, so startPreview will not apply a range even if
        // mPreviewFpsRangeMax is left from an earlier call.
        synchronized (this) {
            mPreviewFpsRangeMin = min;
        }
    }

    /**
     * Start the preview screen if Camera instance exists.
     * @param startFaceDetect true if need to startFaceDetect
     * @param startSceneRecognition true if need to startSceneRecognition
     * @throws Exception when starting the preview fails and no error callback is set
     */
    public final void startPreview(boolean startFaceDetect, boolean startSceneRecognition)
            throws Exception {
        if (mCamera != null) {
            synchronized (this) {
                // Preview starts only after setOrientation has stored a nonzero orientation, and
                // only when it is not already running. An earlier call is silently ignored.
                if ((mOrientation != 0) && !mIsPreviewing) {
                    try {
                        // The range from setPreviewFpsRange(int) is applied only when both bounds
                        // were resolved to positive values.
                        if ((mPreviewFpsRangeMax > 0) && (mPreviewFpsRangeMin > 0)) {
                            Camera.Parameters params = mCamera.getParameters();
                            params.setPreviewFpsRange(mPreviewFpsRangeMin, mPreviewFpsRangeMax);
                            mCamera.setParameters(params);
                        }
                        MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.START_PREVIEW,
                                true);
                        mCamera.startPreview();
                        MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.START_PREVIEW,
                                false);
                        mIsPreviewing = true;

                        if (startFaceDetect) {
                            startFaceDetect();
                        }
                        if (startSceneRecognition) {
                            startSceneRecognition();
                        }

                    } catch (RuntimeException ex) {
                        // This also catches failures from startFaceDetect and
                        // startSceneRecognition, which run after mCamera.startPreview has
                        // returned. The exception is rethrown only when no error callback is set.
                        // Otherwise it is reported as START_PREVIEW_ERROR.
                        mIsPreviewing = false;
                        CameraLogger.e(TAG, "startPreview failed.", ex);
                        if (mErrorCallback == null) {
                            throw ex;
                        }
                        mErrorCallback.onError(START_PREVIEW_ERROR, mCamera);
                    }
                }
            }
        }
    }

    /**
     * Stops the preview if Camera instance exists.
     * @param stopFaceDetect stop the face detection
     * @param stopSceneRecognition stop the scene recognition
     */
    public final synchronized void stopPreview(
            boolean stopFaceDetect, boolean stopSceneRecognition) {
        if (mIsPreviewing && (mCamera != null)) {
            // Scene recognition is stopped first because stopSceneRecognition also stops face
            // detection. stopFaceDetect then has nothing left to do unless detection was started
            // on its own.
            if (stopSceneRecognition) {
                stopSceneRecognition();
            }
            if (stopFaceDetect) {
                stopFaceDetect();
            }
            mCamera.stopPreview();
        }
        // Cleared even when no camera is open.
        mIsPreviewing = false;
    }

    /**
     * Checks if currently previewing.
     *
     * @return true a preview is in progress.
     */
    public final synchronized boolean isPreviewing() {
        return mIsPreviewing;
    }

    /**
     * Suspends continuous focus, scene recognition and face detection.
     * @param stopFaceDetect true, if Face Detection is stopped
     * @param stopSceneRecognition true, if Scene Recognition is stopped
     */
    public synchronized void suspend(boolean stopFaceDetect, boolean stopSceneRecognition) {
        if (stopSceneRecognition) {
            stopSceneRecognition();
        }
        // Requires an open camera. Only continuous-video focus is swapped for fixed focus and
        // remembered; other modes are left as they are.
        Camera.Parameters param = mCamera.getParameters();
        if (param.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            // Stored after setFocusMode, because a setFocusMode call that applies a mode resets
            // mStoredFocusMode to null.
            mStoredFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        }
        if (stopFaceDetect) {
            stopFaceDetect();
        }
        mIsSuspended = true;
    }

    /**
     * Resumes camera focus, scene recognition and face detection after a suspend.
     * @param startFaceDetect true, if startFaceDetect is called
     * @param startSceneRecognition true, if startSceneRecognition is called
     */
    public synchronized void resume(boolean startFaceDetect, boolean startSceneRecognition) {
        // Cleared first so that setFocusMode below applies continuous-video focus instead of only
        // storing it again.
        mIsSuspended = false;
        if (startFaceDetect) {
            startFaceDetect();
        }
        if (startSceneRecognition) {
            // On this path, continuous-video focus comes back only through startSceneRecognition,
            // which switches to it when scene recognition is enabled. mStoredFocusMode is not
            // consulted here.
            startSceneRecognition();
        } else {
            if (mStoredFocusMode != null
                    && mStoredFocusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }
    }

    /**
     * Changes the size of preview if Camera instance exists.
     *
     * @param isPhoto true if shooting mode is taking picture, and false
     *        if shooting mode is shooting video
     * @param preW  preview width
     * @param preH  preview height
     * @param picW  picture width  (will be ignored)
     * @param picH  picture height (will be ignored)
     */
    public final void changeSize(boolean isPhoto, int preW, int preH, int picW, int picH) {
        if (mCamera != null) {
            synchronized (this) {
                Camera.Parameters params = mCamera.getParameters();
                if (isPhoto) {
                    // In photo mode the picture size is always 1280x720. picW and picH are not
                    // used.
                    params.setPictureSize(1280, 720);
                }
                params.setPreviewSize(preW, preH);
                mCamera.setParameters(params);
            }
        }
    }

    /**
     * Obtain the list of AF frames from Multi Focus.
     *
     * @return RectF of the list of AF frames
     */
    public List<RectF> getFocusRectangles() {

        // Unlike most methods here, a closed device is an error rather than a no-op.
        if (mCameraExtension == null || mCamera == null) {
            throw new IllegalStateException("camera or camera extension is set to null");
        }
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size previewSize = parameters.getPreviewSize();
        List<RectF> relativeFocusRects = new ArrayList<>();
        List<CameraExtension.Rect> absoluteFocusRects = FocusedPosition
                .getFocusAreasOnPreview(parameters, previewSize);
        // if no focus areas are reported, return fixed rects
        if (absoluteFocusRects.isEmpty()) {
            relativeFocusRects = Lists.newArrayList(FocusedPosition
                    .getFixedMultiFocusRects(previewSize));
            return relativeFocusRects;
        }
        for (CameraExtension.Rect rect : absoluteFocusRects) {
            RectF focusRect = new RectF();
            // Converts to fractions of the preview size. With a 640x480 preview, a rect at (160,
            // 120) sized 320x240 gives left 0.25, top 0.25, right 0.75 and bottom 0.75.
            focusRect.left = (float) rect.x / (float) previewSize.width;
            focusRect.top = (float) rect.y / (float) previewSize.height;
            focusRect.right = (float)(rect.x + rect.width) / (float) previewSize.width;
            focusRect.bottom = (float)(rect.y + rect.height) / (float) previewSize.height;
            relativeFocusRects.add(focusRect);
        }
        return relativeFocusRects;
    }


    /**
     * Gets preview size.
     *
     * @return the preview size
     */
    public Camera.Size getPreviewSize() {
        return mCamera.getParameters().getPreviewSize();
    }

    /**
     * Gets preview format.
     *
     * @return the preview format
     */
    public int getPreviewFormat() {
        // Reads the defaults captured at open. It throws if no camera was opened and does not
        // reflect later changes.
        return mDefaultParameters.getPreviewFormat();
    }

    /**
     * Sets preview fps range, if Camera instance exists.
     *
     * @param min preview fps minimum
     * @param max preview fps maximum
     */
    public final void setPreviewFpsRange(int min, int max) {
        if (mCamera != null) {
            synchronized (this) {
                Camera.Parameters params = mCamera.getParameters();
                params.setPreviewFpsRange(min, max);
                mCamera.setParameters(params);
            }
        }
    }

    /**
     * Sets the exposure(brightness) if Camera instance exists.
     *
     * @param value exposure(brightness)
     */
    public final void setEv(int value) {
        if (mCamera != null) {
            synchronized (this) {
                Camera.Parameters params = mCamera.getParameters();
                params.setExposureCompensation(value);
                mCamera.setParameters(params);
            }
        }
    }

    /**
     * Sets the scene setting if Camera instance exists.
     * About scene mode, You can refer to Camera.Parameters.SCENE_MODE_AUTO and so on.
     *
     * @param value scene
     */
    public final void setScene(String value) {
        if (mCamera != null) {
            synchronized (this) {
                Camera.Parameters params = mCamera.getParameters();
                params.setSceneMode(value);
                mCamera.setParameters(params);
            }
        }
    }

    /**
     * Sets white balance if Camera instance exists.
     *
     * @param value white balance
     */
    public final void setWhiteBalance(String value) {
        if (mCamera != null) {
            synchronized (this) {
                Camera.Parameters params = mCamera.getParameters();
                params.setWhiteBalance(value);
                mCamera.setParameters(params);
            }
        }
    }

    /**
     * Sets the focus mode if Camera instance exists.
     *
     * @param focusMode focus mode.
     */
    public final void setFocusMode(String focusMode) {
        if (mCamera != null) {
            synchronized (this) {
                // if continuous focus mode is requested while suspended, it is only
                // stored and applied on resume
                if (!(mIsSuspended && focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))) {
                    Camera.Parameters params = mCamera.getParameters();
                    List<String> supportedFocusMode = params.getSupportedFocusModes();
                    if (!isSupported(focusMode, supportedFocusMode)) {
                        // An unsupported mode falls back to the first supported one. With no list
                        // or an empty list, nothing is changed and mStoredFocusMode is kept.
                        if (supportedFocusMode == null) {
                            return;
                        }
                        if (supportedFocusMode.isEmpty()) {
                            return;
                        }
                        focusMode = supportedFocusMode.get(0);
                    }
                    params.setFocusMode(focusMode);
                    mCamera.setParameters(params);
                    // A mode that was actually applied supersedes any deferred continuous-video
                    // mode.
                    mStoredFocusMode = null;
                } else {
                    mStoredFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                }
            }
        }
    }


    /**
     * Sets the focus area if Camera instance exists.
     *
     * @param value focus area
     */
    public final void setFocusArea(String value) {
        if (mCamera != null) {
            synchronized (this) {
                Camera.Parameters params = mCamera.getParameters();
                params.set("semc-focus-area", value);
                mCamera.setParameters(params);
            }
        }
    }

    /**
     * Sets the flash mode if Camera instance exists.
     *
     * @param flashMode flash mode
     */
    public final void setFlashMode(String flashMode) {
        if (mCamera != null) {
            synchronized (this) {
                Camera.Parameters params = mCamera.getParameters();
                List<String> supportedFlash = params.getSupportedFlashModes();
                // Unlike setFocusMode, an unsupported flash mode is ignored with no fallback.
                if (isSupported(flashMode, supportedFlash)) {
                    params.setFlashMode(flashMode);
                    mCamera.setParameters(params);
                }
            }
        }
    }

    /**
     * Sets the image stabilization if Camera instance exists.
     *
     * @param mode unused
     * @param value image stabilization on or off
     */
    public final void setImageStabilizer(int mode, boolean value) {
        if (mCamera != null) {
            String key = "semc-is";
            Camera.Parameters params = mCamera.getParameters();
            params.set(key, getStringValue(value));
            mCamera.setParameters(params);
        }
    }

    /**
     * Sets photometry if Camera instance exists.
     *
     * @param value photometry mode
     */
    public final void setPhotometry(String value) {
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            params.set("semc-metering-mode", value);
            mCamera.setParameters(params);
        }
    }

    /**
     * Sets recording mode if Camera instance exists.
     *
     * @param isVideo record mode on or off
     */
    public final void setPreviewMode(boolean isVideo) {
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            params.set("semc-video-mode", getStringValue(isVideo));
            mCamera.setParameters(params);
        }
    }

    /*
     * Convert from the switch status(on/off) to the String object about it.
     *
     * @param boolean value
     * @return String object that is "on" or "off".
     */
    private String getStringValue(boolean value) {
        return ((value) ? "on" : "off");
    }

    /**
     * Executes Touch AF if CameraExtension instance exists.
     *
     * @param cb
     *            AutoFocusCallback
     * @param aeLock
     *            auto exposure lock
     * @param awbLock
     *            auto white balance lock
     * @param focusLock
     *            focus lock
     */
    public final void startAutoFocus(CameraExtension.AutoFocusCallback cb, boolean aeLock,
            boolean awbLock, boolean focusLock) throws Exception {
        if (mCameraExtension != null) {
            mCameraExtension.startAutoFocus(cb, aeLock, awbLock, focusLock);
        }
    }

    /**
     * Stops AF if CameraExtension instance exists.
     */
    public final void stopAutoFocus() {
        if (mCameraExtension != null) {
            mCameraExtension.stopAutoFocus();
        }
    }

    /**
     * Takes a picture if Camera instance exists.
     *
     * @param shutter ShutterCallback instance
     * @param raw PictureCallback instance
     * @param jpeg PictureCallback instance
     */
    public final void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        if (mCamera != null) {
            synchronized (this) {
                // On Android, takePicture ends the preview. The flag is cleared first so
                // startPreview is allowed to run again afterwards.
                mIsPreviewing = false;
            }
            mCamera.takePicture(shutter, raw, jpeg);
            System.gc();
        }
    }

    /*
    * Start detect the face if CameraExtension instance exists.
    */
    public void startFaceDetect() {
        if (mCameraExtension != null && !mHasFaceDetectionStarted) {
            // Relies on mCamera being open whenever mCameraExtension is set, since open and
            // release pair them. The smile flag is written at each start, so setSmileDetection
            // takes effect on the next start.
            Camera.Parameters params = mCamera.getParameters();
            params.set("semc-smile-detect", getStringValue(mIsSmileDetection));
            mCamera.setParameters(params);
            mCameraExtension.startFaceDetection();
            mHasFaceDetectionStarted = true;
        }
        // mIsSmileDetection attribute remain as is
    }

    /*
    * Stop detecting the face if CameraExtension instance exists.
    */
    public void stopFaceDetect() {
        if (mCameraExtension != null && mHasFaceDetectionStarted) {
            // The flag is cleared before stopping, so a repeated call does nothing.
            mHasFaceDetectionStarted = false;
            mCameraExtension.stopFaceDetection();
        }
    }

    /**
    * Set whether it detects smile setting when it detects the face
    * detect.
    */
    public void setSmileDetection(boolean mode) {
        mIsSmileDetection = mode;
    }

    /**
    * Set scene recognition mode
    */
    public void setSceneRecognition(boolean mode) {
        mIsSceneRecognition = mode;
    }

    /**
    * Start scene recognition.
    */
    public final void startSceneRecognition() {
        if (mCameraExtension != null && mIsSceneRecognition) {
            Camera.Parameters parm = mCamera.getParameters();
            // Focus is switched to continuous video with a center area only when it is not already
            // in that mode.
            if (!parm.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                setFocusArea("center");
            }
            // Face detection is started along with scene recognition and is stopped with it in
            // stopSceneRecognition.
            startFaceDetect();
            mCameraExtension.startSceneRecognition(mSceneRecognitionCallback);
            mHasSceneRecognitionStarted = true;
        }
    }

    /**
    * Stop scene recognition.
    */
    public final void stopSceneRecognition() {
        if (mCameraExtension != null && mHasSceneRecognitionStarted) {
            mHasSceneRecognitionStarted = false;
            // This stops face detection even if it was started on its own.
            stopFaceDetect();
            mCameraExtension.stopSceneRecognition();
        }
    }

    /**
     * Sets ZoomChangeListener to the specified Camera.
     *
     * @param listener ZoomChangeListener
     */
    public final void setZoomChangeListener(Camera.OnZoomChangeListener listener) {
        if (mCamera != null) {
            mCamera.setZoomChangeListener(listener);
        }
    }

    /**
     * Starts smooth zoom.
     * @param step_value Destination of zoom
     */
    public final void startSmoothZoom(int step_value) {
        if (mCamera != null) {
            mCamera.startSmoothZoom(step_value);
        }
    }

    /**
     * Stops smooth zoom.
     */
    public final void stopSmoothZoom() {
        if (mCamera != null) {
            mCamera.stopSmoothZoom();
        }
    }

    /**
     * Get maximum zoom. If Camera instance does not exist,
     * "0" is returned.
     *
     * @return max zoom value
     */
    public final int getMaxZoom() {
        int max = 0;
        if (mCamera != null) {
            // getInt parses the "semc-max-zoom" string, so a missing value throws.
            max = mCamera.getParameters().getInt("semc-max-zoom");
        }
        return max;
    }

    /**
     * Sets zoom ratio.
     * @param zoom Zoom level value to set
     */
    public final void setZoom(int zoom) {
        if (mCamera != null) {
            synchronized (this) {
                Camera.Parameters params = mCamera.getParameters();
                params.setZoom(zoom);
                mCamera.setParameters(params);
            }
        }
    }

    /**
     * Sets the selected position of Multi Focus(Touch AF).
     *
     * @param x x position
     * @param y y position
     */
    public final void setFocusPosition(int x, int y) {
        // Requires an open camera, since there is no null check here.
        Camera.Parameters params = mCamera.getParameters();
        params.set("semc-user-focus-area-x", x);
        params.set("semc-user-focus-area-y", y);
        mCamera.setParameters(params);
    }

    /**
     * Sets the selected position of Face Touch.
     *
     * @param x x position
     * @param y y position
     */
    public final void setSelectFacePos(int x, int y) {
        if (mCameraExtension != null) {
            mCameraExtension.setSelectFacePos(x, y);
        }
    }

    /**
     * Refresh camera device
     */
    public void reconnectCamera() {
        if (mCamera != null) {
            try {
                mCamera.reconnect();
            } catch (IOException e) {
                CameraLogger.e(TAG, "reconnect() failed.", e);
            }
        }
    }

    /**
     * Lock camera device
     */
    public void lockCamera() {
        if (mCamera != null) {
            mCamera.lock();
        }
    }

    /**
     * Unlock camera device
     */
    public void unlockCamera() {
        if (mCamera != null) {
            mCamera.unlock();
        }
    }

    /**
     * @return the Number of Camera on the device
     */
    public static int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Set Display orientation
     *
     * @param activity unused
     * @param camera Camera instance
     * @param info Camera information
     */
    public static void setDisplayOrientation(Activity activity, Camera camera,
            Camera.CameraInfo info) {
        // The display is always treated as rotated 90 degrees. The orientation passed to
        // setOrientation plays no part in this calculation.
        int degrees = 90;
        int result;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera result is mirrored. For orientation 270, (270 + 90) % 360 = 0, then
            // (360 - 0) % 360 = 0. For orientation 90, the result is 180.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // The +360 keeps the left operand non-negative, so the result stays in 0..359. Back
            // orientation 270 gives 180, and 90 gives 0.
            result = (info.orientation - degrees + 360) % 360;
        }
        try {
            // A rotation rejected by the camera is ignored, leaving the previous display
            // orientation in place.
            camera.setDisplayOrientation(result);
        } catch (RuntimeException e) {
            // ignored
        }
    }

    /**
     * Sets orientation, memorizes the input parameter in mOrientation
     *
     * @param orientation the orientation
     */
    public synchronized void setOrientation(int orientation) {
        // mContext must be a CameraActivity or this cast throws. The camera must be open, since
        // mCameraInfo is read.
        CameraDevice.setDisplayOrientation((CameraActivity)mContext, mCamera, mCameraInfo);
        mOrientation = orientation;
    }

    /**
     * Sets orientation, memorizes the input parameter in mOrientation
     *
     * If restartPreview=true, stops preview first if it has been started, calls setOrientation()
     * and starts preview again
     */
    public void setOrientation(int orientation, boolean restartPreview) {

        if (restartPreview) {
            // The started flags are captured before stopPreview, which clears them, so the same
            // features are restarted afterwards.
            boolean restartFaceDetect = mHasFaceDetectionStarted;
            boolean restartSceneRecog = mHasSceneRecognitionStarted;
            stopPreview(mHasFaceDetectionStarted, mHasSceneRecognitionStarted);

            setOrientation(orientation);

            try {
                startPreview(restartFaceDetect, restartSceneRecog);
            } catch(Exception ex) {
                CameraLogger.e(TAG, "setOrientation: startPreview failed.", ex);
            }
        } else {
            setOrientation(orientation);
        }
    }

    /*
    * Check if the value exists in the supported list.
    */
    private static boolean isSupported(String value, List<String> supported) {
        if (supported != null) {
            for (int i = 0; i < supported.size(); i++) {
            }
            // A null list counts as unsupported.
            return supported.indexOf(value) >= 0;
        }
        return false;
    }

    /**
     * The function for check of Preview Large Size support.
     *
     * @return is supported
     */
    public boolean isLargePreviewSupported() {
        boolean is_supported = false;
        // Requires an open camera, since mDefaultParameters is read.
        List<Camera.Size> supported_prvsize = mDefaultParameters.getSupportedPreviewSizes();
        if (supported_prvsize != null) {
            for (Camera.Size size : supported_prvsize) {
                if ((size.width == 1600) && (size.height == 1200)) {
                    is_supported = true;
                    break;
                }
            }
        }
        return is_supported;
    }

    /**
     * The function for check whether 720p preview size is supported.
     *
     * @return is supported
     */
    public boolean is720pPreviewSizeSupported() {
        boolean is_supported = false;
        List<Camera.Size> supported_prvsize = mDefaultParameters.getSupportedPreviewSizes();
        if (supported_prvsize != null) {
            for (Camera.Size size : supported_prvsize) {
                if ((size.width == 1280) && (size.height == 720)) {
                    is_supported = true;
                    break;
                }
            }
        }
        return is_supported;
    }

    /**
     * The function for check of Image format support that Preview callback need.
     *
     * @return true if the camera reports an extension version
     */
    public boolean isImageFormatSupported() {
        boolean ret;
        String format = mDefaultParameters.get("semc-extension-version"); // version check
        // Only the presence of the version key is checked, not its value.
        if (format != null) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * To check Scene Recognition supporting or not.
     *
     * @return whether supported or not
     */
    public boolean isSceneSupported() {
        Camera.Parameters params = getParameters();
        if (params == null) {
            return false;
        }
        String smileKey = "semc-scene-detect-supported";
        String value = params.get(smileKey);
        // Only the exact string "true" counts, and a missing key gives false.
        return "true".equals(value);
    }

    /**
     * Some devices do not support preview callback on 720p.
     *
     * @return true if preview callback on 720p is unavailable
     */
    public boolean is720pPreviewCallbackUnavailable() {
        String value = mDefaultParameters.get("semc-720p-preview-callback-unavailable");
        return (value != null && value.equals("true"));
    }
}

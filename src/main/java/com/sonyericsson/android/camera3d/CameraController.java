/*
 * Drives the still-photo flow of the camera as a state machine. Public entry points such as touch,
 * keys, surface changes, storage results and orientation changes only post events to mCapturer,
 * and the current CapturerState subclass decides what each event does. A normal shot runs
 * ViewFinder, AfSearch, AfDone, Capture, Store and back to ViewFinder. SelfTimerWait and the smile
 * path through AfSearchBeforeSmile and WaitingForSmile branch off and rejoin that path. Device
 * callbacks for focus, faces and pictures are turned back into events, so a result is handled by
 * whichever state is current when it arrives. Fields such as mLastTakenState, mSelfTimer,
 * mFaceDetectTimer and mCurrentOrientation carry data from one state to the next.
 */
package com.sonyericsson.android.camera3d;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.sonyericsson.android.camera3d.CameraConfig.PerformanceIds;
import com.sonyericsson.android.camera3d.CameraConfigManager.CameraSettings;
import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.util.MeasurePerformance2;
import com.sonyericsson.android.camera3d.view.CameraWindow;
import com.sonyericsson.cameraextension.CameraExtension;
import com.sonyericsson.cameraextension.CameraExtension.AutoFocusResult;
import com.sonyericsson.cameraextension.CameraExtension.FaceDetectionResult;
import com.sonyericsson.cameraextension.CameraExtension.FaceDetectionResult.FaceData;
import com.sonyericsson.cameraextension.CameraExtension.SceneRecognitionResult;

import java.io.IOException;

/*This Class is controller of Camera app.*/
public class CameraController extends BaseController implements View.OnTouchListener, Capturer,
        ImageManager.StoreDataCallback, ExtendedActivity.OrientationListener {

    private static final String TAG = "CameraController";
    /**
     * Result codes carried in arg1 of EV_AF_DONE. AutoFocusCallback sends SUCCESS or FAILED, and
     * doStopAf sends STOP. AfSearch, AfSearchBeforeSmile and AfDone branch on them.
     */
    public static final int AF_SUCCESS = 0;
    public static final int AF_FAILED = 1;
    public static final int AF_STOP = 2;
    /**
     * Lock triples read by index in doAutoFocus and doAutoFocusDetectedFace: [0] is the AE lock,
     * [1] the AWB lock and [2] the AF lock passed to startAutoFocus. This one locks all three.
     */
    protected final boolean[] AF_ALLLOCK = {true, true, true};
    /**
     * Used for INFINITY focus mode: exposure and white balance lock, focus does not.
     */
    protected final boolean[] AF_AEAWBLOCK = {true, true, false};
    /**
     * Used for face-triggered AF before a smile: only focus locks, so exposure and white balance
     * keep tracking.
     */
    protected final boolean[] AF_AFLOCK = {false, false, true};
    private long mShutterPressTime;
    private ShutterCallback mShutterCallback;
    private RawPictureCallback mRawPictureCallback;
    private JpegPictureCallback mJpegPictureCallback;
    private CameraExtension.SceneRecognitionCallback mSceneRecogCallback;
    private CameraExtension.AutoFocusCallback mAutoFocusCallback;
    private CameraExtension.AutoFocusCallback mAutoFocusCallbackDetectedFace;
    /**
     * Smile-search timer. handleFaceDetectTimerStart in WaitingForSmile creates it, and it is
     * cancelled and nulled when a usable face arrives, on timeout and in doCapture. It posts to
     * mFaceDetectTimerHandler.
     */
    private SelfTimer mFaceDetectTimer = null;
    /**
     * Running self-timer countdown, or null. doSelfTimerStart replaces any previous one, and
     * doSelfTimerCancel and handleSelfTimerCapture clear it.
     */
    private SelfTimer mSelfTimer = null;
    private SelfTimerHandler mSelfTimerHandler;
    private FaceDetectTimerHandler mFaceDetectTimerHandler;
    /**
     * Holds a Configuration.ORIENTATION_* value. The orientation listeners write it before posting
     * their event, and the handlers read this field rather than the event argument.
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_LANDSCAPE;
    /**
     * Makes the cancel-then-send sequence in onChangedLandscape and onChangedPortrait atomic, so
     * two quick orientation changes cannot interleave and leave two orientation events queued.
     */
    protected Object mSurcaceChangedLock = new Object();
    /**
     * Capture metadata built in doCapture and taken exactly once by doGetCompressedData. If it is
     * already null, the JPEG is not stored.
     */
    private TakenStatus mLastTakenState;

    /**
     * Constructor.
     *
     * @param context the context
     * @param cameraWindow the instance of camera window
     * @param cameraDevice the instance of camera device
     */
    public CameraController(Context context, CameraWindow cameraWindow, CameraDevice cameraDevice) {
        // The base class sets up mContext, mCameraWindow, mCameraDevice and the shared mode flags
        // used throughout this class.
        super(context, cameraWindow, cameraDevice);

        // The machine starts in Inactive, which handles none of the overrides below. setInitState
        // later moves it to Idle.
        mCapturer = new CameraCaptureContext((Activity)mContext, new Inactive());

        // Normal and face-triggered AF use separate instances of the same callback class, and both
        // report through EV_AF_DONE.
        mAutoFocusCallback = new AutoFocusCallback();
        mAutoFocusCallbackDetectedFace = new AutoFocusCallback();
        mShutterCallback = new ShutterCallback();
        mRawPictureCallback = new RawPictureCallback();
        mJpegPictureCallback = new JpegPictureCallback();
        mSceneRecogCallback = new SceneRecognitionCallback();
        mSelfTimerHandler = new SelfTimerHandler();
        mFaceDetectTimerHandler = new FaceDetectTimerHandler();
        // The face callback is kept in a base-class field so that states can re-register it after
        // it unregisters itself on each result.
        mFaceDetectionCallback = new FaceDetectionCallback();
        mLastTakenState = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The base class handles the surface first. The state machine is only told afterwards, and
        // only when a holder is present, because the states cast arg2 straight to SurfaceHolder.
        super.surfaceChanged(holder, format, width, height);
        if (holder != null) {
           mCapturer.sendEvent(Capturer.EV_SURFACE_CHANGED, 0, holder);
        }
    }

    /**
     * Listener of surface destruction. A synchronous call is sent as an emergency event.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder, boolean isSync) {
        // A synchronous destroy must not wait behind queued events, so it goes through
        // sendEmergencyEvent with a fresh object as payload. An asynchronous destroy is queued
        // like any other event.
        if (isSync) {
            Object dummy = new Object();
            mCapturer.sendEmergencyEvent(16, 0, dummy);
        } else {
            mCapturer.sendEvent(Capturer.EV_SURFACE_DESTORY, 0, null);
        }
    }

    /**
     * Resizes the surface and the device to the current preview and picture sizes, then recomputes
     * the zoom range and resets zoom to step 0. Every call, including the one from restartPreview,
     * therefore drops any zoom the user had.
     */
    private void setupCameraPreview(boolean isInitialize) {

        // Set preview and picture size.
        mCameraWindow.changeSurfaceSize(mPreviewWidth, mPreviewHeight);
        int lastOrientation = mCurrentOrientation;

        // Only initial setup hands orientation back to the sensor and pushes the activity's
        // current orientation to the device. Restarts keep whatever orientation is already set.
        if (isInitialize) {
            ((CameraActivity)mContext).setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            mCurrentOrientation = ((CameraActivity)mContext).getOrientation();
            mCameraDevice.setOrientation(mCurrentOrientation);
        }

        // The preview and picture sizes come from the base-class fields filled in by
        // setResolution.
        mCameraDevice.changeSize(true, mPreviewWidth, mPreviewHeight, mPictureWidth, mPictureHeight);

        // Update max zoom step
        setMaxZoomStep();
        // initZoom writes step 0 to both the config and the device, so the UI and the hardware
        // agree after the size change.
        initZoom();
    }

    /**
     * Method that is execute auto focus.
     *
     * @throws IOException .
     */
    public void doAutoFocus() throws IOException {

        // Picks a lock triple by focus mode and starts AF with mAutoFocusCallback, whose result
        // arrives later as EV_AF_DONE. Callers set the AfSearch state before calling so that the
        // result is handled there.
        boolean isAeLock;
        boolean isAwbLock;
        boolean isAfLock;

        // Infinity focus mode locks only AE and AWB.
        if (mFocusMode.equals("INFINITY")) {
            // Example: focus mode "INFINITY" gives AE=true, AWB=true, AF=false. Any other mode,
            // such as "MULTI", locks all three.
            isAeLock = AF_AEAWBLOCK[0];
            isAwbLock = AF_AEAWBLOCK[1];
            isAfLock = AF_AEAWBLOCK[2];

        } else {
            isAeLock = AF_ALLLOCK[0];
            isAwbLock = AF_ALLLOCK[1];
            isAfLock = AF_ALLLOCK[2];
        }
        startAutoFocus(isAeLock, isAwbLock, isAfLock, mAutoFocusCallback);
    }

    /**
     * Method that is execute auto focus when face is detected.
     *
     * @throws IOException .
     */
    public void doAutoFocusDetectedFace() throws IOException {

        boolean isAeLock;
        boolean isAwbLock;
        boolean isAfLock;

        // Called from AfSearchBeforeSmile. Only focus is locked, and the result goes to
        // mAutoFocusCallbackDetectedFace so that it lands in
        // AfSearchBeforeSmile.handleAutoFocusDone.
        isAeLock = AF_AFLOCK[0];
        isAwbLock = AF_AFLOCK[1];
        isAfLock = AF_AFLOCK[2];

        startAutoFocus(isAeLock, isAwbLock, isAfLock, mAutoFocusCallbackDetectedFace);
    }

    /**
     * Method that is execute auto focus.
     *
     * @throws IOException .
     */
    protected void startAutoFocus(boolean isAeLock, boolean isAwbLock, boolean isAfLock,
            CameraExtension.AutoFocusCallback autoFocusCallback) throws IOException {

        // Starts the AUTOFOCUS timing. AutoFocusCallback.onAutoFocus stops it.
        MeasurePerformance2.measureTime(PerformanceIds.AUTOFOCUS, true);

        // Orientation is held during AF. backToViewFinder, AfDone on AF_STOP and the Store
        // constructor release it by requesting SCREEN_ORIENTATION_SENSOR again.
        fixOrientation();

        // Set null, to avoid getting face detection result.
        mCameraDevice.setFaceDetectionCallback(null);

        // Any device exception releases the orientation hold taken above and is rethrown as
        // IOException. The callers catch that, reset key state and return to a non-AF state.
        try {
            mCameraDevice.startAutoFocus(
                    autoFocusCallback, isAeLock, isAwbLock, isAfLock);
        } catch (Exception e) {
            ((CameraActivity)mContext).setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            throw new IOException();
        }
    }

    /**
     * Method that is stop auto focus.
     */
    public void doStopAf() {

        // After stopping the hardware, an AF_STOP result is posted, so the current AF state reacts
        // the same way as it would to a device-reported result.
        mCameraDevice.stopAutoFocus();
        mCapturer.sendEvent(Capturer.EV_AF_DONE, AF_STOP, null);
    }

    /**
     * Gives feedback for a focused result: a tone in any mode except INFINITY, where focus is not
     * driven, and indicator color 2 with the result. isFace selects face styling.
     */
    private void doAfSuccessed(AutoFocusResult result, boolean isFace) {

        // Play the focus tone unless focus mode is infinity.
        if (!mFocusMode.equals("INFINITY")) {
            CameraActivity act = (CameraActivity)mContext;
            ShutterToneGenerator generator = act.getShutterToneGenerator();
            generator.play(ShutterToneGenerator.SOUND_AF_SUCCESS);
        }
        mCameraWindow.setAfIndicatorColor(2, result, isFace);
    }

    private void doAfFailed() {

        // Indicator color 3 with no result marks a failed focus. No tone is played.
        mCameraWindow.setAfIndicatorColor(3, null, false);
    }

    /**
     * Builds the capture parameters and fires takePicture. It runs only from
     * AfDone.handleKeyCapture, right after the state has become Capture, so the shutter, raw and
     * JPEG callbacks are handled by Capture.
     */
    private void doCapture() {

        MeasurePerformance2.measureTime(PerformanceIds.SHUTTER_TRANSITION, true);
        MeasurePerformance2.measureResource("Start take picture");

        // Stop face detection timer.
        if (mFaceDetectTimer != null) {
            // A pending smile-search timeout must not fire after the shot has started.
            mFaceDetectTimer.cancel();
            mFaceDetectTimer = null;
        }

        CameraActivity activity = (CameraActivity)mContext;

        // The time, location and scene are sampled now, at the press, and stored in
        // mLastTakenState for use when the JPEG arrives.
        long dateTaken = System.currentTimeMillis();
        Location location = mImageManager.getCurrentLocation();
        int scene = mCurrentScene;

        int orientationSensorcaptured = activity.getOrientationValue();

        // Get current orientation.
        int orientation = 0;
        int orientationMode = Configuration.ORIENTATION_LANDSCAPE;
        // -1 from the sensor means no usable reading, so the last layout orientation is used
        // instead. Portrait maps to 90 and landscape to 0, and any other value leaves 0 and
        // landscape.
        if (orientationSensorcaptured == -1) {
            switch (activity.getLastLayoutOrientation()) {
                case Portrait:
                case ReversePortrait:
                    orientation = 90;
                    orientationMode = Configuration.ORIENTATION_PORTRAIT;
                    break;
                case Landscape:
                case ReverseLandscape:
                    orientation = 0;
                    orientationMode = Configuration.ORIENTATION_LANDSCAPE;
                    break;
                default:
                    break;
            }
        } else {
            // The sensor value is used as is. 90 and 270 count as portrait and any other value as
            // landscape. Example: 270 gives orientation 270 and ORIENTATION_PORTRAIT.
            orientation = orientationSensorcaptured;
            if (orientationSensorcaptured == 90 || orientationSensorcaptured == 270) {
                orientationMode = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientationMode = Configuration.ORIENTATION_LANDSCAPE;
            }
        }

        // Set orientation parameters to camera
        int cameraId = activity.getControllerManager().getCameraId();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        // Get current orientation which dependent on camera mount angle.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: the angle is offset by +90 and then mirrored. Example: mount 270 with
            // device 90 gives (270+90+90)%360 = 90, then (360-90)%360 = 270. With device 0 it
            // gives 0, then 0.
            orientation = (cameraInfo.orientation + orientation + 90) % 360;
            orientation = (360 - orientation) % 360;
        } else {
            // Back camera: offset by -90. Example: mount 90 with device 0 gives (90+0-90)%360 = 0,
            // and with device 90 it gives 90.
            orientation = (cameraInfo.orientation + orientation - 90) % 360;
        }
        // Without parameters, no rotation or GPS data is applied, but the picture is still taken
        // below.
        Camera.Parameters params = mCameraDevice.getParameters();
        if (params != null) {
            params.setRotation(orientation);

            // Set GPS parameters.
            params.removeGpsData();
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                // Latitude and longitude both exactly 0.0 count as no position, so no GPS tags are
                // written.
                boolean hasLatLon = (latitude != 0.0d) || (longitude != 0.0d);
                if (hasLatLon) {
                    params.setGpsLatitude(latitude);
                    params.setGpsLongitude(longitude);

                    if (location.hasAltitude()) {
                        Double altitude = location.getAltitude();
                        // Altitude is sent as a long in thousandths of a metre. Example: 12.5 m
                        // becomes 12500.
                        Double altitudeX1000 = altitude * 1000d;
                        params.setGpsAltitude(altitudeX1000.longValue());
                    }

                    if (location.getTime() != 0) {
                        // Location time is in milliseconds and the parameter takes whole seconds.
                        // Example: 123456789 ms becomes 123456.
                        long utcTimeSeconds = location.getTime() / 1000;
                        params.setGpsTimestamp(utcTimeSeconds);
                    }

                }
            }
        }

        // Set the taken state
        mLastTakenState = new TakenStatus(dateTaken, scene, orientationMode, orientation,
                orientationSensorcaptured, location, 0, 0);

        // Start taking picture.
        MeasurePerformance2.measureTime(PerformanceIds.TAKE_PICTURE_START, true);
        // Parameters are applied right before takePicture, so the rotation and GPS values belong
        // to this shot.
        mShutterPressTime = System.currentTimeMillis();
        if (params != null) {
            mCameraDevice.setParametersSafe(params);
        }
        // Callback order matters to Capture: the raw data is expected before the JPEG (see
        // checkGuardCondition).
        mCameraDevice.takePicture(mShutterCallback, mRawPictureCallback, mJpegPictureCallback);
        // Hide AF indicator and macro notification.
        mCameraWindow.hideAfIndicator();
        mCameraWindow.setNotificationMacro(false);
    }

    private void doGetCompressedData(byte[] data) {

        // Starts the per-size saving timer. onStoreComplete ends it, with the picture size such as
        // "3264x2448" as its label.
        MeasurePerformance2.measureTime(
                PerformanceIds.SAVING_TIME_PHOTO_EACH_SIZE, true,
                mPictureWidth + "x" + mPictureHeight);

        // Get the taken state
        TakenStatus status = mLastTakenState;
        // The state is cleared before storing, so a second JPEG for the same shot finds null and
        // is not stored twice.
        mLastTakenState = null;

        // Store picture data.
        if (status != null) {
            // The window assigns a request id. onStoreComplete and showStoreResult use it later to
            // match the stored file to this shot.
            status.mRequestId = mCameraWindow.doGetCompressedData();
            mImageManager.storePicture(data, status);
        }
    }

    private void doGetRawData(Object data) {

        MeasurePerformance2.measureTime(PerformanceIds.RAW_DATA_CALLBACK_START, true);

        MeasurePerformance2.measureTime(PerformanceIds.RAW_DATA_CALLBACK_END, true);

    }

    private void doSelfTimerStart() {

        // A timer that is still running is cancelled first, so only one countdown ever posts to
        // mSelfTimerHandler.
        if (mSelfTimer != null) {
            mSelfTimer.cancel();
            mSelfTimer = null;
        }
        CameraActivity activity = (CameraActivity)mContext;
        // A setting of 0 or less means the self timer is off: nothing is scheduled and no tone
        // plays.
        int maxtime = getSelfTimerTime(CameraSettings.SELF_TIMER);
        int sound = 1;
        if (maxtime > 0) {

            // A 10000 ms timer uses tone 2 and any other length uses tone 1. doSelfTimerCancel
            // applies the same rule to stop the matching tone.
            if (maxtime == 10000) {
                sound = 2;
            }

            // Infinity focus mode needs no AF delay.
            if (mFocusMode.equals("INFINITY")) {
                // The countdown is shortened by 200 ms, which handleSelfTimerTimeOut spends
                // waiting for the flash LED. Example: 10000 ms runs 9800 ms, ticking every 250 ms.
                mSelfTimer = new SelfTimer(
                        maxtime - 200, 250L, mSelfTimerHandler,
                        "SelfTimer");
            } else {
                // AF modes also subtract the average AF delay, so focusing plus capture still end
                // near the chosen time. handleSelfTimerCountDown adds both offsets back.
                mSelfTimer = new SelfTimer(
                        maxtime - 200
                                - CameraConfig.AF_DELAY_AVERAGE_TIME, 250L,
                        mSelfTimerHandler, "SelfTimer");
            }
            ShutterToneGenerator generator = activity.getShutterToneGenerator();
            generator.play(sound);

            mSelfTimer.start();
        }
    }

    private void doSelfTimerCancel() {

        // Stopping the tone and blink only applies to a timer that exists. The flash reset below
        // runs even without one.
        if (mSelfTimer != null) {
            mSelfTimer.cancel();
            int sound = 1;
            if (getSelfTimerTime(CameraSettings.SELF_TIMER) == 10000) {
                sound = 2;
            }
            ((CameraActivity)mContext).getShutterToneGenerator().cancelPlayAndBlink(sound);
            mSelfTimer = null;
        }
        // Reset flash led to previous state.
        mCameraDevice.setFlashMode(mConfigManager.get(CameraSettings.FLASH));
    }

    private boolean doCheckSmileLevel(FaceData faceData) {

        // The comparison is inclusive: a score equal to mSmileLevel triggers the capture.
        if (faceData.smileScore >= mSmileLevel) {
            return true;
        } else {
            return false;
        }
    }

    private void doUpdateSmileScore(FaceDetectionResult results) {
    }

    private void doHideSmileGauge() {
    }

    /**
     * Turns timer messages into state-machine events so that they are processed in order with
     * everything else. What 0 carries the remaining time in arg1, and what 3 is the delayed
     * capture posted by handleSelfTimerTimeOut.
     */
    public class SelfTimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mCapturer.sendEvent(Capturer.EV_SELF_TIMER_STEP, msg.arg1, null);
                    break;
                case 1:
                    mCapturer.sendEvent(Capturer.EV_SELF_TIMER_TIMEOUT, msg.arg1, null);
                    break;
                case 3:
                    mCapturer.sendEvent(Capturer.EV_SELF_TIMER_CAPTURE, 0, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only what 1 is acted on. It becomes EV_FACE_DETECT_TIMEOUT for WaitingForSmile.
     */
    public class FaceDetectTimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mCapturer.sendEvent(Capturer.EV_FACE_DETECT_TIMEOUT, 0, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The recognized scene is reset to 0 right after start, so the notification shows a defined
     * scene until the first recognition result.
     */
    private void startSceneRecogition() {
        // Start scene recognition.
        mCameraDevice.setSceneRecognitionCallback(mSceneRecogCallback);
        mCameraDevice.startSceneRecognition();
        changeRecognizedScene(0, false);
    }

    private void stopSceneRecogition() {

        mCameraDevice.stopSceneRecognition();
    }

    /**
     * The following key entry points only queue events, so their effect depends on the current
     * state. For example, EV_KEY_AUTOFOCUS starts AF in ViewFinder but is ignored in Warning.
     */
    @Override
    public void autofocus(Rect rectAfPos) {

        mCapturer.sendEvent(Capturer.EV_KEY_AUTOFOCUS, 0, rectAfPos);
    }

    @Override
    public void cancelAutoFocus() {

        mCapturer.sendEvent(Capturer.EV_KEY_AUTOFOCUS_CANCEL, 0, null);
    }

    @Override
    public void capture() {

        mCapturer.sendEvent(Capturer.EV_KEY_CAPTURE, 0, null);
    }

    @Override
    public void startSelftimer() {

        mCapturer.sendEvent(Capturer.EV_SELF_TIMER_START, 0, null);
    }

    @Override
    public void cancelSelftimer() {

        mCapturer.sendEvent(Capturer.EV_SELF_TIMER_CANCEL, 0, null);
    }

    /**
     * Start Zoom In.
     */
    @Override
    public void startZoomIn() {

        mCapturer.sendEvent(Capturer.EV_KEY_ZOOM_IN, 0, null);
    }

    /**
     * Start Zoom Out.
     */
    @Override
    public void startZoomOut() {

        mCapturer.sendEvent(Capturer.EV_KEY_ZOOM_OUT, 0, null);
    }

    /**
     * Stop Zoom.
     */
    @Override
    public void stopZoom() {

        mCapturer.sendEvent(Capturer.EV_KEY_ZOOM_STOP, 0, null);
    }

    /**
     * Set scene recognition.
     *
     * @param mode .
     */
    public void setSceneRecognition(boolean mode) {

        // Enabling or disabling always starts from scene -1 (none) with macro off, and the window
        // is updated before recognition restarts.
        mIsSceneRecognition = mode;
        mCurrentScene = -1;
        mIsMacroFocus = false;
        mCameraDevice.setSceneRecognition(mode);
        mCameraWindow.setNotificationScene(mCurrentScene);

        if (mIsSceneRecognition) {
            MeasurePerformance2.measureTime(PerformanceIds.SCENE_RECOGNITION, true);
            // Scene recognition uses the face-detection focus mode on the device, so the device
            // mode changes here even though mFocusMode does not.
            setFocusModeToDevice("FACE_DETECTION");
            startSceneRecogition();
        } else {
            stopSceneRecogition();
        }
    }

    /**
     * Set smile detection.
     *
     * @param mode .
     */
    public void setSmileDetection(boolean mode) {

        mIsSmileDetection = mode;
        mCameraDevice.setSmileDetection(mode);
        if (mIsSmileDetection) {
            setFocusModeToDevice("FACE_DETECTION");
        }
    }

    /**
     * Set Scene.
     *
     * @param value set the param of scene mode.
     */
    public void setScene(String value) {

        // Landscape and night scenes force device focus to "auto". Other scenes restore the focus
        // mode from the config.
        if (value.equals("landscape")
                || value.equals("night")) {
            mCameraDevice.setFocusMode("auto");
        } else {
            setFocusModeToDevice(mConfigManager.get(CameraSettings.FOCUS_MODE));
        }

        mCameraDevice.setScene(value);
    }

    /**
     * Set Focus Mode.
     *
     * @param value set the param of focus mode.
     */
    public void setFocusMode(String value) {

        // mFocusMode always takes the new value, but the device only receives it in NORMAL
        // capturing mode with a scene other than landscape or night. Example: NORMAL with scene
        // "night" leaves the device on the focus mode setScene chose.
        mFocusMode = value;
        boolean setFocusModeToDevice = false;

        if (mConfigManager.get(CameraSettings.CAPTURING_MODE)
                .equals("NORMAL")) {
            String scene = mConfigManager.get(CameraSettings.SCENE);
            if (scene.equals("landscape")
                    || scene.equals("night")) {
                setFocusModeToDevice = false;
            } else {
                setFocusModeToDevice = true;
            }
        }
        if (setFocusModeToDevice) {
            setFocusModeToDevice(value);
        }

        // The view and the face-detection flag follow the new mode even when the device was left
        // unchanged.
        setFocusModeToView(value);
        // Set the face detection or not.
        setFaceDetection(value);
    }

    /**
     * Set resolution and picture/preview rect.
     */
    @Override
    public void setResolution(int width, int height, int recordingWidth, int recordingHeight) {

        // After the base class, the picture and preview rects are rebuilt from the configured
        // resolution. Each rect starts at (0, 0) and uses the width and height CameraConfig gives
        // for that resolution.
        super.setResolution(width, height, recordingWidth, recordingHeight);

        mPictureRect = new Rect(0, 0,
                CameraConfig.getPictureWidth(mConfigManager.get(CameraSettings.RESOLUTION)),
                CameraConfig.getPictureHeight(mConfigManager.get(CameraSettings.RESOLUTION)));
        mPreviewRect = new Rect(0, 0,
                CameraConfig.getPreviewWidth(mConfigManager.get(CameraSettings.RESOLUTION)),
                CameraConfig.getPreviewHeight(mConfigManager.get(CameraSettings.RESOLUTION)));
    }

    /**
     * Restart preview.
     */
    public void restartPreview() {

        // Stop preview 
        stopPreview(mIsFaceDetection, mIsSceneRecognition);
        // Start preview with new param.
        setupCameraPreview(false);
        startPreview(mIsFaceDetection, mIsSceneRecognition);
    }

    /**
     * Start preview.
     *
     * @param isFaceDetection .
     * @param isSceneRecognition .
     */
    public void startPreview(boolean isFaceDetection, boolean isSceneRecognition) {

        // With scene recognition and a stopped preview, the scene is reset to 0 before starting,
        // as in startSceneRecogition. A running preview keeps its current scene.
        if (mCameraDevice != null) {
            if (isSceneRecognition) {
                if (!mCameraDevice.isPreviewing()) {
                    changeRecognizedScene(0, false);
                }
            }
            // A start failure is only logged. The state machine still moves on as if the preview
            // were running, and later checks of isPreviewing catch it.
            try {
                mCameraDevice.startPreview(isFaceDetection, isSceneRecognition);
            } catch (Exception e) {
                CameraLogger.e(TAG, "startPreview: failed.", e);
            }
        }
    }

    /**
     * Stop preview.
     *
     * @param isFaceDetection .
     * @param isSceneRecognition .
     */
    public void stopPreview(boolean isFaceDetection, boolean isSceneRecognition) {

        if (mCameraDevice != null) {
            mCameraDevice.stopPreview(isFaceDetection, isSceneRecognition);
        }
    }

    /**
     * Set orientation.
     * @param orientation .
     */
    public void setOrientation(int orientation) {

        // Change configuration.
        if (mCameraDevice != null) {
            // Device failures here are logged and swallowed, so an orientation change never aborts
            // the state handler that called this.
            try {
                mCameraDevice.setOrientation(orientation);
            } catch (Exception e) {
                CameraLogger.e(TAG, "changeConfiguration: failed.", e);
            }
        }
    }

    @Override
    public void initZoom() {
        // Zoom restarts at step 0 in both the config and the device.
        int zoomStep = 0;
        mConfigManager.setZoomStep(CameraSettings.ZOOM_STEP, zoomStep);
        mCameraDevice.setZoom(zoomStep);
    }

    @Override
    protected void doZoomIn() {

        // Zoom keys drive a smooth zoom to the end of the range: max step for in, 0 for out. If
        // the max step is 0, a message chosen by capturing mode is shown instead.
        if (mMaxZoomStep > 0) {
            startAutoZoom(mMaxZoomStep);
        } else {
            showZoomMessage(getErrorMessageId(
                    mConfigManager.get(CameraSettings.CAPTURING_MODE)));
        }
    }

    @Override
    protected void doZoomOut() {

        if (mMaxZoomStep > 0) {
            startAutoZoom(0);
        } else {
            showZoomMessage(getErrorMessageId(
                    mConfigManager.get(CameraSettings.CAPTURING_MODE)));
        }
    }

    @Override
    protected void doStopZoom() {

        // The device smooth zoom is stopped only if one is running. The zoom bar is hidden either
        // way.
        if (mZoomContinued) {
            mCameraDevice.stopSmoothZoom();
        }
        mCameraWindow.hideZoombar(mIsRecording);
    }

    @Override
    protected void doZoomProgress(int zoomStep, boolean isStartAf) {

        // The bar follows every progress step. The rest runs only when the event asks for AF to
        // restart.
        updateZoombar(zoomStep);

        if (isStartAf) {
            // Zoom is over: touch input is re-enabled and the orientation hold taken in
            // startAutoZoom is released.
            mZoomContinued = false;
            setTouchAreaListener();
            // Multi AF changed during zoom is restored only once the zoom is back to step 0 and
            // the change flag is set. Other steps keep the zoom-time AF mode.
            if (zoomStep == 0 && mFocusMode.equals("MULTI")
                    && mZoomingAfModeChanged == true) {
                mZoomingAfModeChanged = false;
                setAfMulti();
            }
            releaseOrientation();
            ((CameraActivity)mContext).clearIgnoreOnKeyDownEventUntilZoomStop();
        }
    }

    @Override
    protected void startAutoZoom(int steps) {

        // Zoom runs only with a live preview. Otherwise the key does nothing here, and orientation
        // is held for the duration of the zoom.
        if (mCameraDevice.isPreviewing()) {
            fixOrientation();
            super.startAutoZoom(steps);
        }
    }

    /**
     * Event handler for errors notification.
     *
     * @param error The kind of occurred error.
     * @param camera The Camera device.
     */
    @Override
    public void onError(int error, Camera camera) {

        // The error code and camera go to the state machine. CameraCapturerState turns
        // EV_CAMERA_ERROR into the Error state.
        mCapturer.sendEvent(Capturer.EV_CAMERA_ERROR, error, camera);
    }

    @Override
    public void onExternalMemoryError(int error) {
        mCapturer.sendEvent(Capturer.EV_EXTERNAL_MEMORY_ERROR, error, null);
    }

    @Override
    public void onMemoryMounted() {
        mCapturer.sendEvent(Capturer.EV_MEMORY_MOUNTED, 0, null);
    }

    @Override
    public void onStoreComplete(TakenStatus status, int result, String path, Uri uri) {

        // The window is told only when a URI exists. result 0 means success and any other value a
        // failure.
        if (uri != null && mCameraWindow != null) {
            boolean b;

            // Communicate activity that image is stored.
            if (result == 0) {
                b = true;
            } else {
                b = false;
            }

            // Set the parameters for Image View and Viewer
            if (status != null) {
                mCameraWindow.onStoreComplete(status.mRequestId, b, uri, "image/jpeg",
                        status.mOrientation);
            }
        }
        ((CameraActivity)mContext).enableAutoOffTimer();
        MeasurePerformance2.measureTime(PerformanceIds.SAVING_TIME_PHOTO_EACH_SIZE, false);

        // Show error dialog if required.
        if (status != null) {
            showStoreResult(result, status.mRequestId);
        }

        // The result, path and URI go to the state machine as a rapid event with a three-element
        // array.
        Object[] params = {result, path, uri};
        mCapturer.sendRapidEvent(80, 0, params);
    }

    @Override
    public void onStoreProgress(int progress, int max) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The touch is consumed whenever touch capture is on or the focus mode is TOUCH_FOCUS,
        // regardless of which branch runs below.
        boolean ret = false;

        if (mIsTouchCapturing) {
            ret = true;
        }
        if (mFocusMode.equals("TOUCH_FOCUS")) {
            ret = true;
        }

        if (mIsTouchCapturing) {

            // Handle touch events.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // During a self-timer countdown a press is consumed but starts no AF. The
                    // release below decides whether to capture.
                    if (mIsSelfTimer && mOnCountDown) {
                        ret = true;
                        break;
                    }

                    Rect rectAfPos = null;
                    // Only touch focus sends a focus rect built from the raw screen point. In
                    // other modes autofocus gets null and the current focus area stays.
                    if (mFocusMode.equals("TOUCH_FOCUS")) {
                        rectAfPos = convertPositionToDevice(
                                (int)event.getRawX(), (int)event.getRawY());
                    }
                    autofocus(rectAfPos);
                    break;
                case MotionEvent.ACTION_UP:
                    // With the self timer, the first touch-up starts the timer and a touch-up
                    // during the count-down captures at once. Without a timer, smile detection
                    // captures directly and other modes send EV_KEY_CAPTURE_TOUCH.
                    if (mIsSelfTimer) {
                        if (mOnCountDown) {
                            mCameraWindow.setTouchAreaListener(null);
                            capture();
                        } else {
                            startSelftimer();
                        }
                    } else if (mIsSmileDetection) {
                        capture();
                    } else {
                        mCapturer.sendEvent(Capturer.EV_KEY_CAPTURE_TOUCH, 0, null);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture cancels the AF the press started.
                    cancelAutoFocus();
                    break;
                default:
                    break;
            }
        } else {

            // Handle touch events.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mFocusMode.equals("TOUCH_FOCUS")) {
                        // Without touch capture, a tap in touch-focus mode only moves the focus
                        // area. It posts no AF or capture event.
                        Rect rectAfPosForView = convertPositionToDevice(
                                (int)event.getRawX(), (int)event.getRawY());
                        mCapturer.sendEvent(Capturer.EV_FOCUS_POSITION_CHANGED, 0,
                                rectAfPosForView);
                    }
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    /**
     * Event handler for switching camera.
     *
     * @param mode .
     */
    @Override
    public void switchCamera(int mode) {
    }

    /**
     * This is handler of Off hook.
     */
    @Override
    public void onOffHook() {
    }

    /**
     * This is handler of Ringing.
     */
    @Override
    public void onRinging() {
    }

    /**
     * This is handler of Battery Low.
     */
    @Override
    public void onBatteryLow() {
        // Low battery is passed to the state machine. The states handle it differently: ViewFinder
        // stops zoom, AfSearch and AfDone stop AF, and WaitingForSmile ignores it.
        mCapturer.sendEvent(Capturer.EV_LOW_BATTERY, 0, null);
    }

    /**
     * This is handler of HDMI connected.
     */
    @Override
    public void onHdmiConnected() {
    }

    /**
     * This is handler of HDMI disconnected.
     */
    @Override
    public void onHdmiDisconnected() {
    }

    protected boolean isPreviewing() {
        return mCameraDevice.isPreviewing();
    }

    @Override
    protected void setInitState() {
        // The first active state is Idle. Its constructor enables the back key and shows the idle
        // view.
        mCapturer.setState(new Idle());
    }

    @Override
    public void onChangedLandscape() {

        // Both listeners record the new orientation, drop any queued orientation and surface
        // events, and queue one new orientation event, all inside mSurcaceChangedLock. Only the
        // latest orientation is then processed.
        int currentOrientation = Configuration.ORIENTATION_LANDSCAPE;

        mCurrentOrientation = currentOrientation;
        synchronized (mSurcaceChangedLock) {
            // cancel pending orientation and surface events and send a new orientation event
            mCapturer.cancel(160);
            mCapturer.cancel(17);
            mCapturer.sendRapidEvent(160, currentOrientation, null);
        }
    }

    @Override
    public void onChangedPortrait() {

        int currentOrientation = Configuration.ORIENTATION_PORTRAIT;

        mCurrentOrientation = currentOrientation;
        synchronized (mSurcaceChangedLock) {
            // cancel pending orientation and surface events and send a new orientation event
            mCapturer.cancel(160);
            mCapturer.cancel(17);
            mCapturer.sendRapidEvent(160, currentOrientation, null);
        }
    }

    /**
     * Change recognized scene.
     */
    public void changeRecognizedScene(int scene, boolean macroFocus) {

        // While recognition is on, the scene icon is updated only when the scene differs from the
        // last one, and the macro notice is refreshed on every call.
        if (mIsSceneRecognition) {

            // Update the notification icon only when the scene changes.
            if (mCurrentScene != scene) {
                mCurrentScene = scene;
                mCameraWindow.setNotificationScene(mCurrentScene);
            }
            mIsMacroFocus = macroFocus;
            mCameraWindow.setNotificationMacro(mIsMacroFocus);
        } else {

            // Clear.
            mCurrentScene = -1;
            mCameraWindow.setNotificationScene(mCurrentScene);
        }
    }

    /**
     * Capturer context that updates remain count and count-down flag on state change.
     */
    private class CameraCaptureContext extends Capturer.CapturerContext {

        /**
         * Wraps the base capturer context so that every state change also refreshes the
         * remaining-shot count and mOnCountDown.
         */
        public CameraCaptureContext(Activity activity, Capturer.CapturerState state) {

            super(activity, state);
        }

        @Override
        public void setState(Capturer.CapturerState newState) {

            // The base transition runs first, so the two hooks below see the new state already
            // installed.
            super.setState(newState);
            updateRemain(newState);
            isSelfTimerRunning(newState);
        }

        protected void updateRemain(Capturer.CapturerState newState) {

            // Warning extends ViewFinder, so it must be tested first. Otherwise entering Warning
            // would also refresh the remain count.
            if (newState instanceof Warning) {
                // no update
            } else if (newState instanceof ViewFinder) {
                mImageManager.updateRemain(
                        mConfigManager.get(CameraSettings.RESOLUTION));
            }
        }

        protected void isSelfTimerRunning(Capturer.CapturerState newState) {

            // Subclasses count too: AfSearchBeforeSmile is an AfSearch and WaitingForSmile is an
            // AfDone, so the flag is also true on the smile path. onTouch reads it to decide what
            // a touch does.
            if (newState instanceof SelfTimerWait || newState instanceof AfSearch
                    || newState instanceof AfDone) {
                mOnCountDown = true;
            } else {
                mOnCountDown = false;
            }
        }
    }

    /**
     * This is superclass for All State in this class.
     */
    private class CameraCapturerState extends Capturer.CapturerState {
        /**
         * Common handlers shared by every state except Inactive and Error, which extend the base
         * state directly.
         */
        @Override
        public void handleAborting(Capturer.CapturerContext context,
                                   int arg1, Object arg2) {

            super.handleAborting(context, arg1, arg2);
            // Aborting stops the preview with both face and scene detection flags set. The state
            // then passes through Idle, which enables the back key and shows the idle view, before
            // ending in Inactive.
            stopPreview(true, true);
            context.setState(new Idle());
            context.setState(new Inactive());
        }

        @Override
        public void handleGetCompressedData(Capturer.CapturerContext context,
                                            int arg1, Object arg2) {

            super.handleGetCompressedData(context, arg1, arg2);
        }

        @Override
        public void handleCameraError(Capturer.CapturerContext context,
                                      int arg1, Object arg2) {

            super.handleCameraError(context, arg1, arg2);
            // Any camera error, including the -2 raised by Capture, ends in Error. It shows the
            // exit dialog from its constructor.
            context.setState(new Error(arg1));
        }

        @Override
        public void handleExternalMemoryError(Capturer.CapturerContext context,
                                              int arg1, Object arg2) {

            super.handleExternalMemoryError(context, arg1, arg2);
            context.setState(new Warning(arg1));

        }

        @Override
        public void handleZoomProgress(Capturer.CapturerContext context, int arg1, Object arg2) {

            // arg2 carries the restart-AF flag as a Boolean. A null arg2 is treated as false.
            if (arg2 == null) {
                doZoomProgress(arg1, false);
            } else {
                doZoomProgress(arg1, (Boolean)arg2);
            }
        }

        @Override
        public void handleFaceDetect(Capturer.CapturerContext context, int arg1, Object arg2) {

            super.handleFaceDetect(context, arg1, arg2);
            // FaceDetectionCallback unregisters itself after each result in face-detection mode,
            // so this re-registration keeps results coming. States that override handleFaceDetect
            // without calling super leave detection paused.
            mCameraDevice.setFaceDetectionCallback(mFaceDetectionCallback);
        }

        @Override
        public void handleSceneChange(CapturerContext context, int arg1, Object arg2) {

            super.handleSceneChange(context, arg1, arg2);
            // arg2 must be a Boolean holding the macro flag. A null would fail the unboxing.
            changeRecognizedScene(arg1, (Boolean)arg2);
        }

        @Override
        public void handleChangeOrientation(CapturerContext context, int arg1, Object arg2) {

            super.handleChangeOrientation(context, arg1, arg2);

            // Orientation is not applied while a smooth zoom is running. The device call passes
            // whether the preview is live.
            if (!mZoomContinued) {
                mCameraDevice.setOrientation(mCurrentOrientation,
                        mCameraDevice.isPreviewing());
            }
        }

        @Override
        public void handleLowBattery(CapturerContext context, int arg1, Object arg2) {
            super.handleLowBattery(context, arg1, arg2);
            doResetKeyState();
        }
    }

    /**
     * Inactive state.
     */
    private class Inactive extends Capturer.CapturerState {
    }

    /**
     * This is Idle state before handling "Capture" events.
     */
    private class Idle extends CameraCapturerState {

        /**
         * Entering Idle re-enables the back key and shows idle view 1, as a side effect of
         * construction.
         */
        public Idle() {
            ((CameraActivity)mContext).enableBackKey();

            mCameraWindow.showIdleView(1);
        }

        @Override
        public void handleSetupController(Capturer.CapturerContext context, int arg1,
                                          Object arg2) {

            super.handleSetupController(context, arg1, arg2);

            // Normal preview mode and the zoom listener are set before sizes, so zoom progress
            // from the resize reaches mAutoZoomCallback.
            mCameraDevice.setPreviewMode(false);
            mCameraDevice.setZoomChangeListener(mAutoZoomCallback);

            // On a warm start the window is ready and all settings are re-applied now. On a first
            // start the resolution is written back to itself, and the full restore waits for
            // handleSurfaceChanged.
            if (mCameraWindow.prepared()) {
                mConfigManager.updateLocationServiceAvailable();
                mConfigManager.setAllCameraSettings();
                mCameraWindow.showSurfaceView();
            } else {
                mConfigManager.set(CameraSettings.RESOLUTION,
                        mConfigManager.get(CameraSettings.RESOLUTION));
            }
            // The initial setup hands orientation to the sensor and pushes the activity's current
            // orientation to the device.
            setupCameraPreview(true);
        }

        @Override
        public void handleSurfaceChanged(Capturer.CapturerContext context, int arg1,
                                         Object arg2) {
            // Idle moves to ViewFinder only once a surface exists. The preview is attached to the
            // new holder, then started.
            super.handleSurfaceChanged(context, arg1, arg2);
            try {
                mCameraDevice.setPreviewDisplay((SurfaceHolder)arg2);
            } catch (IOException e) {
                CameraLogger.e(getClass().getName(),
                        "setPreviewDisplay failed and no error callback.");
            }
            startPreview(mIsFaceDetection, mIsSceneRecognition);
            // First-start path: prepare the window, check location availability, restore all
            // settings and fade in. A warm start already did these in handleSetupController.
            if (!mCameraWindow.prepared()) {
                mCameraWindow.prepare();

                mConfigManager.updateLocationServiceAvailable();

                // First startup. (Restore settings.)
                mConfigManager.setAllCameraSettings();
                mCameraWindow.startFadeinAnimation();
            }
            // The geotag event is sent after the state change, because only ViewFinder handles
            // EV_KEY_RESUME_GEOTAG_DIALOG.
            context.setState(new ViewFinder());
            CameraActivity act = (CameraActivity)mContext;
            // Back from location source settings.
            if (act.getBackFromLocationSourceSettings()) {
                // When returning from location source settings, EV_KEY_RESUME_GEOTAG_DIALOG is sent
                // once the state is ViewFinder.
                mCapturer.sendEvent(Capturer.EV_KEY_RESUME_GEOTAG_DIALOG, 0, null);
            }
        }

        /**
         * Before the window is prepared, only the surface is resized. The device orientation is
         * not touched in Idle.
         */
        @Override
        public void handleChangeOrientation(Capturer.CapturerContext context, int arg1,
                                            Object arg2) {
            // If window has not been prepared yet, only resize the surface.
            if (!mCameraWindow.prepared()) {
                // Resize surface.
                mCameraWindow.changeSurfaceSize(mPreviewWidth, mPreviewHeight);
            }
        }

        @Override
        public void handleExternalMemoryError(Capturer.CapturerContext context, int arg1,
                                              Object arg2) {
            // not support
        }

        @Override
        public void handleSceneChange(CapturerContext context, int arg1, Object arg2) {
        }

        @Override
        public void handleZoomProgress(Capturer.CapturerContext context, int arg1, Object arg2) {
        }
    }

    /**
     * This is state that is display when external memory error.
     */
    private class Warning extends ViewFinder {

        /**
         * Java runs the ViewFinder constructor first, so the ViewFinder setup has already happened
         * when this body starts.
         */
        public Warning(int error) {

            ((CameraActivity)mContext).enableBackKey();

            // Restart preview if it is not running.
            if (!mCameraDevice.isPreviewing()) {
                // A stopped preview is rebuilt here with settings, sizes and detection flags, so
                // the user keeps a live view while storage is unavailable.
                mConfigManager.setAllCameraSettings();
                setupCameraPreview(false);
                try {
                    mCameraDevice.setPreviewDisplay(null);
                } catch (IOException e) {
                    CameraLogger.e(getClass().getName(),
                            "setPreviewDisplay failed and no error callback.");
                }
                startPreview(mIsFaceDetection, mIsSceneRecognition);
            }

            // Any half-done key press is cleared, so the next press starts from a clean key state.
            doResetKeyState();

            switch (error) {
                default:
                	break;
            }
        }

        @Override
        public void handleKeyCapture(Capturer.CapturerContext context, int arg1,
                                     Object arg2) {

            super.handleKeyCapture(context, arg1, arg2);
        }

        @Override
        public void handleGetRawData(Capturer.CapturerContext context, int arg1, Object arg2) {

            // A picture already in flight when entering Warning is not stored.
            super.handleGetRawData(context, arg1, arg2);
            mImageManager.stopStoringPicture();
        }

        @Override
        public void handleExternalMemoryError(Capturer.CapturerContext context, int arg1,
                                              Object arg2) {
            // Nothing to do.
        }

        /**
         * Storage is back, so normal ViewFinder behaviour resumes.
         */
        @Override
        public void handleExternalMemoryInsert(Capturer.CapturerContext context, int arg1,
                                               Object arg2) {

            super.handleExternalMemoryInsert(context, arg1, arg2);
            context.setState(new ViewFinder());
        }

        /**
         * Warning overrides self timer, memory errors, face detection and autofocus with no-ops,
         * so the only capture path left is the capture key.
         */
        @Override
        public void handleSelfTimerStart(Capturer.CapturerContext context, int arg1,
                                         Object arg2) {
            // Nothing to do.
        }

        @Override
        public void handleChangeOrientation(Capturer.CapturerContext context, int arg1,
                                            Object arg2) {

            // Set orientation to CameraDevice.
            if (!mZoomContinued) {
                mCameraDevice.setOrientation(mCurrentOrientation,
                        mCameraDevice.isPreviewing());
            }
        }

        @Override
        public void handleFaceDetect(Capturer.CapturerContext context, int arg1, Object arg2) {

            // Do nothing.
        }

        @Override
        public void handleKeyAutoFocus(Capturer.CapturerContext context, int arg1,
                                       Object arg2) {

            // Do nothing.
        }
    }

    /**
     * Paused state.
     */
    private class Pause extends CameraCapturerState {
        /**
         * Menus, settings and windows stay usable while paused. The preview stays out of the way
         * until resume.
         */
        private Pause() {
        }

        @Override
        public boolean isMenuAvailable() {

            return true;
        }

        @Override
        public boolean canOpenWindow() {

            return true;
        }

        @Override
        public boolean isSettingsAvailable() {

            return true;
        }

        @Override
        public void handleFaceDetect(Capturer.CapturerContext context, int arg1, Object arg2) {

            // Do nothing.
        }

        @Override
        public void handleSurfaceChanged(Capturer.CapturerContext context, int arg1,
                                         Object arg2) {

            // A surface that arrives while paused is attached and the preview started without
            // leaving Pause.
            super.handleSurfaceChanged(context, arg1, arg2);
            try {
                mCameraDevice.setPreviewDisplay((SurfaceHolder)arg2);
            } catch (IOException e) {
                CameraLogger.e(getClass().getName(),
                        "setPreviewDisplay failed and no error callback.");
            }
            startPreview(mIsFaceDetection, mIsSceneRecognition);
        }

        @Override
        public void handlePauseController(Capturer.CapturerContext context, int arg1,
                                          Object arg2) {
            super.handlePauseController(context, arg1, arg2);
        }

        @Override
        public void handleResumeController(Capturer.CapturerContext context, int arg1,
                                           Object arg2) {

            super.handleResumeController(context, arg1, arg2);

            CameraActivity act = (CameraActivity)mContext; 
            // After a return from location source settings the state stays in Pause here.
            if (!act.getBackFromLocationSourceSettings()) {
                // A live preview resumes the suspended device. Otherwise the surface is shown
                // again, and ViewFinder.handleSurfaceChanged starts the preview once the surface
                // is back.
                if (mCameraDevice.isPreviewing()) {
                    mCameraDevice.resume(mIsFaceDetection, mIsSceneRecognition);
                    context.setState(new ViewFinder());
                } else {
                    context.setState(new ViewFinder());
                    mCameraWindow.showSurfaceView();
                }
            }
        }

        @Override
        public void handleZoomProgress(Capturer.CapturerContext context, int arg1, Object arg2) {
            super.handleZoomProgress(context, arg1, arg2);
            // Zoom progress while paused also clears key state, so a zoom key held across the
            // pause is dropped.
            doResetKeyState();
        }

        @Override
        public void handleExternalMemoryError(Capturer.CapturerContext context, int arg1,
                                              Object arg2) {
        }
    }

    /**
     * This is Error state that shows an error dialog and exits.
     */
    private class Error extends Capturer.CapturerState {

        /**
         * Code 100 selects the device-not-available message and any other code the fatal message.
         * Both dialogs exit the app, and Error handles no further events itself.
         */
        public Error(int code) {
            ((CameraActivity)mContext).enableBackKey();
            if (code == 100) {
                ((CameraActivity)mContext).getMessagePopup()
                        .showErrorExit(R.string.cam_strings_error_device_not_available_txt,
                        R.string.cam_strings_error_dialog_title_txt, true);
            } else {
                ((CameraActivity)mContext).getMessagePopup()
                        .showErrorExit(R.string.cam_strings_error_fatal_txt,
                        R.string.cam_strings_error_dialog_title_txt, true);
            }
            doResetKeyState();
        }
    }

    /**
     * This is ViewFinder state that is normal state and foundation of all other states.
     */
    private class ViewFinder extends CameraCapturerState {

        /**
         * Each entry into ViewFinder, including Warning and the re-entry from a failed AF, clears
         * the capturer, controls the photo light, re-arms face detection if enabled, recentres
         * touch focus and shows default view 1.
         */
        public ViewFinder() {
            MeasurePerformance2.measureTime(PerformanceIds.VIEWFINDER_CONSTRUCTOR, true);
            
            mCapturer.clear();

            controlPhotoLight();

            if (mIsFaceDetection) {
                mCameraDevice.setFaceDetectionCallback(mFaceDetectionCallback);
            }
            
            if (mFocusMode != null && mFocusMode.equals("TOUCH_FOCUS")) {
                // Touch focus goes back to position (50, 50) and AF mode 1, so a focus point from
                // an earlier shot does not carry over.
                mCameraDevice.setFocusPosition(50, 50);
                mCameraWindow.setAfMode(1, mPreviewWidth, mPreviewHeight,
                        null);
            }
            
            setupDefaultView(1);
            MeasurePerformance2.measureTime(PerformanceIds.VIEWFINDER_CONSTRUCTOR, false);            
            // This marks the end of STARTUP_TIME. Only the first ViewFinder entry after start-up
            // gives a meaningful reading for it.
            MeasurePerformance2.measureTime(PerformanceIds.STARTUP_TIME, false);
        }

        @Override
        public boolean isMenuAvailable() {

            // Menus are blocked while a smooth zoom is running.
            return !mZoomContinued ? true : false;
        }

        @Override
        public boolean canChangeMode() {

            return true;
        }

        @Override
        public boolean canOpenWindow() {

            return true;
        }

        @Override
        public void handleSurfaceChanged(Capturer.CapturerContext context, int arg1,
                                         Object arg2) {

            super.handleSurfaceChanged(context, arg1, arg2);
            try {
                mCameraDevice.setPreviewDisplay((SurfaceHolder)arg2);
            } catch (IOException e) {
                CameraLogger.e(getClass().getName(),
                        "setPreviewDisplay failed and no error callback.");
            }
            startPreview(mIsFaceDetection, mIsSceneRecognition);
        }

        @Override
        public void handlePauseController(Capturer.CapturerContext context, int arg1,
                                          Object arg2) {

            super.handlePauseController(context, arg1, arg2);
            
            // arg2 must be a Boolean. true stops the preview and hides the surface, and false only
            // suspends the device so that a later resume can continue it.
            boolean needSuspend = (Boolean)arg2;
            if (needSuspend) {
                stopPreview(mIsFaceDetection, mIsSceneRecognition);
                mCameraWindow.hideSurfaceView();
            } else {
                mCameraDevice.suspend(mIsFaceDetection, mIsSceneRecognition);
            }

            doStopZoom();

            // Reset state of key. ex. key auto press, zoom constant press.
            if (mZoomContinued == false) {
                doResetKeyState();
            }

            mCameraWindow.setTouchAreaListener(null);

            mCameraWindow.hideDefaultView(1);

            context.setState(new Pause());
        }

        @Override
        public void handleResumeGeoTagDialog(Capturer.CapturerContext context, int arg1,
                                             Object arg2) {
            mCameraWindow.openGeotagSettingsDialog();
        }

        @Override
        public void handleKeyAutoFocus(Capturer.CapturerContext context, int arg1,
                                       Object arg2) {

            super.handleKeyAutoFocus(context, arg1, arg2);

            // A rect, sent by touch focus, moves the focus point to its centre and sets the AF
            // area before focusing.
            if (arg2 != null) {
                Rect rect = (Rect)arg2;
                doSetFocusPosition(rect.centerX(), rect.centerY());
                doSetAfMode(rect);
            }

            // Autofocus.
            if (!mIsSelfTimer) {
                try {
                    // AF needs a running preview. Without one, the IOException path resets the key
                    // state and the state returns to ViewFinder.
                    if (mCameraDevice.isPreviewing()) {
                        mCameraWindow.showAutoFocusView();
                        // The state changes before doAutoFocus, so the EV_AF_DONE from the
                        // callback is handled by AfSearch.
                        context.setState(new AfSearch());
                        doAutoFocus();
                    } else {
                        throw new IOException("Preview has not started.");
                    }
                } catch (IOException e) {
                    context.setState(this);
                    doResetKeyState();
                    CameraLogger.e(getClass().getName(), "AF failed.", e);
                }
            }
        }

        @Override
        public void handleFocusPositionChanged(Capturer.CapturerContext context, int arg1,
                                               Object arg2) {

            super.handleFocusPositionChanged(context, arg1, arg2);

            // Only moves the focus area, from a tap without touch capture. It starts no AF.
            if (arg2 != null) {
                Rect rect = (Rect)arg2;
                doSetFocusPosition(rect.centerX(), rect.centerY());
                doSetAfMode(rect);
            }
        }

        @Override
        public void handleFaceDetectError(Capturer.CapturerContext context, int arg1,
                                          Object arg2) {

            super.handleFaceDetectError(context, arg1, arg2);
            // Restart face detection.
            mCameraDevice.stopFaceDetect();
            mCameraDevice.startFaceDetect();
        }

        @Override
        public void handleFaceDetect(Capturer.CapturerContext context, int arg1, Object arg2) {

            if (arg2 instanceof FaceDetectionResult) {
                FaceDetectionResult results = (FaceDetectionResult)arg2;
                // The face display is updated on every result. Only a successful result (arg1 0)
                // with at least one face can start the smile path.
                doUpdateFaceDetectionResult(arg1, results, false);

                if (arg1 == 0 && results.faceNum > 0) {

                    // Prepare preceding auto focus when face detection mode.
                    if (doCheckResults(results)
                            && mFocusMode.equals("FACE_DETECTION")) {

                        if (mIsSmileDetection) {
                            // Smile shutter: with no zoom and a live preview, the state changes
                            // first. The autofocus(null) event is then handled by
                            // AfSearchBeforeSmile, which focuses with face locks.
                            if (!mZoomContinued && mCameraDevice.isPreviewing()) {
                                // Autofocus for considering size change of
                                // face.
                                context.setState(new AfSearchBeforeSmile());
                                autofocus(null);
                            } else if (!mZoomContinued && !mCameraDevice.isPreviewing()) {
                                
                            }
                        }
                    }
                }
            }
            // super re-registers the face callback, which unregistered itself after delivering
            // this result.
            super.handleFaceDetect(context, arg1, arg2);
        }

        @Override
        public void handleFocusedFaceChange(Capturer.CapturerContext context, int arg1,
                                            Object arg2) {

            super.handleFocusedFaceChange(context, arg1, arg2);

            // change focused face.
            if (arg2 != null) {
                doChangeFocusedFace((int[])arg2);
            }
        }

        @Override
        public void handleKeyZoomIn(Capturer.CapturerContext context, int arg1, Object arg2) {

            super.handleKeyZoomIn(context, arg1, arg2);

            doZoomIn();
        }

        @Override
        public void handleKeyZoomOut(Capturer.CapturerContext context, int arg1, Object arg2) {

            super.handleKeyZoomOut(context, arg1, arg2);

            doZoomOut();
        }

        @Override
        public void handleKeyZoom(Capturer.CapturerContext context, int arg1, Object arg2) {

            super.handleKeyZoom(context, arg1, arg2);

            doStopZoom();
        }

        @Override
        public void handleSelfTimerStart(Capturer.CapturerContext context, int arg1,
                                         Object arg2) {

            super.handleSelfTimerStart(context, arg1, arg2);
            // The AF view is shown when the countdown starts, ahead of the AF that runs when the
            // timer expires.
            mCameraWindow.showAutoFocusView();

            // Start self timer.
            doSelfTimerStart();
            // SelfTimerWait receives the tick and timeout events the timer posts through
            // mSelfTimerHandler.
            context.setState(new SelfTimerWait());
        }

        @Override
        public void handleLowBattery(CapturerContext context, int arg1, Object arg2) {

            super.handleLowBattery(context, arg1, arg2);
            doStopZoom();
        }

        @Override
        public void handleChangeOrientation(CapturerContext context, int arg1, Object arg2) {

            // Orientation changes during a smooth zoom are skipped. Otherwise the surface is
            // hidden and the preview stopped while the device orientation changes.
            if (!mZoomContinued) {
                mCameraWindow.hideSurfaceView();
                // Stop preview.
                stopPreview(mIsFaceDetection, mIsSceneRecognition);

                // Set orientation to CameraDevice.
                setOrientation(mCurrentOrientation);

                // Reset focus position of Touch AF
                if (mFocusMode != null && mFocusMode.equals("TOUCH_FOCUS")) {
                    mCameraDevice.setFocusPosition(50, 50);
                    mCameraWindow.setAfMode(1,
                            mPreviewWidth, mPreviewHeight, null);
                }

                doStopZoom();
                // The surface is shown again, but this method itself does not start the preview.
                mCameraWindow.showSurfaceView();
            }
        }
        
        @Override
        public void handleAborting(CapturerContext context, int arg1, Object arg2) {
            // Zoom is stopped first, so no smooth zoom outlives the abort or the surface.
            doStopZoom();
            super.handleAborting(context, arg1, arg2);
        }
        
        @Override
        public void handleSurfaceDestroyed(CapturerContext context, int arg1, Object arg2) {
            doStopZoom();
            super.handleSurfaceDestroyed(context, arg1, arg2);
        }

    }

    /**
     * This is SelfTimerWait state of Camera State Machine.
     */
    private class SelfTimerWait extends CameraCapturerState {

        private SelfTimerWait() {
        }

        @Override
        public void handleSelfTimerCountDown(Capturer.CapturerContext context, int arg1,
                                             Object arg2) {

            super.handleSelfTimerCountDown(context, arg1, arg2);

            // The timer counted a shortened time (see doSelfTimerStart). Adding the same offsets
            // back gives the time left on the full countdown. Example: INFINITY, tick arg1 4800
            // gives 5000.
            int remainTime;
            if (mFocusMode.equals("INFINITY")) {
                remainTime = arg1 + 200;
            } else {
                remainTime = arg1 + 200
                        + CameraConfig.AF_DELAY_AVERAGE_TIME;
            }

            int timerLevel = 0;
            // Finds the first level whose bound is at least remainTime. Times beyond the last
            // bound are clamped to the last level.
            for (timerLevel = 0; timerLevel < CameraConfig.SELF_TIMER_LEVELS.length;
                        timerLevel++) {
                if (remainTime <= CameraConfig.SELF_TIMER_LEVELS[timerLevel]) {
                    break;
                }
            }

            if (timerLevel >= CameraConfig.SELF_TIMER_LEVELS.length) {
                timerLevel = CameraConfig.SELF_TIMER_LEVELS.length - 1;
            }

            // The lowest level blinks on every tick. A higher level blinks only when the time past
            // the previous level's bound is a multiple of that level's interval.
            if (timerLevel == 0) {
                ((CameraActivity)mContext).getShutterToneGenerator().blink();
            } else if ((remainTime
                    - CameraConfig.SELF_TIMER_LEVELS[timerLevel - 1])
                            % CameraConfig.SELF_TIMER_INTERVALS[timerLevel] == 0) {
                ((CameraActivity)mContext).getShutterToneGenerator().blink();
            }

        }

        @Override
        public void handleSelfTimerTimeOut(Capturer.CapturerContext context, int arg1,
                                           Object arg2) {

            // The flash LED goes back to its configured mode, and the capture is posted as message
            // 3 after 200 ms so the LED is on before AF starts.
            super.handleSelfTimerTimeOut(context, arg1, arg2);
            // Reset flash led to previous state.
            mCameraDevice.setFlashMode(mConfigManager.get(CameraSettings.FLASH));

            // wait 200ms till led is turn on.
            mSelfTimerHandler.sendEmptyMessageDelayed(3, 200L);
        }

        @Override
        public void handleSelfTimerCapture(Capturer.CapturerContext context, int arg1,
                                           Object arg2) {

            super.handleSelfTimerCapture(context, arg1, arg2);

            try {
                if (mCameraDevice.isPreviewing()) {
                    // The timer has already finished, so it is only dropped, not cancelled.
                    mSelfTimer = null;
                    context.setState(new AfSearch());
                    doAutoFocus();
                    // EV_KEY_CAPTURE is addressed to AfDone, so the capture only runs once AF has
                    // finished and the state has reached AfDone.
                    mCapturer.sendEvent(Capturer.EV_KEY_CAPTURE, 0, null, AfDone.class);
                } else {
                    throw new IOException("Preview has not started.");
                }
            } catch (IOException e) {
                // A stopped preview cancels the timer through an event, rather than calling
                // doSelfTimerCancel directly.
                cancelSelftimer();
                doResetKeyState();

                CameraLogger.e(getClass().getName(),
                        "AF failed.", e);
            }
        }

        @Override
        public void handleKeyBack(Capturer.CapturerContext context, int arg1, Object arg2) {

            super.handleKeyBack(context, arg1, arg2);
            // Back cancels the countdown, its tone and blink, and restores flash before returning
            // to ViewFinder.
            doSelfTimerCancel();
            context.setState(new ViewFinder());
        }

        @Override
        public void handleKeyAutoFocus(Capturer.CapturerContext context, int arg1,
                                       Object arg2) {

            super.handleKeyAutoFocus(context, arg1, arg2);

            try {
                if (mCameraDevice.isPreviewing()) {
                    // A focus key during the countdown stops the timer and focuses now. The
                    // countdown does not resume afterwards.
                    doSelfTimerCancel();
                    context.setState(new AfSearch());
                    doAutoFocus();
                } else {
                    throw new IOException("Preview has not started.");
                }
            } catch (IOException e) {
                cancelSelftimer();
                doResetKeyState();

                CameraLogger.e(getClass().getName(),
                        "AF failed.", e);
            }
        }

        @Override
        public void handleKeyCapture(Capturer.CapturerContext context, int arg1, Object arg2) {

            super.handleKeyCapture(context, arg1, arg2);
            // autofocus(null) queues EV_KEY_AUTOFOCUS. Handled here, it cancels the timer and
            // starts AF, so an early capture key shoots once focusing ends.
            autofocus(null);
            mCapturer.sendEvent(Capturer.EV_KEY_CAPTURE, 0, null, AfDone.class);
        }

        @Override
        public void handleFaceDetect(Capturer.CapturerContext context, int arg1, Object arg2) {

            if (arg2 instanceof FaceDetectionResult) {
                doUpdateFaceDetectionResult(arg1, (FaceDetectionResult)arg2, false);
            }
            super.handleFaceDetect(context, arg1, arg2);
        }

        @Override
        public void handleLowBattery(CapturerContext context, int arg1, Object arg2) {
            super.handleLowBattery(context, arg1, arg2);
        }
    }

    /**
     * This is AfSearch state of Camera State Machine.
     */
    private class AfSearch extends CameraCapturerState {

        // Indicates shutter key was fully pressed
        private boolean mIsFullPressed = false;
        /**
         * mCanceled is set by an AF_STOP. The next EV_AF_DONE then returns the state to
         * ViewFinder, or to Warning if storage reported an error.
         */
        protected boolean mCanceled = false;
        protected int mMemoryError;

        public AfSearch() {
            super();
        }

        @Override
        public void handleKeyAutoFocusCancel(Capturer.CapturerContext context, int arg1,
                                             Object arg2) {

            super.handleKeyAutoFocusCancel(context, arg1, arg2);
            // After a full press the AF keeps running so the queued capture can fire. Releasing
            // the focus key then no longer stops it.
            if (!mIsFullPressed) {
                doStopAf();
            }
        }

        @Override
        public void handleAutoFocusDone(Capturer.CapturerContext context, int arg1,
                                        Object arg2) {

            super.handleAutoFocusDone(context, arg1, arg2);

            // An earlier AF_STOP wins over whatever result arrives now, so a stopped search never
            // goes on to AfDone.
            if (mCanceled) {
                backToViewFinder(context);
            } else if (arg1 == AF_SUCCESS) {
                doAfSuccessed((AutoFocusResult)arg2, false);
                context.setState(new AfDone());
            } else if (arg1 == AF_FAILED) {
                doAfFailed();
                context.setState(new AfDone());
            } else if (arg1 == AF_STOP) {
                // AF_STOP only marks the search as cancelled. The state stays AfSearch until
                // another EV_AF_DONE arrives.
                mCanceled = true;
            }
        }

        protected void backToViewFinder(CapturerContext context) {

            // 0 means no pending storage error. Otherwise Warning gets the code saved by
            // handleExternalMemoryError.
            if (mImageManager.getLastExternalMemoryError() == 0) {

                context.setState(new ViewFinder());
            } else {
                context.setState(new Warning(mMemoryError));
            }
            // Release orientation lock which is done at startAutoFocus.
            ((CameraActivity)mContext).setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            // Cleared so that a reused instance starts uncancelled.
            mCanceled = false;
        }

        @Override
        public void handleKeyCapture(Capturer.CapturerContext context, int arg1, Object arg2) {

            super.handleKeyCapture(context, arg1, arg2);

            // Indicate shutter button was fully pressed
            mIsFullPressed = true;
            mCapturer.sendEvent(Capturer.EV_KEY_CAPTURE, 0, null, AfDone.class);
            // Do capturing after AF will be completed.
        }

        @Override
        public void handleKeyCaptureTouch(Capturer.CapturerContext context, int arg1,
                                          Object arg2) {

            super.handleKeyCaptureTouch(context, arg1, arg2);

            // Start capture
            mCameraWindow.setTouchAreaListener(null);
            // A touch release during the search captures right away through capture(), which
            // targets no state. It is not held for AfDone like the key capture.
            capture();
        }

        @Override
        public void handleExternalMemoryError(Capturer.CapturerContext context, int arg1,
                                              Object arg2) {

            // The code is saved for backToViewFinder, which picks Warning over ViewFinder when the
            // stopped AF ends.
            mMemoryError = arg1;

            // Without a full press the AF is stopped, and the state leaves through the AF_STOP
            // path. With a full press it jumps straight to Warning.
            if (!mIsFullPressed) {
                // Canceling currently running AF
                doStopAf();
            } else {
                context.setState(new Warning(mMemoryError));
            }
        }

        @Override
        public void handleLowBattery(CapturerContext context, int arg1, Object arg2) {

            super.handleLowBattery(context, arg1, arg2);

            if (!mIsFullPressed) {
                // Canceling currently running AF
                doStopAf();
            } else {
                context.setState(new ViewFinder());
            }
        }

        @Override
        public void handleAborting(CapturerContext context, int arg1, Object arg2) {

            // The hardware AF is stopped before the common abort or surface teardown runs.
            mCameraDevice.stopAutoFocus();
            super.handleAborting(context, arg1, arg2);
        }

        @Override
        public void handleSurfaceDestroyed(CapturerContext context, int arg1, Object arg2) {

            mCameraDevice.stopAutoFocus();
            super.handleSurfaceDestroyed(context, arg1, arg2);
        }

        /**
         * Zoom, orientation and face events are ignored while focusing, so the device and face
         * callback stay as startAutoFocus set them.
         */
        @Override
        public void handleZoomProgress(CapturerContext context, int arg1, Object arg2) {
            // nothing
        }

        @Override
        public void handleChangeOrientation(CapturerContext context, int arg1, Object arg2) {
            // nothing
        }

        @Override
        public void handleFaceDetect(CapturerContext context, int arg1, Object arg2) {
            // nothing
        }
    }

    /**
     * This is AfDone state of Camera State Machine.
     */
    private class AfDone extends CameraCapturerState {

        private AfDone() {
        }

        @Override
        public void handleAutoFocusDone(Capturer.CapturerContext context, int arg1,
                                        Object arg2) {

            super.handleAutoFocusDone(context, arg1, arg2);

            // In AfDone, only a stop sends the state back to ViewFinder, and the orientation hold
            // from startAutoFocus is released there.
            if (arg1 == AF_STOP) {
                context.setState(new ViewFinder());
                ((CameraActivity)mContext).setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        @Override
        public void handleKeyAutoFocusCancel(Capturer.CapturerContext context, int arg1,
                                             Object arg2) {

            super.handleKeyAutoFocusCancel(context, arg1, arg2);

            // Releasing the focus key after focus has locked stops AF. The resulting AF_STOP is
            // what takes the state back to ViewFinder.
            doStopAf();
        }

        @Override
        public void handleKeyCapture(Capturer.CapturerContext context, int arg1, Object arg2) {

            super.handleKeyCapture(context, arg1, arg2);
            mCameraWindow.setTouchAreaListener(null);

            // Do capturing.
            context.setState(new Capture());

            doCapture();

            // Temporary setting of self timer is turned off.
            mConfigManager.set(CameraSettings.SELF_TIMER, "SELFTIMER_OFF");
        }

        @Override
        public void handleKeyCaptureTouch(Capturer.CapturerContext context, int arg1,
                                          Object arg2) {

            super.handleKeyCaptureTouch(context, arg1, arg2);

            // Start capture
            mCameraWindow.setTouchAreaListener(null);
            capture();
        }

        @Override
        public void handleExternalMemoryError(Capturer.CapturerContext context, int arg1,
                                              Object arg2) {
            // Stop AF on memory error.
            doStopAf();
        }

        @Override
        public void handleLowBattery(CapturerContext context, int arg1, Object arg2) {
            super.handleLowBattery(context, arg1, arg2);
            doStopAf();
        }
    }

    /**
     * This is AfSearch state of doing auto focus before getting smile data.
     */
    private class AfSearchBeforeSmile extends AfSearch {
        private AfSearchBeforeSmile() {
            super();
        }

        @Override
        public void handleKeyAutoFocus(Capturer.CapturerContext context, int arg1,
                                       Object arg2) {

            // Reached from ViewFinder.handleFaceDetect through autofocus(null). Face AF locks only
            // focus, and its result comes to this class's handleAutoFocusDone.
            super.handleKeyAutoFocus(context, arg1, arg2);
            mCameraWindow.showAutoFocusView();

            try {
                doAutoFocusDetectedFace();
            } catch (IOException e) {

                // On failure, key state is reset but the state is not changed here.
                doResetKeyState();

                CameraLogger.e(getClass().getName(),
                        "AF failed.", e);
            }
        }

        @Override
        public void handleKeyAutoFocusCancel(Capturer.CapturerContext context, int arg1,
                                             Object arg2) {

            // Unlike AfSearch, a cancel always stops AF, because no full press can happen on the
            // smile path.
            doStopAf();
        }

        @Override
        public void handleAutoFocusDone(Capturer.CapturerContext context, int arg1,
                                        Object arg2) {

            if (mCanceled) {
                backToViewFinder(context);
            } else if (arg1 == AF_SUCCESS) {
                doAfSuccessed((AutoFocusResult)arg2, true);
                // Focus success and failure both go on to wait for a smile. Only the indicator
                // differs, with face styling on success.
                context.setState(new WaitingForSmile());
            } else if (arg1 == AF_FAILED) {
                doAfFailed();
                context.setState(new WaitingForSmile());
            } else if (arg1 == AF_STOP) {
                mCanceled = true;
            }
        }
    }

    /**
     * This is the state of waiting for smile.
     */
    private class WaitingForSmile extends AfDone {
        /**
         * The auto-off timer is held off while waiting for a smile. handleKeyAutoFocusCancel turns
         * it back on.
         */
        public WaitingForSmile() {
            super();
            ((CameraActivity)mContext).disableAutoOffTimer();

            // Resume face detection callback.
            mCameraDevice.setFaceDetectionCallback(mFaceDetectionCallback);
        }

        @Override
        public void handleFaceDetect(Capturer.CapturerContext context, int arg1, Object arg2) {
            // Only successful results are examined. super always runs afterwards and re-arms the
            // callback for the next result.
            if (arg1 == 0
                    && arg2 instanceof FaceDetectionResult) {

                FaceDetectionResult results = (FaceDetectionResult)arg2;

                // If no face detected, cancel face detection.
                if (results.faceNum == 0) {
                    // No face while waiting for a smile sends EV_FACE_DETECT_TIMER_START.
                    mCapturer.sendEvent(Capturer.EV_FACE_DETECT_TIMER_START, 0, null);
                } else if (doCheckResults(results)) {
                    // A usable face stops the pending timeout, so the wait only ends on its own
                    // after 3000 ms without such a face.
                    doUpdateFaceDetectionResult(arg1, results, false);

                    // Stop and clear face detection timer.
                    if (mFaceDetectTimer != null) {
                        mFaceDetectTimer.cancel();
                        mFaceDetectTimer = null;
                    }

                    doUpdateSmileScore(results);

                    // Check smile level is over threshold or not.
                    FaceData faceData = results.faceData[getIndexOfSelectedFace(results)];
                    if (doCheckSmileLevel(faceData)) {
                        capture();
                    }
                }
            }
            super.handleFaceDetect(context, arg1, arg2);
        }

        @Override
        public void handleFocusedFaceChange(Capturer.CapturerContext context, int arg1,
                                            Object arg2) {

            super.handleFocusedFaceChange(context, arg1, arg2);

            // Results are muted and AF stopped before the new face is chosen. The AF_STOP handled
            // in AfDone then returns to ViewFinder.
            mCameraDevice.setFaceDetectionCallback(null);
            doStopAf();

            // Change focused face.
            if (arg2 != null) {
                doChangeFocusedFace((int[])arg2);
            }
            doHideSmileGauge();
        }

        @Override
        public void handleFaceDetectTimerStart(Capturer.CapturerContext context, int arg1,
                                               Object arg2) {

            super.handleFaceDetectTimerStart(context, arg1, arg2);
            // Stop and clear facedetect timer.
            if (mFaceDetectTimer != null) {
                mFaceDetectTimer.cancel();
                mFaceDetectTimer = null;
            }

            // Start facedetection timer of smile search.
            mFaceDetectTimer = new SelfTimer(
                    3000L, 250L,
                    mFaceDetectTimerHandler,
                    "FaceDetect");
            mFaceDetectTimer.start();
        }

        @Override
        public void handleFaceDetectTimeout(Capturer.CapturerContext context, int arg1,
                                            Object arg2) {

            super.handleFaceDetectTimeout(context, arg1, arg2);

            // Stop and clear facedetection timer.
            if (mFaceDetectTimer != null) {
                mFaceDetectTimer.cancel();
                mFaceDetectTimer = null;
            }
            // Timeout sends EV_KEY_AUTOFOCUS_CANCEL, the same event as cancelAutoFocus.
            mCapturer.sendEvent(Capturer.EV_KEY_AUTOFOCUS_CANCEL, 0, null);
        }

        @Override
        public void handleKeyAutoFocusCancel(Capturer.CapturerContext context, int arg1,
                                             Object arg2) {

            super.handleKeyAutoFocusCancel(context, arg1, arg2);
            ((CameraActivity)mContext).enableAutoOffTimer();
        }

        @Override
        public void handleKeyAutoFocus(Capturer.CapturerContext context, int arg1,
                                       Object arg2) {

            super.handleKeyAutoFocus(context, arg1, arg2);
        }

        @Override
        public void handleLowBattery(CapturerContext context, int arg1, Object arg2) {
            // Low battery is ignored while waiting for smile.
        }
    }

    /**
     * This is Capture state of Camera State Machine.
     */
    private class Capture extends CameraCapturerState {

        /**
         * Capture waits for both the raw and the JPEG callback before moving on. Each flag is set
         * when its data arrives.
         */
        private boolean isGotCompressedData = false;
        private boolean isGotRawData = false;

        private Capture() {
        }

        @Override
        public void handleGetCompressedData(Capturer.CapturerContext context, int arg1,
                                            Object arg2) {

            isGotCompressedData = true;
            // Set orientation.
            setOrientation(mCurrentOrientation);

            if (checkGuardCondition(context)) {

                // The JPEG is stored only once both callbacks have arrived and the state has
                // changed to Store. A null payload skips the store.
                if (arg2 != null) {
                    // Save image.
                    doGetCompressedData((byte[])arg2);
                }

                MeasurePerformance2.measureTime(PerformanceIds.SHUTTER_TRANSITION, false);
            }
        }

        @Override
        public void handleGetRawData(Capturer.CapturerContext context, int arg1, Object arg2) {
            // The flag is set after the handler runs, so the guard sees raw data as present from
            // this call on.
            doGetRawData(arg2);
            isGotRawData = true;
            if (checkGuardCondition(context)) {
            }
        }

        private boolean checkGuardCondition(CapturerContext context) {

            // Both present: a store-done event addressed to Store is queued and the state changes
            // to Store. A JPEG with no raw data yet is reported as camera error -2, which leads to
            // Error.
            if (isGotCompressedData && isGotRawData) {
                context.sendEvent(Capturer.EV_EXTMEM_STORE_DONE, 0, null, Store.class);
                context.setState(new Store());
                return true;
            } else if (isGotCompressedData) {
                onError(-2, null);
            }
            return false;
        }

        @Override
        public void handleAborting(CapturerContext context, int arg1, Object arg2) {

            super.handleAborting(context, arg1, arg2);
        }

        @Override
        public void handleSurfaceDestroyed(CapturerContext context, int arg1, Object arg2) {

            super.handleSurfaceDestroyed(context,  arg1, arg2);
        }
    }

    /**
     * This is Store State.
     */
    private class Store extends CameraCapturerState {

        /**
         * Entering Store releases orientation, stops AF, restarts a plain preview without face or
         * scene detection, and holds off auto-off until onStoreComplete.
         */
        public Store() {
            super();
            ((CameraActivity)mContext).setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            doStopAf();
            startPreview(false, false);
            ((CameraActivity)mContext).disableAutoOffTimer();
        }

        @Override
        public void handleStoreDone(Capturer.CapturerContext context, int arg1, Object arg2) {

            MeasurePerformance2.measureTime(PerformanceIds.HANDLE_STORE_DONE_START, true);
            super.handleStoreDone(context, arg1, arg2);

            ((CameraActivity)mContext).enableBackKey();
            context.setState(new ViewFinder());
        }
    }
   
    /**
     * Relays face results to the state machine. In FACE_DETECTION mode it unregisters itself after
     * each relayed result, and the state's handleFaceDetect re-registers it.
     */
    protected final class FaceDetectionCallback implements CameraExtension.FaceDetectionCallback {

        public void onFaceDetection(FaceDetectionResult results) {

            MeasurePerformance2.measureTime(PerformanceIds.FACE_DETECTION_SEARCH, false);

            // Forward face detection results unless zooming.
            if (!mZoomContinued) {

                if (results != null && results.faceNum > 0) {
                    for (int i = 0; i < results.faceNum; i++) {
                    }
                }

                // Only FACE_DETECTION focus mode forwards results. In other modes the callback
                // stays registered but posts nothing.
                if (mFocusMode.equals("FACE_DETECTION")) {
                    mCapturer.sendEvent(Capturer.EV_FACE_DETECT, 0, results);

                    // Disable face detection callback.
                    mCameraDevice.setFaceDetectionCallback(null);
                }
                MeasurePerformance2.measureTime(PerformanceIds.FACE_DETECTION_SEARCH, true);
            }
        }
    }

    private static final class SceneRecognitionCallback
            implements CameraExtension.SceneRecognitionCallback {

        public void onSceneModeChanged(SceneRecognitionResult result) {

        }
    }

    private final class RawPictureCallback implements Camera.PictureCallback {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // Raw data is passed to Capture as an event, so it is handled in queue order with the
            // JPEG event.
            mCapturer.sendEvent(Capturer.EV_PICTURE_GET_RAW_DATA, 0, data);
        }
    }

    private final class JpegPictureCallback implements Camera.PictureCallback {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            MeasurePerformance2.measureResource("End take picture");
            MeasurePerformance2.measureTime(PerformanceIds.JPEG_DATA_CALLBACK_START, true);

            // The JPEG bytes go to Capture.handleGetCompressedData, which stores them once the raw
            // data has also arrived.
            mCapturer.sendEvent(Capturer.EV_PICTURE_GET_COMPRESSED_DATA, 0, data);
        }
    }

    private final class ShutterCallback implements Camera.ShutterCallback {

        @Override
        public void onShutter() {

            System.currentTimeMillis();

            ((CameraActivity)mContext).disableBackKey();
        }
    }

    /**
     * Handle AutoFocus completion event.
     */
    public final class AutoFocusCallback
            implements CameraExtension.AutoFocusCallback {

        // The callback that AutoFocus performed is handled.
        public void onAutoFocus(AutoFocusResult result) {

            // Ends the AUTOFOCUS timing started in startAutoFocus, for both instances of this
            // class.
            MeasurePerformance2.measureTime(PerformanceIds.AUTOFOCUS, false);

            // Both AF modes share this class. Success and failure both go to the state machine as
            // EV_AF_DONE, with the result attached for the indicator.
            if (result.focused) {
                mCapturer.sendEvent(Capturer.EV_AF_DONE, AF_SUCCESS, result);
            } else {
                mCapturer.sendEvent(Capturer.EV_AF_DONE, AF_FAILED, result);
            }
        }
    }
}

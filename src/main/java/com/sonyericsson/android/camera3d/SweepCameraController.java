/*
 * Runs sweep capture (3D panorama, 2D panorama, multi angle) as an event-driven state machine.
 * Public entry points, device callbacks and stitch-engine and store callbacks only post events to
 * mCapturer, and the current inner state decides what to do. A session starts in Inactive, moves
 * to Idle through setInitState, and reaches ViewFinder once the surface exists. From there it goes
 * AfSearch, AfDone, Capture, then Store or CaptureFailed, and back to ViewFinder, with Error,
 * Warning, Pause and HDMIConnected as side branches. doCapture fills mTakenStatus and doStoreData
 * consumes it once. mSweepDirection and mCapturingMode, set by the setters, shape preview size,
 * picture size and storage.
 */
package com.sonyericsson.android.camera3d;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.view.InflateException;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.view.CameraWindow;
import com.sonyericsson.android.camera3d.viewer.service.HdmiConnection;
import com.sonyericsson.cameraextension.CameraExtension;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SweepCameraController extends CameraController {
    private static final String TAG = "SweepCameraController";
    /**
     * Handed to the device by doAutoFocus; it turns each focus result into EV_AF_DONE with 0 for
     * focused or 1 for not focused.
     */
    private CameraExtension.AutoFocusCallback mAutoFocusCallback;
    private CaptureCallback mCaptureCallback;
    private ImageManager.StoreDataCallback mStoreCallback;
    /**
     * Metadata for the sweep in progress. doCapture creates it, and doStoreData takes it and sets
     * the field back to null, so a second store request for the same sweep stores nothing.
     */
    private TakenStatus mTakenStatus;
    private StitchEngineWrapper mStitchEngine;
    /**
     * Direction code 0 to 3 from setSweepDirection. Codes 2 and 3 swap picture width and height in
     * doCapture and select a 1280x720 preview in restartPreview.
     */
    private int mSweepDirection;
    /**
     * Holds the rotate flag that doCapture gave the engine, so doStoreData can pass the same
     * choice to storeSweepPictures.
     */
    private boolean mConvertNv12ToNv21;
    /**
     * Mode code from setCapturingMode: 0, 1 or 2, or -1 for an unrecognised name. It is the key
     * into sErrorMessageId and is passed to storeSweepPictures.
     */
    private int mCapturingMode;

    public static final int THUMBNAIL_THRESHOLD = 45;

    /**
     * Zoom messages keyed by capturing mode, read by doZoomIn and doZoomOut with mCapturingMode;
     * get returns null for a key not in the map.
     */
    private static final Map<Integer, Integer> sErrorMessageId = new HashMap<Integer, Integer>();

    static {
        // Keys are capturing modes: 0 = 3D panorama, 1 = 2D panorama, 2 = multi angle.
        sErrorMessageId.put(0,
                R.string.cam_strings_zoom_not_supported_txt);
        sErrorMessageId.put(1,
                R.string.cam_strings_zoom_not_supported_txt);
        sErrorMessageId.put(2,
                R.string.cam_strings_zoom_not_supported_txt);
    }

    /**
     * Relies on the super constructor to set mContext and mCameraDevice, because the stitch engine
     * is created from the device's camera. The capturer starts in Inactive, which overrides no
     * handler, until setInitState moves it to Idle.
     */
    public SweepCameraController(Context context, CameraWindow view, CameraDevice device) {
        super(context, view, device);
        HdmiConnection hdmiConnection = ((CameraActivity) mContext).getHdmiConnection();
        if (hdmiConnection != null) {
            // Only registers when the activity has an HDMI connection; the listener methods below
            // then post HDMI events.
            hdmiConnection.setHdmiConnectionListener(this);
        }
        mCapturer = new SweepCaptureContext((Activity) mContext, new Inactive());
        mAutoFocusCallback = new AutoFocusCallback();
        mCaptureCallback = new CaptureCallback();
        mStoreCallback = new StoreCallback();
        mTakenStatus = null;
        mStitchEngine = new StitchEngineWrapper(mContext, mCameraDevice.getCamera());
    }

    /**
     * Undoes the constructor's registrations after the base release: the engine is released, the
     * store callback is unregistered and the HDMI listener is cleared.
     */
    @Override
    public void release() {
        super.release();
        mStitchEngine.release();
        // Removal must come before the field is nulled; otherwise null would be passed and the old
        // callback would stay registered.
        mImageManager.removeStoreDataCallback(mStoreCallback);
        mStoreCallback = null;
        HdmiConnection hdmiConnection = ((CameraActivity) mContext).getHdmiConnection();
        if (hdmiConnection != null) {
            hdmiConnection.setHdmiConnectionListener(null);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        // A null holder is ignored; the Idle and ViewFinder handlers cast this payload to
        // SurfaceHolder for setPreviewDisplay.
        if (holder != null) {
            mCapturer.sendEvent(Capturer.EV_SURFACE_CHANGED, 0, holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder, boolean emergency) {
        // The emergency path uses sendEmergencyEvent with event 16 and a fresh Object as payload.
        // The normal path posts EV_SURFACE_DESTORY, which SweepCapturerState handles by calling
        // finish.
        if (emergency) {
            mCapturer.sendEmergencyEvent(16, 0, new Object());
        } else {
            mCapturer.sendEvent(Capturer.EV_SURFACE_DESTORY, 0, null);
        }
    }

    @Override
    public void doAutoFocus() throws IOException {
        // AF_ALLLOCK supplies the three lock flags by position: index 0 is area focus metering, 1
        // is AE and 2 is AWB.
        boolean areaFocusMetering = AF_ALLLOCK[0];
        boolean isAE = AF_ALLLOCK[1];
        boolean isAWB = AF_ALLLOCK[2];
        startAutoFocus(areaFocusMetering, isAE, isAWB, mAutoFocusCallback);
    }

    @Override
    protected void startAutoFocus(boolean areaFocusMetering, boolean isAE, boolean isAWB,
            CameraExtension.AutoFocusCallback autoFocusCallback) throws IOException {
        // Any exception from the device is rethrown as a bare IOException.
        // ViewFinder.handleKeyAutoFocus catches it, stays in ViewFinder and resets the keys.
        try {
            mCameraDevice.startAutoFocus(autoFocusCallback, areaFocusMetering, isAE, isAWB);
        } catch (Exception e) {
            throw new IOException();
        }
    }

    @Override
    public void doStopAf() {
        mCameraDevice.stopAutoFocus();
        // Posts AF_DONE with code 2 (canceled). AfDone returns to ViewFinder on it, while AfSearch
        // only marks itself canceled and leaves on the next AF_DONE.
        mCapturer.sendEvent(Capturer.EV_AF_DONE, 2, null);
    }

    private void doAfSuccessed(CameraExtension.AutoFocusResult result) {
        CameraActivity act = (CameraActivity) mContext;
        act.getShutterToneGenerator().play(ShutterToneGenerator.SOUND_AF_SUCCESS);
        // Indicator colour code 2 carries the focus result; doAfFailed uses code 3 and passes no
        // result.
        mCameraWindow.setAfIndicatorColor(2, result, false);
    }

    private void doAfFailed() {
        mCameraWindow.setAfIndicatorColor(3, null, false);
    }

    private void doCapture() {
        // disable auto off timer
        ((CameraActivity) mContext).disableAutoOffTimer();

        int pictureWidth = mPictureRect.width();
        int pictureHeight = mPictureRect.height();
        // A vertical sweep (direction 2 or 3) swaps the stored size. For example, a 1920x1080
        // picture rect is recorded as 1080 wide and 1920 high.
        if (mSweepDirection == 2
                || mSweepDirection == 3) {
            pictureWidth = mPictureRect.height();
            pictureHeight = mPictureRect.width();
        }
        // Builds the metadata with the current time, scene -1 and the orientation derived from the
        // activity's rotation degree, plus the current location and the possibly swapped size.
        mTakenStatus = getTakenStatus(
                System.currentTimeMillis(),
                -1,
                2,
                0,
                ((CameraActivity) mContext).convertRotationToOrientation(((CameraActivity) mContext)
                        .mRotationDegree), mImageManager.getCurrentLocation(), pictureWidth,
                pictureHeight);

        // The region always uses the unswapped picture rect, so the engine gets the same width and
        // height whatever the sweep direction.
        Rect roi = new Rect(0, 0, mPictureRect.width(), mPictureRect.height());
        boolean rotate = false;
        mConvertNv12ToNv21 = rotate;
        // A mode, direction or resolution change since the view finder began leaves the engine
        // to be set up again (StitchEngineWrapper.setCapturingMode) before use.
        if (!mStitchEngine.getCapturingEngine().mIsInitialized) {
            setupStitchingEngine();
        }
        // Engine reports arrive through mCaptureCallback as capture progress, failure and done
        // events, which the Capture state handles.
        mStitchEngine.start(mCaptureCallback, roi.width(),
                roi.height(), mTakenStatus.mOrientationMode, mSweepDirection, rotate);
        ((CameraActivity) mContext).getShutterToneGenerator()
                .play(ShutterToneGenerator.SOUND_VIDEO);
        mCameraWindow.startCapture();
    }

    private TakenStatus getTakenStatus(long date, int scene, int orientationMode,
            int orientationDegree,
            int orientationSensorCaptured, Location location, int captureWidth, int captureHeight) {
        // When the location has a non-zero latitude or longitude but no altitude, the caller's
        // Location object is changed to carry altitude 0.
        if ((location != null) && ((location.getLatitude() != 0) || (location.getLongitude() != 0))) {
            if (location.hasAltitude() == false) {
                location.setAltitude(0);
            }
        }
        int orientation;
        // Sensor angles 90 and 270 give orientation 1; every other angle, including 0 and 180,
        // gives 2.
        if (orientationSensorCaptured == 90 ||
                orientationSensorCaptured == 270) {
            orientation = 1;
        } else {
            orientation = 2;
        }
        Camera.CameraInfo cameraInfo = mCameraDevice.mCameraInfo;
        int rotation;
        // Facing 1 is the front camera. Example: camera orientation 270 with sensor 0 gives
        // (270+0+90)%360 = 0, then (360-0)%360 = 0.
        if (cameraInfo.facing == 1) {
            rotation = (360 - ((cameraInfo.orientation
                    + orientationSensorCaptured + 90) % 360)) % 360;
        } else {
            // Back camera example: camera orientation 90 with sensor 270 gives (90+270-90)%360 =
            // 270.
            rotation = (cameraInfo.orientation + orientationSensorCaptured - 90)
                    % 360;
        }
        TakenStatus status = new TakenStatus(date, scene, orientation,
                rotation, orientationSensorCaptured, location, captureWidth,
                captureHeight);
        return status;
    }

    /**
     * Ends the sweep with the same tone that doCapture played at the start, and turns the auto-off
     * timer back on after doCapture turned it off.
     */
    private void doStopCapture() {
        mStitchEngine.stop();
        ((CameraActivity) mContext).getShutterToneGenerator()
                .play(ShutterToneGenerator.SOUND_VIDEO);
        ((CameraActivity) mContext).enableAutoOffTimer();
    }

    /**
     * The argument is passed straight to showStoreProgress as the progress view type. Callers pass
     * the engine's last status, or 5 for a partial sweep saved by stopCaptureUrgently.
     */
    private void doStoreData(int progress) {
        // The work area is unlocked before any early exit, so it is released even when there is
        // nothing to store.
        WorkArea.getInstance().unlock();
        doShowStoreProgress(progress);

        // Takes the metadata and clears the field at once, so a repeated call finds null and skips
        // storing.
        TakenStatus takenStatus = mTakenStatus;
        mTakenStatus = null;
        if (takenStatus != null) {
            // The request id from the window travels inside TakenStatus and comes back in
            // StoreCallback.onStoreComplete for showStoreResult.
            takenStatus.mRequestId = mCameraWindow.doGetCompressedData();
            YuvOutBuffer.YuvOutData inputData[] = mStitchEngine.getYUVData();
            // The store reports progress and completion through mStoreCallback, which turns them
            // into EV_STORE_PROGRESS and the completion event.
            mImageManager.storeSweepPictures(mCapturingMode, inputData,
                    mConvertNv12ToNv21, takenStatus,
                    mStoreCallback);
        }
    }

    private void doShowStoreProgress(int type) {
        mCameraWindow.showStoreProgress(type, null);
    }

    @Override
    protected void doZoomIn() {
        // No zoom step is taken in sweep modes; only the message chosen by the current capturing
        // mode is shown.
        showZoomMessage(sErrorMessageId.get(mCapturingMode));
    }

    @Override
    protected void doZoomOut() {
        showZoomMessage(sErrorMessageId.get(mCapturingMode));
    }

    @Override
    public void stopZoom() {
        // Do nothing.
    }

    @Override
    public void autofocus(Rect rect) {
        // The rect travels as the event payload; ViewFinder.handleKeyAutoFocus does not read it.
        mCapturer.sendEvent(Capturer.EV_KEY_AUTOFOCUS, 0, rect);
    }

    @Override
    public void cancelAutoFocus() {
        mCapturer.sendEvent(Capturer.EV_KEY_AUTOFOCUS_CANCEL, 0, null);
    }

    @Override
    public void capture() {
        // In AfSearch this event is re-posted with AfDone.class attached, and in AfDone it starts
        // the sweep.
        mCapturer.sendEvent(Capturer.EV_KEY_CAPTURE, 0, null);
    }

    @Override
    public void startSelftimer() {
    }

    @Override
    public void cancelSelftimer() {
    }

    private void onCameraReady() {
        // CaptureFailed handles this event by refreshing the photo stack and returning to
        // ViewFinder.
        mCapturer.sendEvent(Capturer.EV_CAMERA_READY, 0, null);
    }

    @Override
    public void onError(int error, Camera camera) {
        // The error code becomes the event argument. SweepCapturerState turns it into an Error
        // state, which shows the device-not-available text for code 100 and a fatal-error text for
        // any other code.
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
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        // Touch is consumed only while touch capturing is on; otherwise false is returned so the
        // view can handle the touch.
        if (mIsTouchCapturing) {
            result = true;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press starts focus with no area, the release asks for a touch capture, and a
                // cancelled gesture cancels focus.
                autofocus(null);
                break;
            case MotionEvent.ACTION_UP:
                mCapturer.sendEvent(Capturer.EV_KEY_CAPTURE_TOUCH, 0, null);
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelAutoFocus();
                break;
            default:
                break;
            }
        }
        return result;
    }

    @Override
    public void onOffHook() {
        // Phone, battery and HDMI notifications are only forwarded. Capture, for instance, stops
        // urgently and goes to Idle on off-hook or ringing.
        mCapturer.sendEvent(Capturer.EV_PHONE_OFFHOOK, 0, null);
    }

    @Override
    public void onRinging() {
        mCapturer.sendEvent(Capturer.EV_PHONE_RINGING, 0, null);
    }

    @Override
    public void onBatteryLow() {
        mCapturer.sendEvent(Capturer.EV_LOW_BATTERY, 0, null);
    }

    @Override
    public void onHdmiConnected() {
        mCapturer.sendEvent(Capturer.EV_HDMI_CONNECTED, 0, null);
    }

    @Override
    public void onHdmiDisconnected() {
        mCapturer.sendEvent(Capturer.EV_HDMI_DISCONNECTED, 0, null);
    }

    /**
     * Applies the current preview and picture sizes to both the surface and the device.
     * Orientation 2 is set only when init is true, which happens only from
     * Idle.handleSetupController.
     */
    private void setupPreview(boolean init) {
        mCameraWindow.changeSurfaceSize(mPreviewWidth, mPreviewHeight);
        mCameraDevice.changeSize(false, mPreviewWidth, mPreviewHeight, mPictureWidth, mPictureHeight);
        if (init) {
            mCameraDevice.setOrientation(2);
        }
    }

    @Override
    public void restartPreview() {
        int previewWidth = 0;
        int previewHeight = 0;

        // Directions: 0 = left to right, 1 = right to left, 2 = top to bottom, 3 = bottom to top.
        switch (mSweepDirection) {
        case 0:
        case 1:
            previewWidth = 1600;
            previewHeight = 1200;
            break;
        case 2:
        case 3:
            previewWidth = 1280;
            previewHeight = 720;
            break;
        default:
            previewWidth = 1600;
            previewHeight = 1200;
            break;
        }

        // Example: direction 2 while previewing at 1600x1200 gives 1280x720, which differs, so the
        // preview stops, the sizes change and the preview starts again. The fields are set before
        // setupPreview because it reads them.
        if (isNeedRestartPreview(previewWidth, previewHeight)) {
            stopPreview(mIsFaceDetection, mIsSceneRecognition);
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            setupPreview(false);
            startPreview(mIsFaceDetection, mIsSceneRecognition);
        }
    }

    /**
     * Returns true when the device is not previewing, or when the reported preview size differs
     * from the requested one. Returns false when there is no device or the device reports no size.
     */
    private boolean isNeedRestartPreview(int previewWidth, int previewHeight) {
        boolean IsNeed = false;
        if (mCameraDevice != null) {
            if (!mCameraDevice.isPreviewing()) {
                IsNeed = true;
            } else {
                Camera.Size Size = mCameraDevice.getPreviewSize();
                if (Size != null) {
                    if (Size.width != previewWidth || Size.height != previewHeight) {
                        IsNeed = true;
                    }
                }
            }
        }
        return IsNeed;
    }

    @Override
    public void startPreview(boolean isFaceDetection, boolean isSceneRecognition) {
        if (mCameraDevice != null) {
            // A start failure is only logged, so callers carry on; a later isNeedRestartPreview
            // sees the preview is not running and asks for a restart.
            try {
                mCameraDevice.startPreview(isFaceDetection, isSceneRecognition);
            } catch (Exception e) {
                CameraLogger.e(TAG, "startPreview: failed.", e);
            }
        }
    }

    @Override
    public void stopPreview(boolean isFaceDetection, boolean isSceneRecognition) {
        if (mCameraDevice != null) {
            mCameraDevice.stopPreview(isFaceDetection, isSceneRecognition);
        }
    }

    /**
     * Face detection, scene recognition, smile and self-timer settings are accepted and ignored by
     * this controller.
     */
    @Override
    public void setFaceDetection(boolean isEnable) {
    }

    @Override
    public void setSceneRecognition(boolean isEnable) {
    }

    @Override
    public void setSmileDetection(boolean isEnable) {
    }

    @Override
    public void setSmileLevel(int level) {
    }

    @Override
    public void setSelfTimer(boolean isEnable) {
    }

    @Override
    public void setFocusMode(String focusMode) {
        // The mode is stored first and then applied to both the device and the view.
        mFocusMode = focusMode;
        setFocusModeToDevice(focusMode);
        setFocusModeToView(focusMode);
    }

    @Override
    public void setResolution(int pictureWidth, int pictureHeight, int previewWidth,
            int previewHeight) {
        super.setResolution(pictureWidth, pictureHeight, previewWidth, previewHeight);
        // The engine gets only the picture size; doCapture sets the engine up again if this leaves
        // it uninitialized.
        mStitchEngine.setResolution(pictureWidth, pictureHeight);
    }

    @Override
    public void setCapturingMode(String mode) {
        // Example: "PANORAMA_2D" maps to 1. An unrecognised name stays -1 and is still given to
        // the engine and stored.
        int capturingMode = -1;
        if (mode.equals("PANORAMA_3D")) {
            capturingMode = 0;
        } else if (mode.equals("MULTI_ANGLE")) {
            capturingMode = 2;
        } else if (mode.equals("PANORAMA_2D")) {
            capturingMode = 1;
        }
        mStitchEngine.setCapturingMode(capturingMode);
        mCapturingMode = capturingMode;
    }

    @Override
    public void setSweepDirection(String mode) {
        // An unrecognised name falls back to 0, left to right.
        int sweepDriection = 0;
        if (mode.equals("LEFT_2_RIGHT")) {
            sweepDriection = 0;
        } else if (mode.equals("RIGHT_2_LEFT")) {
            sweepDriection = 1;
        } else if (mode.equals("TOP_2_BOTTOM")) {
            sweepDriection = 2;
        } else if (mode.equals("BOTTOM_2_TOP")) {
            sweepDriection = 3;
        }
        mSweepDirection = sweepDriection;
        mStitchEngine.setCapturingDirection(sweepDriection);
    }

    @Override
    public void setPhotoLight(boolean onOff) {
        // Only recorded here; controlPhotoLight applies it, and ViewFinder calls that on every
        // entry.
        mIsPhotoLightOn = onOff;
    }

    @Override
    public void switchCamera(int cameraNum) {
        // Do nothing.
    }

    @Override
    protected void setInitState() {
        // Leaves Inactive. Idle's constructor enables the back key and shows the idle view.
        mCapturer.setState(new Idle());
    }

    @Override
    public void controlPhotoLight() {
        if (mCameraDevice != null) {
            if (mIsPhotoLightOn) {
                // The light is either kept on as a torch or switched off.
                mCameraDevice.setFlashMode("torch");
            } else {
                mCameraDevice.setFlashMode("off");
            }
        }
    }

    @Override
    public void onChangedLandscape() {
        // Do nothing.
    }

    @Override
    public void onChangedPortrait() {
        // Do nothing.
    }

    /**
     * Holds the current state; setState only delegates to the base context.
     */
    private class SweepCaptureContext extends Capturer.CapturerContext {

        public SweepCaptureContext(Activity activity, Capturer.CapturerState initialState) {
            super(activity, initialState);
        }

        @Override
        public void setState(Capturer.CapturerState state) {
            super.setState(state);
        }
    }

    /**
     * The state before setInitState and after finish; it overrides no handler, so only the base
     * CapturerState behaviour applies.
     */
    private class Inactive extends Capturer.CapturerState {
        public Inactive() {
            // DO NOTHING
        }
    }

    /**
     * Shared base for the session states. It ends the session on abort or surface loss, sends
     * camera errors to Error and memory errors to Warning, resets keys on low battery, and moves
     * to HDMIConnected on HDMI connect.
     */
    private class SweepCapturerState extends Capturer.CapturerState {
        /**
         * Stops the preview with both detection flags set, then enters Idle and then Inactive.
         * Idle's constructor still runs (back key and idle view), but the session ends in
         * Inactive.
         */
        private void finish(Capturer.CapturerContext context) {
            stopPreview(true, true);
            context.setState(new Idle());
            context.setState(new Inactive());
        }

        @Override
        public void handleAborting(Capturer.CapturerContext context, int event, Object obj) {
            // The base handling runs before the session is ended.
            super.handleAborting(context, event, obj);
            finish(context);
        }

        @Override
        public void handleSurfaceDestroyed(Capturer.CapturerContext context, int event, Object obj) {
            super.handleSurfaceDestroyed(context, event, obj);
            finish(context);
        }

        @Override
        public void handleCameraError(Capturer.CapturerContext context, int event, Object obj) {
            super.handleCameraError(context, event, obj);
            // The event argument here is the camera error code that onError passed.
            context.setState(new Error(event));
        }

        @Override
        public void handleExternalMemoryError(Capturer.CapturerContext context, int event, Object obj) {
            super.handleExternalMemoryError(context, event, obj);
            context.setState(new Warning(event));
        }

        @Override
        public void handleLowBattery(Capturer.CapturerContext context, int event, Object obj) {
            super.handleLowBattery(context, event, obj);
            // Only the key state is reset; the current state is kept.
            doResetKeyState();
        }

        @Override
        public void handleHdmiConnected(Capturer.CapturerContext context, int event, Object obj) {
            super.handleHdmiConnected(context, event, obj);
            // Switches the preview to 640x480 while the TV is connected.
            // HDMIConnected.handleHdmiDisconnected calls restartPreview, which restores the size
            // for the sweep direction.
            stopPreview(mIsFaceDetection, mIsSceneRecognition);
            mPreviewWidth = 640;
            mPreviewHeight = 480;
            setupPreview(false);
            startPreview(mIsFaceDetection, mIsSceneRecognition);
            context.setState(new HDMIConnected());
        }
    }

    /**
     * Not a SweepCapturerState, so none of the shared handling applies. All work happens in the
     * constructor: the back key is enabled and an exit popup is shown.
     */
    private class Error extends Capturer.CapturerState {
        public Error(int event) {
            ((CameraActivity) mContext).enableBackKey();
            if (event == 100) {
                ((CameraActivity) mContext).getMessagePopup().showErrorExit(
                        R.string.cam_strings_error_device_not_available_txt,
                        R.string.cam_strings_error_dialog_title_txt, true);
            } else {
                ((CameraActivity) mContext).getMessagePopup().showErrorExit(
                        R.string.cam_strings_error_fatal_txt,
                        R.string.cam_strings_error_dialog_title_txt, true);
            }
            doResetKeyState();
        }
    }

    /**
     * Reached from setInitState, from finish, and after Capture stops urgently because of a
     * surface change or a phone event. Its handlers prepare the device and choose the next state.
     */
    private class Idle extends SweepCapturerState {
        public Idle() {
            super();
            ((CameraActivity) mContext).enableBackKey();
            mCameraWindow.showIdleView(1);
        }

        @Override
        public void handleSetupController(Capturer.CapturerContext context, int event, Object obj) {
            super.handleSetupController(context, event, obj);
            // Preview mode is turned off on the device before the sizes are applied.
            mCameraDevice.setPreviewMode(false);

            if (!mCameraWindow.prepared()) {
                // With the window not yet prepared, the stored resolution is written back to
                // itself; otherwise location availability and every stored setting are applied and
                // the surface is shown.
                mConfigManager.set(CameraConfigManager.CameraSettings.RESOLUTION,
                        mConfigManager.get(CameraConfigManager.CameraSettings.RESOLUTION));
            } else {
                mConfigManager.updateLocationServiceAvailable();
                mConfigManager.setAllCameraSettings();
                mCameraWindow.showSurfaceView();
            }
            // Runs on both branches, with init true, so the device orientation is set here.
            setupPreview(true);
        }

        @Override
        public void handleSurfaceChanged(Capturer.CapturerContext context, int event, Object obj) {
            super.handleSurfaceChanged(context, event, obj);
            try {
                mCameraDevice.setPreviewDisplay((SurfaceHolder) obj);
            } catch (IOException e) {
                CameraLogger.e(getClass().getName(),
                        "setPreviewDisplay failed and no error callback.");
            }
            // Sets the device preview frame-rate range from 20 before the preview starts.
            mCameraDevice.setPreviewFpsRange(20);
            startPreview(mIsFaceDetection, mIsSceneRecognition);
            if (!mCameraWindow.prepared()) {
                // The window is prepared lazily on the first surface change. An out-of-memory
                // error or inflation failure aborts the start and returns without any state
                // change.
                try {
                    mCameraWindow.prepare();
                } catch (OutOfMemoryError e) {
                    CameraLogger.e(TAG, "Out of memory error occurred in CameraWindow.prepare().");
                    ((CameraActivity) mContext).abortByStartFailed();
                    return;
                } catch (InflateException e) {
                    CameraLogger.e(TAG, "InflateException occurred in CameraWindow.prepare().");
                    ((CameraActivity) mContext).abortByStartFailed();
                    return;
                }
                mConfigManager.updateLocationServiceAvailable();
                mConfigManager.setAllCameraSettings();
                mCameraWindow.startFadeinAnimation();
            }

            // If the image manager is still saving a previous sweep, the state becomes Store first
            // and the callback is registered afterwards, so its progress events are handled by
            // Store.
            if (mImageManager.isStoring()) {
                context.setState(new Store());
                mImageManager.addStoreDataCallback(mStoreCallback);
            } else {
                context.setState(new ViewFinder());
            }
        }

        /**
         * In Idle, memory errors and HDMI connection are ignored.
         */
        @Override
        public void handleExternalMemoryError(Capturer.CapturerContext context, int event,
                Object obj) {
            // DO NOTHING
        }

        @Override
        public void handleHdmiConnected(Capturer.CapturerContext context, int event, Object obj) {
            // DO NOTHING
        }
    }

    /**
     * Entered on every return to live preview. Each entry clears queued capturer events, updates
     * the remaining-shots count for the current resolution, applies the photo light, shows the
     * default view and sets up the stitch engine.
     */
    private class ViewFinder extends SweepCapturerState {
        public ViewFinder() {
            super();
            mCapturer.clear();
            mImageManager.updateRemain(mConfigManager
                    .get(CameraConfigManager.CameraSettings.RESOLUTION));
            controlPhotoLight();
            setupDefaultView(1);
            HdmiConnection hdmiConnection = ((CameraActivity) mContext).getHdmiConnection();
            // When the HDMI state reads 6, an HDMI-connected event is posted so the shared handler
            // switches to HDMIConnected.
            if (hdmiConnection != null && hdmiConnection.getHdmiState() == 6) {
                mCapturer.sendEvent(Capturer.EV_HDMI_CONNECTED, 0, null);
            }
            setupStitchingEngine();
            doResetKeyState();
        }

        @Override
        public boolean canOpenWindow() {
            return true;
        }

        @Override
        public void handleSurfaceChanged(Capturer.CapturerContext context, int event, Object obj) {
            super.handleSurfaceChanged(context, event, obj);
            try {
                // A new surface is attached and the preview restarted without leaving ViewFinder.
                mCameraDevice.setPreviewDisplay((SurfaceHolder) obj);
            } catch (IOException e) {
                CameraLogger.e(getClass().getName(),
                        "setPreviewDisplay failed and no error callback.");
            }
            startPreview(mIsFaceDetection, mIsSceneRecognition);
        }

        @Override
        public void handleKeyAutoFocus(Capturer.CapturerContext context, int event, Object obj) {
            super.handleKeyAutoFocus(context, event, obj);
            try {
                // If the preview is not running, the same catch path is used as for a device
                // failure.
                if (!mCameraDevice.isPreviewing()) {
                    throw new IOException("Preview has not started.");
                }
                mCameraWindow.showAutoFocusView();
                // The state moves to AfSearch before focus starts, so the resulting EV_AF_DONE is
                // handled by AfSearch; on failure the state is set back to this ViewFinder.
                context.setState(new AfSearch());
                doAutoFocus();
            } catch (IOException e) {
                context.setState(this);
                doResetKeyState();
                CameraLogger.e(getClass().getName(), "AF failed.", e);
            }
        }

        @Override
        public void handlePauseController(Capturer.CapturerContext context, int event, Object obj) {
            super.handlePauseController(context, event, obj);
            // A true payload stops the preview fully; false only suspends it, and Pause later
            // resumes it if it is still reported as previewing.
            boolean stopPreview = (Boolean) obj;
            if (stopPreview) {
                stopPreview(mIsFaceDetection, mIsSceneRecognition);
            } else {
                mCameraDevice.suspend(mIsFaceDetection, mIsSceneRecognition);
            }
            // The flash is forced off while paused; ViewFinder applies mIsPhotoLightOn again on
            // resume.
            mCameraDevice.setFlashMode("off");
            doResetKeyState();
            mCameraWindow.setTouchAreaListener(null);
            mCameraWindow.hideDefaultView(1);
            context.setState(new Pause());
        }

        @Override
        public void handleKeyZoomIn(Capturer.CapturerContext context, int event, Object obj) {
            super.handleKeyZoomIn(context, event, obj);
            doZoomIn();
        }

        @Override
        public void handleKeyZoomOut(Capturer.CapturerContext context, int event, Object obj) {
            super.handleKeyZoomOut(context, event, obj);
            doZoomOut();
        }
    }

    /**
     * Settings may be opened while paused. Resume either resumes or restarts the preview,
     * depending on whether the device still reports previewing, then returns to ViewFinder.
     */
    private class Pause extends SweepCapturerState {
        @Override
        public boolean isSettingsAvailable() {
            return true;
        }

        @Override
        public boolean canOpenWindow() {
            return true;
        }

        @Override
        public void handleResumeController(Capturer.CapturerContext context, int event, Object obj) {
            super.handleResumeController(context, event, obj);
            if (mCameraDevice.isPreviewing()) {
                mCameraDevice.resume(mIsFaceDetection, mIsSceneRecognition);
            } else {
                startPreview(mIsFaceDetection, mIsSceneRecognition);
            }
            mCameraWindow.updatePhotoStack();
            context.setState(new ViewFinder());
        }

        /**
         * Memory errors are ignored while paused.
         */
        @Override
        public void handleExternalMemoryError(Capturer.CapturerContext context, int event,
                Object obj) {
        }

    }

    private class AfSearch extends SweepCapturerState {
        /**
         * Set when the capture key is pressed during the search; after that, a cancel no longer
         * stops focus, and memory or battery events change state instead.
         */
        private boolean mFullPressed = false;
        /**
         * Set by an AF_DONE with code 2, or by an unknown code; the next AF_DONE then leaves
         * through backToViewFinder.
         */
        private boolean mCanceled = false;

        public AfSearch() {
            super();
        }

        @Override
        public void handleAborting(Capturer.CapturerContext context, int event, Object obj) {
            // Focus is stopped before the base handler ends the session.
            mCameraDevice.stopAutoFocus();
            super.handleAborting(context, event, obj);
        }

        @Override
        public void handleSurfaceDestroyed(Capturer.CapturerContext context, int event, Object obj) {
            mCameraDevice.stopAutoFocus();
            super.handleSurfaceDestroyed(context, event, obj);
        }

        @Override
        public void handleKeyAutoFocusCancel(Capturer.CapturerContext context, int event, Object obj) {
            super.handleKeyAutoFocusCancel(context, event, obj);
            // After a full press, cancel is ignored so the sweep can still start; otherwise focus
            // is stopped and an AF_DONE with code 2 follows.
            if (mFullPressed) {
            } else {
                doStopAf();
            }
        }

        @Override
        public void handleAutoFocusDone(Capturer.CapturerContext context, int event, Object obj) {
            super.handleAutoFocusDone(context, event, obj);
            CameraExtension.AutoFocusResult result;
            // Any payload that is not a focus result is treated as null.
            if (obj instanceof CameraExtension.AutoFocusResult) {
                result = (CameraExtension.AutoFocusResult) obj;
            } else {
                result = null;
            }

            // Trace: doStopAf posts code 2, which sets mCanceled; the next AF_DONE, whatever its
            // code, returns to ViewFinder or Warning.
            if (mCanceled) {
                backToViewFinder(context);
            } else {
                // 0 = focused, 1 = failed, 2 = canceled
                switch (event) {
                case 0:
                    doAfSuccessed(result);
                    context.setState(new AfDone());
                    break;
                case 1:
                    doAfFailed();
                    context.setState(new AfDone());
                    break;
                case 2:
                    mCanceled = true;
                    break;
                default:
                    CameraLogger.e(TAG, "invalid state");
                    mCanceled = true;
                    break;
                }
            }
        }

        private void backToViewFinder(Capturer.CapturerContext context) {
            // A pending external memory error sends the state to Warning with that code instead of
            // ViewFinder. The flag is cleared on this object after the state has moved on.
            int error = mImageManager.getLastExternalMemoryError();
            if (error == 0) {
                context.setState(new ViewFinder());
            } else {
                context.setState(new Warning(error));
            }
            mCanceled = false;
        }

        @Override
        public void handleKeyCapture(Capturer.CapturerContext context, int event, Object obj) {
            super.handleKeyCapture(context, event, obj);
            mFullPressed = true;
            // Records the full press and re-posts the capture key with AfDone.class attached;
            // AfDone's handleKeyCapture is the handler that starts the sweep.
            mCapturer.sendEvent(Capturer.EV_KEY_CAPTURE, 0, null, AfDone.class);
        }

        @Override
        public void handleKeyCaptureTouch(Capturer.CapturerContext context, int event, Object obj) {
            super.handleKeyCaptureTouch(context, event, obj);
            // Works like a full press but does not set mFullPressed, so a later cancel still stops
            // focus. Touch input is detached before the sweep.
            mCameraWindow.setTouchAreaListener(null);
            mCapturer.sendEvent(Capturer.EV_KEY_CAPTURE, 0, null, AfDone.class);
        }

        @Override
        public void handleExternalMemoryError(Capturer.CapturerContext context, int event, Object obj) {
            // Before a full press, focus is stopped and the cancel path returns to ViewFinder;
            // after one, the state goes straight to Warning. The base handler is not called.
            if (!mFullPressed) {
                doStopAf();
            } else {
                context.setState(new Warning(event));
            }
        }

        @Override
        public void handleLowBattery(Capturer.CapturerContext context, int event, Object obj) {
            super.handleLowBattery(context, event, obj);
            if (!mFullPressed) {
                doStopAf();
            } else {
                context.setState(new ViewFinder());
            }
        }
    }

    /**
     * Focus has finished and the state waits for a capture key or a cancel.
     */
    private class AfDone extends SweepCapturerState {
        private AfDone() {
            super();
        }

        @Override
        public void handleKeyAutoFocusCancel(Capturer.CapturerContext context, int event, Object obj) {
            super.handleKeyAutoFocusCancel(context, event, obj);
            doStopAf();
        }

        @Override
        public void handleAutoFocusDone(Capturer.CapturerContext context, int event, Object obj) {
            super.handleAutoFocusDone(context, event, obj);
            // Only code 2, posted by doStopAf, leaves AfDone; AF_DONE with other codes is ignored
            // here.
            if (event == 2) {
                context.setState(new ViewFinder());
            }
        }

        @Override
        public void handleKeyCapture(Capturer.CapturerContext context, int event, Object obj) {
            super.handleKeyCapture(context, event, obj);
            startCapture(context);
        }

        @Override
        public void handleKeyCaptureTouch(Capturer.CapturerContext context, int event, Object obj) {
            super.handleKeyCaptureTouch(context, event, obj);
            startCapture(context);
        }

        /**
         * The state becomes Capture before doCapture so engine callbacks land in Capture;
         * Capture's constructor also disables the back key and the auto-off timer.
         */
        private void startCapture(Capturer.CapturerContext context) {
            mCameraWindow.setTouchAreaListener(null);
            context.setState(new Capture());
            doCapture();
        }

        @Override
        public void handleExternalMemoryError(Capturer.CapturerContext context, int event, Object obj) {
            // A memory error in AfDone only cancels focus, which returns to ViewFinder through the
            // code-2 AF_DONE.
            doStopAf();
        }

        @Override
        public void handleLowBattery(Capturer.CapturerContext context, int event, Object obj) {
            super.handleLowBattery(context, event, obj);
            doStopAf();
        }
    }

    /**
     * Follows a failed sweep. The back key and auto-off timer are turned back on, and the state
     * waits for EV_CAMERA_READY, posted directly or from onDismiss when the failure dialog closes.
     */
    private class CaptureFailed extends SweepCapturerState
            implements DialogInterface.OnDismissListener {
        public CaptureFailed() {
            super();
            ((CameraActivity) mContext).enableBackKey();
            // enable auto off timer
            ((CameraActivity) mContext).enableAutoOffTimer();
        }

        @Override
        public void handleCameraReady(Capturer.CapturerContext context, int event, Object obj) {
            super.handleCameraReady(context, event, obj);
            mCameraWindow.updatePhotoStack();
            context.setState(new ViewFinder());
        }

        @Override
        public void handleCaptureDone(Capturer.CapturerContext context, int event, Object obj) {
            super.handleCaptureDone(context, event, obj);
            // A success reported after the failure still stores the sweep.
            boolean result = (Boolean) obj;
            if (result) {
                context.setState(new Store());
                doStoreData(event);
                ((CameraActivity) mContext).getShutterToneGenerator().play(
                        4);
            } else {
                boolean progress = mCameraWindow.onCaptureFailed(event, result,
                                        this);
                // This state is passed as the dismiss listener. When onCaptureFailed returns
                // false, camera ready is posted at once instead of waiting for onDismiss.
                if (!progress) {
                    onCameraReady();
                }
                ((CameraActivity) mContext).getShutterToneGenerator().play(
                        -1);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            onCameraReady();
        }
    }

    /**
     * The sweep is running. mProgress is the last engine progress as a whole number and decides
     * whether an interrupted sweep is kept.
     */
    private class Capture extends SweepCapturerState {
        private int mProgress;

        public Capture() {
            super();
            // disable HW key Back
            ((CameraActivity) mContext).disableBackKey();
            // disable auto off timer
            ((CameraActivity) mContext).disableAutoOffTimer();
            mProgress = 0;
        }

        @Override
        public void handleAborting(Capturer.CapturerContext context, int event, Object obj) {
            // Every interruption below goes through stopCaptureUrgently before or after its base
            // handling. Surface change and phone events then move to Idle explicitly.
            stopCaptureUrgently(context);
            super.handleAborting(context, event, obj);
        }

        @Override
        public void handleCameraError(Capturer.CapturerContext context, int event, Object obj) {
            stopCaptureUrgently(context);
            super.handleCameraError(context, event, obj);
        }

        @Override
        public void handleExternalMemoryError(Capturer.CapturerContext context, int event, Object obj) {
            stopCaptureUrgently(context);
            super.handleExternalMemoryError(context, event, obj);
        }

        @Override
        public void handleSurfaceDestroyed(Capturer.CapturerContext context, int event, Object obj) {
            stopCaptureUrgently(context);
            super.handleSurfaceDestroyed(context, event, obj);
        }

        @Override
        public void handleSurfaceChanged(Capturer.CapturerContext context, int event, Object obj) {
            super.handleSurfaceChanged(context, event, obj);
            stopCaptureUrgently(context);
            context.setState(new Idle());
        }

        @Override
        public void handlePhoneRinging(Capturer.CapturerContext context, int event, Object obj) {
            super.handlePhoneRinging(context, event, obj);
            stopCaptureUrgently(context);
            context.setState(new Idle());
        }

        @Override
        public void handlePhoneOffHook(Capturer.CapturerContext context, int event, Object obj) {
            super.handlePhoneOffHook(context, event, obj);
            stopCaptureUrgently(context);
            context.setState(new Idle());
        }

        /**
         * Stops preview, engine and focus, in that order. At progress 50 or above, the partial
         * sweep is stored with progress type 5; for example, 62 is stored and 49 is dropped.
         */
        private void stopCaptureUrgently(Capturer.CapturerContext context) {
            CameraLogger.d(getClass().getName(), "stopCaptureUrgently: Capture progress: "
                    + mProgress);
            stopPreview(true, true);
            doStopCapture();
            doStopAf();
            // Store what was captured once at least half of the sweep is done.
            if (mProgress >= 50.0F) {
                context.setState(new Store());
                doStoreData(5);
            }
        }

        @Override
        public void handleCaptureDone(Capturer.CapturerContext context, int event, Object obj) {
            super.handleCaptureDone(context, event, obj);
            doStopAf();
            // On success, the event argument is the last status from CaptureCallback and becomes
            // the store progress type. On failure, the state becomes CaptureFailed and camera
            // ready is posted immediately, so it returns to ViewFinder. The progress bar is hidden
            // either way.
            boolean result = (Boolean) obj;
            if (result) {
                context.setState(new Store());
                doStoreData(event);
                ((CameraActivity) mContext).getShutterToneGenerator().play(
                        4);
            } else {
                context.setState(new CaptureFailed());
                onCameraReady();
                ((CameraActivity) mContext).getShutterToneGenerator().play(
                        -1);
            }
            mCameraWindow.hideCaptureProgress();
        }

        @Override
        public void handleCaptureFailed(Capturer.CapturerContext context, int event, Object obj) {
            // Triggered by a non-zero status in onCaptureInfo. CaptureFailed then waits for the
            // capture-done result or camera ready.
            super.handleCaptureFailed(context, event, obj);
            doStopAf();
            mCameraWindow.hideCaptureProgress();
            context.setState(new CaptureFailed());
        }

        @Override
        public void handleCaptureProgress(Capturer.CapturerContext context, int event,
                Object obj) {
            super.handleCaptureProgress(context, event, obj);
            // The float is truncated, so 49.9 becomes 49, which is below the threshold in
            // stopCaptureUrgently.
            mProgress = ((Float) obj).intValue();
            mCameraWindow.updateCaptureProgress(mProgress);
        }
    }

    /**
     * Saving is in progress, so back and auto-off stay disabled. StoreCallback.onStoreComplete
     * turns the timer back on, and handleStoreDone turns the back key back on before returning to
     * ViewFinder.
     */
    private class Store extends SweepCapturerState {
        public Store() {
            super();
            mCameraWindow.hideAfIndicator();
            ((CameraActivity) mContext).disableBackKey();
            ((CameraActivity) mContext).disableAutoOffTimer();
        }

        @Override
        public void handleStoreProgress(Capturer.CapturerContext context, int event, Object obj) {
            super.handleStoreProgress(context, event, obj);
            // The payload is the two-element array built by StoreCallback.onStoreProgress: index 0
            // is done, index 1 is total.
            Integer[] progress = (Integer[]) obj;
            mCameraWindow.updateStoreProgress(progress[0], progress[1]);
        }

        @Override
        public void handleStoreDone(Capturer.CapturerContext context, int event, Object obj) {
            super.handleStoreDone(context, event, obj);
            mCameraWindow.hideStoreProgress();
            ((CameraActivity) mContext).enableBackKey();
            context.setState(new ViewFinder());
        }
    }

    /**
     * Extends ViewFinder, so the whole ViewFinder constructor runs first. It then restarts the
     * preview with every setting if the preview is not running, ignores focus, zoom and further
     * memory errors, and returns to ViewFinder when memory is inserted.
     */
    private class Warning extends ViewFinder {
        public Warning(int event) {
            super();
            ((CameraActivity) mContext).enableBackKey();
            if (!mCameraDevice.isPreviewing()) {
                mConfigManager.setAllCameraSettings();
                setupPreview(false);
                startPreview(mIsFaceDetection, mIsSceneRecognition);
            }
            doResetKeyState();

            switch (event) {
            default:
                break;
            }
        }

        @Override
        public void handleKeyAutoFocus(Capturer.CapturerContext context, int event, Object obj) {
            // DO NOTHING
        }

        @Override
        public void handleExternalMemoryError(Capturer.CapturerContext context, int event, Object obj) {
            // DO NOTHING
        }

        @Override
        public void handleExternalMemoryInsert(Capturer.CapturerContext context, int event, Object obj) {
            super.handleExternalMemoryInsert(context, event, obj);
            context.setState(new ViewFinder());
        }

        @Override
        public void handleKeyZoomIn(Capturer.CapturerContext context, int event, Object obj) {
            // DO NOTHING
        }

        @Override
        public void handleKeyZoomOut(Capturer.CapturerContext context, int event, Object obj) {
            // DO NOTHING
        }
    }

    /**
     * Extends CapturerState directly, so none of the shared abort, error or HDMI handling applies.
     * The dialog is kept so it can be hidden on disconnect.
     */
    private class HDMIConnected extends Capturer.CapturerState {
        Dialog errDialog;

        public HDMIConnected() {
            ((CameraActivity) mContext).enableBackKey();
            errDialog = ((CameraActivity) mContext).getMessagePopup().showErrorExit(
                    R.string.cam_3d_strings_error_capturing_during_connecting_tv_txt,
                    R.string.cam_3d_strings_error_capturing_during_connecting_tv_title_txt, true);
            errDialog.show();
            doResetKeyState();
        }

        @Override
        public void handleHdmiDisconnected(Capturer.CapturerContext context, int event, Object obj) {
            super.handleHdmiDisconnected(context, event, obj);
            // Restores the preview size for the sweep direction in place of the 640x480 HDMI size
            // before going back to ViewFinder.
            restartPreview();
            if (errDialog != null && errDialog.isShowing()) {
                errDialog.hide();
            }
            context.setState(new ViewFinder());
        }
    }

    private class CaptureCallback implements StitchCommon.CaptureCallback {
        /**
         * Status from the latest onCaptureInfo; it is 0 if none has arrived yet. onCaptureDone
         * sends it as the event argument.
         */
        private int mLastStatus;

        @Override
        public void onCaptureDone(boolean result) {
            int event = mLastStatus;
            mCapturer.sendEvent(Capturer.EV_CAPTURE_DONE, event,
                    Boolean.valueOf(result));
        }

        @Override
        public void onCaptureInfo(int status, float progress) {
            mLastStatus = status;
            // Status 0 is normal progress; any other status is posted as a capture failure with no
            // payload.
            if (status == 0) {
                mCapturer.sendEvent(Capturer.EV_CAPTURE_PROGRESS, status,
                        Float.valueOf(progress));
            } else {
                mCapturer.sendEvent(Capturer.EV_CAPTURE_FAILED, status, null);
            }
        }
    }

    private class StoreCallback implements ImageManager.StoreDataCallback {
        @Override
        public void onStoreProgress(int progress, int total) {
            // Packed as {done, total} for Store.handleStoreProgress.
            Integer[] args = {
                    progress, total
            };
            mCapturer.sendEvent(Capturer.EV_STORE_PROGRESS, 0, args);
        }

        @Override
        public void onStoreComplete(TakenStatus status, int result, String path, Uri uri) {
            // enable auto off timer
            ((CameraActivity) mContext).enableAutoOffTimer();
            // Reports the outcome with the request id saved in TakenStatus by doStoreData, then
            // posts the result, path and uri as a rapid event with code 80.
            showStoreResult(result, status.mRequestId);
            Object[] args = { result, path, uri };
            mCapturer.sendRapidEvent(80, 0, args);
        }
    }

    private class AutoFocusCallback implements CameraExtension.AutoFocusCallback {
        @Override
        public void onAutoFocus(CameraExtension.AutoFocusResult result) {
            // Focused results post code 0 and others code 1; both carry the result, which AfSearch
            // passes to doAfSuccessed.
            if (result.focused) {
                mCapturer.sendEvent(Capturer.EV_AF_DONE, 0, result);
            } else {
                mCapturer.sendEvent(Capturer.EV_AF_DONE, 1, result);
            }
        }
    }

    /**
     * Called on every ViewFinder entry, and from doCapture when the engine reports it is not
     * initialized.
     */
    private void setupStitchingEngine() {
        mStitchEngine.setupStitchingEngine();
    }
}

/*
 * Holds the shared camera state (focus mode, preview and picture sizes, feature flags) and turns
 * each setting into calls on the camera device, the camera window and the config manager. User and
 * device events are sent as numbered events to mCapturer rather than handled directly. The zoom
 * flow runs from startAutoZoom, through AutoZoomCallback posting EV_ZOOM_PROGRESS, to
 * doZoomProgress or doClearZoom, which undo the touch and key blocking that startAutoZoom set up.
 * mCapturer is not assigned in this class, so it must be set before release or any event-sending
 * method runs. Many overridable hooks are left empty here.
 */
package com.sonyericsson.android.camera3d;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.sonyericsson.android.camera3d.util.CoordinateUtil;
import com.sonyericsson.android.camera3d.view.CameraWindow;
import com.sonyericsson.android.camera3d.viewer.service.HdmiConnection;
import com.sonyericsson.cameraextension.CameraExtension;

import java.util.HashMap;
import java.util.Map;

/**
 * The base camera controller.
 */
public class BaseController implements View.OnTouchListener, Capturer, 
ExtendedActivity.CameraInternalPhoneStateListener, ExtendedActivity.LowBatteryAlarmListener,
Camera.ErrorCallback, HdmiConnection.HdmiConnectionListener {
    private static final String TAG = "BaseController";

    public static final int TEXT_ZOOM_NOT_SUPPORTED = 
            R.string.cam_strings_zoom_not_supported_txt;
    protected Capturer.CapturerContext mCapturer;
    protected boolean mOnCountDown;
    protected boolean mIsTouchCapturing;
    protected boolean mIsFaceDetection;
    protected boolean mIsSceneRecognition;
    protected boolean mIsSelfTimer;
    protected boolean mIsPhotoLightOn = false;
    protected boolean mIsTallyLightOn = false;
    protected boolean mIsGeoTag;
    protected boolean mIsSmileDetection;
    protected boolean mIsMicroPhone;
    protected int mSmileLevel;
    /**
     * Starts as "SINGLE" and is read by startAutoZoom, setupDefaultView, setTouchAreaListener and
     * the face-detection result handling.
     */
    protected String mFocusMode = "SINGLE";
    protected ImageManager mImageManager;
    protected AutoZoomCallback mAutoZoomCallback;
    /**
     * Set once when a zoom switches MULTI focus to single. It is never reset in this class, so the
     * switch happens at most once.
     */
    protected boolean mZoomingAfModeChanged;
    protected int mMaxZoomStep;
    /**
     * True while a smooth zoom is running. It stops new zooms from starting and stops face-focus
     * changes until doZoomProgress or doClearZoom clears it.
     */
    protected boolean mZoomContinued = false;
    protected boolean mIsRecording = false;
    protected int mPictureWidth;
    protected int mPictureHeight;
    protected int mPreviewWidth;
    protected int mPreviewHeight;
    protected CameraWindow mCameraWindow;
    protected CameraDevice mCameraDevice;
    protected CameraConfigManager mConfigManager;

    protected int mCurrentScene;
    protected CameraExtension.FaceDetectionCallback mFaceDetectionCallback;
    protected boolean mIsMacroFocus;
    protected Rect mPictureRect;
    protected Rect mPreviewRect;
    protected Context mContext;

    /**
     * Built lazily by getEvValue from the device's default parameters, then reused.
     */
    protected Map<String, Integer> mEvValueConvertMap;

    /**
     * Create an instance of the BaseController class.
     *
     * @param context
     *          The CameraActivity instance
     * @param win
     *          Represents the camera window
     * @param device
     *          The wrapper for android.hardware.Camera
     */
    public BaseController(Context context, CameraWindow win,
            CameraDevice device) {
        mContext = context;
        mCameraWindow = win;
        mCameraDevice = device;
        // The context must be a CameraActivity; each cast in this class throws ClassCastException
        // otherwise.
        mConfigManager = ((CameraActivity) mContext).getCameraConfigManager();
        mImageManager = ((CameraActivity) mContext).getImageManager();
        mAutoZoomCallback = new AutoZoomCallback();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    }

    @Override
    public void startSelftimer() {
    }

    @Override
    public void cancelSelftimer() {
    }

    /**
     * Set max zoom step.
     */
    public void setMaxZoomStep() {
        // Caches the device maximum so that updateZoombar can draw each step against it.
        mMaxZoomStep = mCameraDevice.getMaxZoom();
        mCameraWindow.setMaxZoom(mMaxZoomStep);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder, boolean onPause) {
    }

    @Override
    public void release() {
        // mCameraDevice is nulled below, so any device call made after release fails.
        mCapturer.clear();
        mCameraWindow.setTouchAreaListener(null);
        mAutoZoomCallback = null;
        mCameraDevice = null;
    }

    public boolean isRecording() {
        return false;
    }

    /**
     * Set flag for enabling or disabling touch capture.
     *
     * @param enabled
     *          True enabling touch capture, otherwise disabling
     */
    public void setTouchCapturingMode(boolean enabled) {
        mIsTouchCapturing = enabled;
        if (enabled) {
            mCameraWindow.setTouchAreaListener(this);
        }
    }

    /**
     * Enable/disable self timer.
     *
     * @param enabled
     *            True enable self timer, otherwise disable
     */
    public void setSelfTimer(boolean enabled) {
        mIsSelfTimer = enabled;
   }

    /**
     * Enable/disable photo light.
     *
     * @param enabled
     *            True enable photo light, otherwise disable
     */
    public void setPhotoLight(boolean enabled) {
        mIsPhotoLightOn = enabled;
    }

    /**
     * Set Tally light. The requested state is ignored and Tally light stays off.
     *
     * @param enabled
     *            requested Tally light state
     */
    public void setTallyLight(boolean enabled) {
        // The argument is ignored, so the flag is always false after this call.
        mIsTallyLightOn = false;
    }

    public void controlPhotoLight() {
    }


    /**
     * Set the flash mode.
     *
     * @param value
     *        a value of flash mode
     */
    public void setFlashMode(String value) {
        mCameraDevice.setFlashMode(value);
    }

    public void doSetFocusPosition(int xPos, int yPos) {
        // Both axes are rescaled against the current preview size, so setResolution must have run
        // first.
        int x = CoordinateUtil.convertAbsolutePositionToRelative(xPos,
                mPreviewWidth);
        int y = CoordinateUtil.convertAbsolutePositionToRelative(yPos,
                mPreviewHeight);
        mCameraDevice.setFocusPosition(x, y);
    }

    protected void doSetAfMode(Rect rect) {
        mCameraWindow.setAfMode(3, mPreviewWidth,
                mPreviewHeight, rect);
    }


    /**
     * This API must be used only in the case of AF mode of operation.
     * The properties related to target device must not be set. It has direct
     * impact to view.
     *
     * @param mode
     *        FocusMode
     */
    public void setFocusModeToView(String mode) {
        // The view mapping matches setFocusModeToDevice case for case, so both must be updated
        // together when a mode is added. Any unknown string throws.
        if (mode.equals("SINGLE")) {
            mCameraWindow.setAfMode(1,
                    mPreviewWidth, mPreviewHeight, null);
        } else if (mode.equals("MULTI")) {
            // MULTI acts as multi-area focus only at zoom step 0; at any other step it falls back
            // to the single-area view, as startAutoZoom expects.
            if (mConfigManager
                    .getZoomStep(CameraConfigManager.CameraSettings.ZOOM_STEP) == 0) {
                mCameraWindow.setAfMode(
                        2,
                        mPreviewWidth, mPreviewHeight, null);
            } else {
                mCameraWindow.setAfMode(
                        1,
                        mPreviewWidth, mPreviewHeight, null);
            }
        } else if (mode.equals("INFINITY")) {
            mCameraWindow.setAfMode(
                    0, mPreviewWidth,
                    mPreviewHeight, null);
        } else if (mode.equals("MACRO")) {
            mCameraWindow.setAfMode(
                    1, mPreviewWidth,
                    mPreviewHeight, null);
        } else if (mode.equals("FACE_DETECTION")) {
            mCameraWindow.setAfMode(
                    1, mPreviewWidth,
                    mPreviewHeight, null);
        } else if (mode.equals("TOUCH_FOCUS")) {
            mCameraWindow.setAfMode(
                    1, mPreviewWidth,
                    mPreviewHeight, null);
            // Touch focus needs touch input, so this controller becomes the window's touch
            // listener here.
            mCameraWindow.setTouchAreaListener(this);
        } else {
            throw new IllegalArgumentException("Invalid focus mode: " + mode);
        }
    }

    /**
     * Associates lower level focus mode and focus area using the specified mode.
     *
     * @param mode
     *        FocusMode
     */
    public void setFocusModeToDevice(String mode) {
        if (mode.equals("SINGLE")) {
            // MULTI at zoom step 0 and TOUCH_FOCUS use macro focus with the "multi" and "user"
            // areas. INFINITY uses fixed focus. Every other valid mode uses continuous video focus
            // on the center.
            mCameraDevice.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            mCameraDevice.setFocusArea("center");
        } else if (mode.equals("MULTI")) {
            if (mConfigManager
                    .getZoomStep(CameraConfigManager.CameraSettings.ZOOM_STEP) == 0) {
                mCameraDevice.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                mCameraDevice.setFocusArea("multi");
            } else {
                mCameraDevice
                        .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                mCameraDevice.setFocusArea("center");
            }
        } else if (mode.equals("INFINITY")) {
            mCameraDevice.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            mCameraDevice.setFocusArea("center");
        } else if (mode.equals("MACRO")) {
            mCameraDevice
                    .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            mCameraDevice.setFocusArea("center");
        } else if (mode.equals("FACE_DETECTION")) {
            mCameraDevice
                    .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            mCameraDevice.setFocusArea("center");
        } else if (mode.equals("TOUCH_FOCUS")) {
            mCameraDevice.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            mCameraDevice.setFocusArea("user");
        } else {
            throw new IllegalArgumentException("Invalid focus mode: " + mode);
        }
    }

    /**
     * Switches device and view to single-area focus together and turns face detection off.
     * startAutoZoom uses it to leave MULTI.
     */
    protected void setAfSingle() {
        mCameraDevice.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        mCameraDevice.setFocusArea("center");
        mCameraWindow.setAfMode(
                1, mPreviewWidth, mPreviewHeight,
                null);
        setFaceDetection(false);
    }

    protected void setAfMulti() {
        // Multi-area counterpart of setAfSingle: macro focus on the "multi" area, with face
        // detection off.
        mCameraDevice.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        mCameraDevice.setFocusArea("multi");
        mCameraWindow.setAfMode(
                2, mPreviewWidth, mPreviewHeight,
                null);
        setFaceDetection(false);
    }

    /**
     * Set auto face detection.
     *
     * @param mode
     *            Current focus mode
     */
    public void setFaceDetection(String mode) {
        // Only "FACE_DETECTION" turns detection on; every other mode string turns it off.
        if (mode.equals("FACE_DETECTION")) {
            setFaceDetection(true);
        } else {
            setFaceDetection(false);
        }
    }

    public void setFaceDetection(boolean enabled) {
        mIsFaceDetection = enabled;
        if (enabled) {
            // The callback is registered before detection starts, so the first results reach it.
            mCameraDevice.setFaceDetectionCallback(mFaceDetectionCallback);
            mCameraDevice.startFaceDetect();
        } else {
            mCameraDevice.stopFaceDetect();
        }
    }

    /**
     * Set smile detection.
     *
     * @param smileLevel
     *            smile level
     */
    public void setSmileLevel(int smileLevel) {
        mSmileLevel = smileLevel;
    }

    /**
     * Set geo tag.
     *
     * @param enabled
     *            True for enabled geo tag, otherwise disabled
     */
    public void setGeoTag(boolean enabled) {
        // Both providers are checked so that tagging is enabled only when at least one location
        // source can be used.
        boolean mIsGpsTag = mConfigManager
                .canUseGpsProvider();
        boolean mIsNetworkTag = mConfigManager
                .canUseNetworkProvider();
        if (enabled && (mIsGpsTag || mIsNetworkTag)) {
            mCameraWindow.setNotificationGps(1);
            // The tag is first reset to off so that the new provider pair replaces any earlier
            // setting.
            mImageManager.setGeoTag(false, false, false);
            mImageManager.setGeoTag(enabled, mIsGpsTag, mIsNetworkTag);
        } else {
            mCameraWindow.setNotificationGps(0);
            mImageManager.setGeoTag(false, false, false);
        }
        // The requested value is stored even when no provider is available and tagging stayed off.
        mIsGeoTag = enabled;
    }

    /**
     * Set image stabilizer to device.
     *
     * @param type image stabilizer type
     * @param mode image stabilizer mode
     */
    public void setImageStabilizer(int type, boolean mode) {
        mCameraDevice.setImageStabilizer(type, mode);
    }


    /**
     * Get a mapped value of EV.
     *
     * @param key
     *            key for EV value
     * @return EV value
     */
    public int getEvValue(String key) {
        // A key that is not in the map yields 0.
        int value = 0;
        if (mEvValueConvertMap == null) {
            // Built on first use only, so a later change to the device parameters is not picked
            // up.
            mEvValueConvertMap = createEvValueConvertMap(mCameraDevice.mDefaultParameters);
        }
        if (mEvValueConvertMap.containsKey(key)) {
            value = mEvValueConvertMap.get(key);
        }
        return value;
    }

    /**
     * Set EV to device.
     *
     * @param key
     *            key for EV value
     */
    public void setEv(String key) {
        int value = getEvValue(key);
        mCameraDevice.setEv(value);
    }

    /**
     * Set Photometry to device.
     *
     * @param value
     *            value for Photometry
     */
    public void setPhotometry(String value) {
        mCameraDevice.setPhotometry(value);
    }

    /**
     * Set white balance to device.
     *
     * @param value
     *            value for white balance
     */
    public void setWhiteBalance(String value) {
        mCameraDevice.setWhiteBalance(value);
    }

    /**
     * Set capturing mode.
     *
     * @param value
     *            not used.
     */
    public void setCapturingMode(String value) {
    }

    /**
     * Left empty here for subclasses to override.
     */
    public void setSweepDirection(String value) {
    }

    /**
     * Set micro phone.
     *
     * @param enabled
     *            True for enabled micro phone, otherwise disabled
     */
    public void setMicroPhone(boolean enabled) {
        mIsMicroPhone = enabled;
    }

    /**
     * Set play mode of the shutter tone generator.
     *
     * @param mode
     *            play mode
     */
    public void setPlayMode(int mode) {
        ((CameraActivity) mContext).getShutterToneGenerator()
                .setPlayMode(mode);
    }

    /**
     * Set Picture and preview size.
     *
     * @param pictureWidth
     *            picture width
     * @param pictureHeight
     *            picture height
     * @param previewWidth
     *            preview width
     * @param previewHeight
     *            preview height
     */
    public void setResolution(int pictureWidth, int pictureHeight,
            int previewWidth, int previewHeight) {
        // These sizes feed the focus, face and touch coordinate conversions, so they must be set
        // before those run.
        mPictureWidth = pictureWidth;
        mPictureHeight = pictureHeight;
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
    }

    public void showZoombar() {
    }

    @Override
    public void startZoomIn() {
    }

    @Override
    public void startZoomOut() {
    }

    @Override
    public void stopZoom() {
    }

    protected void startAutoZoom(int step) {
        // Touch input is blocked during the zoom. doZoomProgress or doClearZoom restores it
        // through setTouchAreaListener.
        mCameraWindow.setTouchAreaListener(null);
        ((CameraActivity) mContext).addIgnoreOnKeyDownEventUntilZoomStop(
                KeyEvent.KEYCODE_VOLUME_UP);
        ((CameraActivity) mContext).addIgnoreOnKeyDownEventUntilZoomStop(
                KeyEvent.KEYCODE_VOLUME_DOWN);
        ((CameraActivity) mContext).addIgnoreOnKeyDownEventUntilZoomStop(
                KeyEvent.KEYCODE_FOCUS);
        ((CameraActivity) mContext).addIgnoreOnKeyDownEventUntilZoomStop(
                KeyEvent.KEYCODE_CAMERA);
        // Volume, focus and camera key-downs are ignored until the zoom stops, so a zoom cannot be
        // restarted by keys while it runs.
        mCameraWindow.showZoombar(mIsRecording);
        if (!mZoomContinued) { // Start zooming only if no zoom is in progress.
            // MULTI focus is switched to single before zooming, matching setFocusModeToView, which
            // treats MULTI as single at a non-zero zoom step.
            if (mFocusMode.equals("MULTI")
                    && !mZoomingAfModeChanged) {
                setAfSingle();
                mZoomingAfModeChanged = true;
            }
            // The flag is set before the device call, so a repeated call during the zoom skips
            // starting it again.
            mZoomContinued = true;
            try {
                mCameraDevice.startSmoothZoom(step);
            } catch (Exception exception) {
                // If the device rejects the zoom, this undoes the flag, the listener and the key
                // blocking set up above.
                doClearZoom();
            }
        }

    }

    protected void doZoomIn() {}
    protected void doZoomOut() {}
    protected void doStopZoom() {}

    protected void setTouchAreaListener() {
        // Registers the listener only when touch capture or touch focus needs it. Otherwise the
        // current listener is left unchanged, not cleared.
        if (mIsTouchCapturing) {
            mCameraWindow.setTouchAreaListener(this);
        } else if (mFocusMode.equals("TOUCH_FOCUS")) {
            mCameraWindow.setTouchAreaListener(this);
        }
    }

    protected void doClearZoom() {
        // Unlike doZoomProgress, this path also resets the activity's key state after a failed or
        // cancelled zoom.
        mZoomContinued = false;
        doStopZoom();
        setTouchAreaListener();
        ((CameraActivity) mContext).clearIgnoreOnKeyDownEventUntilZoomStop();
        doResetKeyState();
    }

    /**
     * Reset the key state of the activity.
     */
    public void doResetKeyState() {
        CameraActivity app = (CameraActivity) mContext;
        // A null context casts to null, so this check skips the reset rather than throwing.
        if ( app != null) {
            app.resetKeyState();
        }
    }

    protected void doZoomProgress(int value, boolean stopped) {
        // Each progress step is drawn and stored. Only the final step, with stopped true, ends the
        // zoom and restores touch and key handling.
        updateZoombar(value);
        if (stopped) {
            mZoomContinued = false;
            setTouchAreaListener();
            ((CameraActivity) mContext)
                    .clearIgnoreOnKeyDownEventUntilZoomStop();
        }
    }

    protected void updateZoombar(int value) {
        mCameraWindow.updateZoombar(value, mMaxZoomStep);
        // The step is stored for both camera and video settings, so both modes share one zoom
        // level. The focus mode choice also reads it.
        mConfigManager.setZoomStep(CameraConfigManager.CameraSettings.ZOOM_STEP, value);
        mConfigManager.setZoomStep(CameraConfigManager.VideoSettings.ZOOM_STEP, value);
    }

    protected void fixOrientation() {
        // Locks the screen to the last layout orientation. Any unmatched value keeps
        // SCREEN_ORIENTATION_SENSOR, so rotation stays free.
        CameraActivity activity = (CameraActivity) mContext;
        int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        switch (activity.getLastLayoutOrientation()) {
        case Portrait:
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;
        case ReversePortrait:
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            break;
        case Landscape:
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            break;
        case ReverseLandscape:
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            break;
        default:
            break;
        }
        activity.setRequestedOrientation(orientation);
    }

    protected void releaseOrientation() {
        ((CameraActivity) mContext)
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public void abortController() {
        // Sent as an emergency event, unlike setup, which goes through sendEvent, and pause and
        // resume, which use sendRapidEvent.
        mCapturer.sendEmergencyEvent(240, 0, null);
    }

    public void setupController() {
        mCapturer.sendEvent(Capturer.EV_SETUP_CONTROLLER, 0, null);
    }

    public void pauseController(boolean stopPreview) {
        // The stopPreview flag travels as the event's object argument.
        mCapturer.sendRapidEvent(112, 0, stopPreview);
    }

    public void resumeController() {
        mCapturer.sendRapidEvent(113, 0, null);
    }

    public void clearEvent() {
        mCapturer.clear();
    }

    public void onChangeFocusFace(int selected, int x, int y, int width, int height) {
        // The array order (state, x, y, width, height) is the layout that doChangeFocusedFace
        // reads back.
        int[] result = {selected, x, y, width, height};
        mCapturer.sendEvent(Capturer.EV_TOUCH_CHANGE_FOCUS_FACE, 0, result);
    }

    public boolean isMenuAvailable() {
        boolean result = false;
        // With no current capturer state, both menu and settings count as unavailable.
        CapturerState state = mCapturer.getState();
        if (state != null) {
            result = state.isMenuAvailable();
        }
        return result;
    }

    public boolean isSettingsAvailable() {
        boolean result = false;
        CapturerState state = mCapturer.getState();
        if (state != null) {
            result = state.isSettingsAvailable();
        }
        return result;
    }

    public void showZoomMessage(int id) {
        ((CameraActivity) mContext).getMessagePopup().showZoomMessage(id, 0);
    }

    public void setupDefaultView(int mode) {
        // Resets the AF indicator and macro notice, then reapplies the view focus mode and touch
        // listener, before showing the default view and enabling touch.
        mCameraWindow.setAfIndicatorColor(1,
                null, false);
        mCameraWindow.setNotificationMacro(mIsMacroFocus);

        setFocusModeToView(mFocusMode);
        setTouchAreaListener();
        mCameraWindow.showDefaultView(mode);
        mCameraWindow.enableTouchEvent();
    }

    protected void showStoreResult(int result, int requestId) {
        int id;
        switch (result) {
            // Result 0 maps to -1, so nothing is shown. Result -2 shows the memory-full text.
            // Result -1 and every other code show the generic store failure. Android resource ids
            // are positive, so the id > 0 test shows a message only on failure.
            case 0: // store success
                id = -1;
                break;
            case -2:
                id = R.string.cam_strings_memory_full_save_failed_txt;
                break;
            case -1:
                id = R.string.cam_strings_store_fail_txt;
                break;
            default:
                id = R.string.cam_strings_store_fail_txt;
                break;
        }
        if ( id > 0 ) {
            ((CameraActivity) mContext).getMessagePopup().showMessageOnUiThread(id, Gravity.NO_GRAVITY);
            // The window is told which request failed so that it can update for that request.
            mCameraWindow.onStoreFailed(requestId);
        }
    }

    /**
     * Check error from FaceDetectionResult.
     */
    protected boolean doCheckResults(CameraExtension.FaceDetectionResult faceResults) {
        // Only the first face entry is checked; a zero width or height makes the whole result
        // count as unusable.
        if ((faceResults.faceData[0].position.width == 0)
                || (faceResults.faceData[0].position.height == 0)) {
            return false;
        } else {
            return true;
        }
    }


    protected void doChangeFocusedFace(int[] result) {
        // Face focus changes are ignored while a zoom is running.
        if (!mZoomContinued) {
            int focusX = 0;
            int focusY = 0;
            // state:result[0], position:x=result[1],y=result[2], size:width=result[3],height=result[4]
            Rect rectPos = new Rect(result[1], result[2], result[1] + result[3], result[2]
                    + result[4]);
            int surfaceWidth = CameraWindow.convertSurfaceWidth(mPreviewWidth);
            int surfaceHeight = CameraWindow.convertSurfaceHeight(mPreviewHeight);
            Rect rectView = new Rect(0, 0, surfaceWidth, surfaceHeight);

            // When the surface size differs from the preview size, the box is first scaled from
            // picture space into view space. A 1280-wide picture uses a fixed 768x432 rectangle
            // instead of mPictureRect.
            if ((surfaceWidth != mPreviewWidth) || (surfaceHeight != mPreviewHeight)) {

                // Set picture rectangle
                Rect rectPicture = mPictureRect;

                if (mPictureWidth == 1280) {
                    rectPicture = new Rect(0, 0, 768, 432);
                }

                // Change pos to device coordinate
                rectPos = CoordinateUtil.scaleToDev(rectPos, rectPicture, rectView);
            }

            // Convert view coordinates to device coordinates
            Rect rectDev = CoordinateUtil.convertViewToDev(rectPos, rectView, ((CameraActivity) mContext)
                    .getResources().getConfiguration().orientation);

            // Set center position of faceRect to focusX and focusY
            focusX = rectDev.left + (rectDev.width() / 2);
            focusY = rectDev.top + (rectDev.height() / 2);

            mCameraDevice.setSelectFacePos(focusX, focusY);
        }
    }


    /**
     * Update face detection result.
     *
     * @param success
     *            0 if the detection succeeded
     * @param faceData
     *            Detections face result
     * @param recording
     *            True while recording
     */
    protected void doUpdateFaceDetectionResult(int success, CameraExtension.FaceDetectionResult faceData,
            boolean recording) {
        // Nonzero results are ignored. With faces found and the first one valid in face mode, the
        // view switches to AF mode 0. With no faces in face mode, the indicator is shown and the
        // view goes back to AF mode 1.
        if (success == 0) {
            if (faceData.faceNum > 0) {

                if (mFocusMode.equals("FACE_DETECTION") &&
                        doCheckResults(faceData)) {
                    mCameraWindow.setAfMode(0, mPreviewWidth, mPreviewHeight,
                            null);
                }
            } else if (mFocusMode.equals("FACE_DETECTION")) {
                mCameraWindow.showAfIndicator();
                mCameraWindow.setAfMode(1, mPreviewWidth, mPreviewHeight,
                        null);
            }
        }
    }

    protected Rect getRectDev(CameraExtension.FaceDetectionResult faceRslt) {
        // The box comes straight from the chosen face's x, y, width and height, with no coordinate
        // conversion.
        int indexOfSelectedFace = getIndexOfSelectedFace(faceRslt);
        Rect rectDev = new Rect(faceRslt.faceData[indexOfSelectedFace].position.x,
                faceRslt.faceData[indexOfSelectedFace].position.y,
                faceRslt.faceData[indexOfSelectedFace].position.x
                        + faceRslt.faceData[indexOfSelectedFace].position.width, // right
                faceRslt.faceData[indexOfSelectedFace].position.y
                        + faceRslt.faceData[indexOfSelectedFace].position.height);// bottom
        return rectDev;
    }

    protected int getIndexOfSelectedFace(CameraExtension.FaceDetectionResult faceRslt) {
        int indexOfSelectedFace = faceRslt.indexOfSelectedFace;
        // An index of -1 means no selection, so the first face is used.
        if (indexOfSelectedFace == -1) {
            indexOfSelectedFace = 0;
        }
        return indexOfSelectedFace;
    }

    /**
     * Convert position to device.
     *
     * @param xPos
     *            position x
     * @param yPos
     *            position y
     */
    protected Rect convertPositionToDevice(int xPos, int yPos) {
        // The result is null when the point falls outside the centered preview area. Otherwise it
        // is the AF box centered on the point, shifted to stay inside the preview, in
        // preview-relative coordinates.
        int x = xPos;
        int y = yPos;
        Rect rect = null;
        if (mCameraWindow.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the axes swap: the input y becomes x, and 480 minus the input x becomes
            // y.
            x = yPos;
            y = 480 - xPos;
        }
        int devWidth = 854;
        int devHeight = 480;

        // The preview is centered in an 854x480 frame. For example, a 640x480 preview spans x 107
        // to 747 and y 0 to 480.
        int startX = (devWidth / 2) - (mPreviewWidth / 2);
        int endX = (devWidth / 2) + (mPreviewWidth / 2);
        int startY = (devHeight / 2) - (mPreviewHeight / 2);
        int endY = (devHeight / 2) + (mPreviewHeight / 2);

        if ((startX <= x && x <= endX) && (startY <= y && y <= endY)) {
            rect = CameraConfig.getAfPos(mPreviewWidth, mPreviewHeight);
            int left = x - (rect.width() / 2);
            int right = x + (rect.width() / 2);
            int top = y - (rect.height() / 2);
            int bottom = y + (rect.height() / 2);
            int offsetX = 0;
            int offsetY = 0;
            // An edge that sticks out is pushed back inside. For example, a left edge at 90 with
            // startX 107 gives offsetX 17.
            if (left < startX) {
                offsetX = startX - left;
            } else if (endX < right) {
                offsetX = endX - right;
            }
            if (top < startY) {
                offsetY = startY - top;
            } else if (endY < bottom) {
                offsetY = endY - bottom; // bottom
            }
            // Subtracting startX and startY moves the box from frame coordinates to
            // preview-relative coordinates.
            rect.left = left + offsetX - startX;
            rect.right = right + offsetX - startX;
            rect.top = top + offsetY - startY;
            rect.bottom = bottom + offsetY - startY;
        }
        return rect;
    }

    protected static Map<String, Integer> createEvValueConvertMap(Camera.Parameters param) {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        int max = 0;
        int min = 0;
        //To check if mDefaultParameters is null
        if (param != null) {
            max = param.getMaxExposureCompensation();
            min = param.getMinExposureCompensation();
        }
        String[] strs = CameraConfigManager.getEV();
        // The middle label is EV 0. Labels step by one from there, and any label past the device
        // range is clamped to min or max.
        int base = strs.length / 2;
        for (int i = 0, value = min; i < strs.length; i++) {
            // For example, with 5 labels and a range of -1 to 1, the labels map to -1, -1, 0, 1,
            // 1. Here value runs ahead only while it still matches the label offset.
            if (value == i - base && value <= max) {
                map.put(strs[i], value++);
            } else if (i < base) {
                map.put(strs[i], min);
            } else if (i > base) {
                map.put(strs[i], max);
            } else {
                map.put(strs[i], 0);
            }
        }
        return map;
    }

    /**
     * Initialize zoom step.
     */
    public void initZoom() {
    }

    public int getCameraId(String value) {
        int camera_id = 0;
        // Only "FRONT" selects camera 1; any other value gives 0.
        if (value.equals("FRONT")) {
            camera_id = 1;
        }
        return camera_id;
    }

    @Override
    public void capture() {
        // Nothing to do.
    }

    protected void setInitState() {
    }

    @Override
    public void autofocus(Rect afWindow) {
        // Nothing to do.
    }

    @Override
    public void cancelAutoFocus() {
        // Nothing to do.
    }

    protected int getSelfTimerTime(Object key) {
        // The result is in milliseconds: 10000 for SELFTIMER_ON, 2000 for SELFTIMER_2SECONDS, and
        // 0 for any other value.
        String value = mConfigManager.get(key);
        int time = 0;
        if (value.equals("SELFTIMER_ON")) {
            time = 10000;
        } else if (value.equals("SELFTIMER_2SECONDS")) {
            time = 2000;
        }
        return time;
    }

    public int getErrorMessageId(String cameraScene) {
        // Always -1 here, meaning no message. Subclasses can return an id for a scene.
        return -1;
    }

    public void switchCamera(int mode) {

    }

    @Override
    public void onOffHook() {
    }

    @Override
    public void onRinging() {
    }

    @Override
    public void onBatteryLow() {
    }

    /**
     * Receives smooth-zoom steps from the camera started in startAutoZoom.
     */
    public final class AutoZoomCallback implements Camera.OnZoomChangeListener {
        @Override
        public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
            // Each step goes to the capturer as EV_ZOOM_PROGRESS, with the zoom value as the int
            // argument and the stopped flag as the object, rather than being handled here.
            mCapturer.sendEvent(Capturer.EV_ZOOM_PROGRESS, zoomValue, stopped);
        }
    }

    public void onExternalMemoryError(int msgid) {
    }

    public void onMemoryMounted() {
    }

    @Override
    public void onHdmiConnected() {
    }

    @Override
    public void onHdmiDisconnected() {
    }

    @Override
    public void onError(int error, Camera camera) {
    }
}

package com.sonyericsson.android.camera3d;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sonyericsson.android.camera3d.view.CameraWindow;

import java.util.HashMap;

/**
 * This class controls camera output to surface view in camera mode. This uses
 * status machine for controller and each camera device.
 */
public class ControllerManager
        implements SurfaceHolder.Callback,
        ExtendedActivity.CameraInternalPhoneStateListener,
        ExtendedActivity.LowBatteryAlarmListener {

    private static final String TAG = "ControllerManager";
    // //////////////////////////////////////////////////////////////////////////////////////
    // Instance variable
    // //////////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////
    // Data
    // ///////////////////////////////////////////
    private Context mContext;
    // camera id represent that camera is now selected
    private int mCameraId;
    /**
     * Main camera controller, registered under key 0 and released in release().
     */
    private CameraController mCamera;

    // / Controller state
    // -- For Camera
    private BaseController mCurrentController;
    /**
     * Stays null here, so key 1 and camera id 1 resolve to no controller.
     */
    private CameraController mFrontCamera;


    // / Surface view holder
    private SurfaceHolder mSurfaceHolder;
    private int mFormat;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    
    /**
     * Holds one of the STATE_ values below; starts at STATE_NON and changes only through
     * setKeyState.
     */
    private int mKeyState;
    public static final int STATE_NON = 0;
    public static final int STATE_AFDONE = 1;
    public static final int STATE_SHUTTERDONE = 2;
    public static final int STATE_ZOOM = 3;

    // ///////////////////////////////////////////
    // Primitive data
    // ///////////////////////////////////////////
    private boolean mIsControllersReleased = true;

    // ///////////////////////////////////////////
    // Managers
    // ///////////////////////////////////////////
    private HashMap<Integer, CameraController> mCameraControllerMap =
            new HashMap<Integer, CameraController>();

    /**
     * Constructor for ControllerManager class
     * 
     * @param context
     *            Context
     * @param cameraWindow
     *            CameraWindow
     * @param camera
     *            CameraDevice
     * @param cameraConfigManager
     *            CameraConfigManager
     */
    public ControllerManager(Context context, CameraWindow cameraWindow,
            CameraDevice camera, CameraConfigManager cameraConfigManager) {
        mContext = context;

        mCamera = new SweepCameraController(
                context, cameraWindow, camera);
        mFrontCamera = null;

        // Keys match camera ids: 0 is the main camera, 1 the front camera, which is registered as
        // null.
        setCameraController(0, mCamera);
        setCameraController(1, mFrontCamera);
        // Cleared only after both controllers are registered; the surface, phone, battery, error
        // and storage callbacks return early while this is true.
        mIsControllersReleased = false;

        // Errors are routed by mCameraId, not by the current controller.
        camera.setErrorCallback(new ErrorCallback());
        ((CameraActivity) mContext).getImageManager()
                .setExternalMemoryListener(new ExternalMemoryCallback());

        // / Get surface holder and set it.
        mKeyState = STATE_NON;
        // A null holder is kept as is; a holder whose surface is missing or not yet valid is
        // dropped until surfaceCreated sets it again.
        mSurfaceHolder = ((CameraActivity) context).getSurfaceHolder();
        if (null != mSurfaceHolder) {
            if (null != mSurfaceHolder.getSurface()) {
                if (!mSurfaceHolder.getSurface().isValid()) {
                    setSurfaceHolderUnavailable();
                }
            } else {
                setSurfaceHolderUnavailable();
            }
        }
    }

    /**
     * Registers controller by key.
     * 
     * @param key
     *            The key of the controller
     * @param controller
     *            The controller instance to be registered
     */
    public void setCameraController(int key, CameraController controller) {
        mCameraControllerMap.put(key, controller);
    }

    /**
     * Returns the controller associated with the specified key.
     * 
     * @param key
     *            Key that identifies the controller
     * @return The associated controller, null if no registered controller
     */
    public CameraController getCameraController(int key) {
        return mCameraControllerMap.get(key);
    }

    /**
     * Here the controller will release their controllers. This method should be
     * called from activity in onDestroy(). Do not call this method from other
     * places and do not use this variable.
     */
    public void release() {
        // Set first so callbacks arriving during teardown return early instead of reaching
        // controllers being released.
        mIsControllersReleased = true;
        if (mCamera != null) {
            mCamera.release();
            ((CameraActivity) mContext).removeOrienationListener(mCamera);
            mCamera = null;
        }
        if (mFrontCamera != null) {
            mFrontCamera.release();
            ((CameraActivity) mContext).removeOrienationListener(mFrontCamera);
            mFrontCamera = null;
        }
        // With the released flag set, a null current controller makes canChangeMode and
        // canOpenWindow return false from now on.
        mCurrentController = null;
        setCameraController(0, null);
        setCameraController(1, null);

        ((CameraActivity) mContext).getImageManager()
                .setExternalMemoryListener(null);

        mCameraControllerMap.clear();
        // Removes this from the holder's callbacks; skipped when surfaceDestroyed has already
        // cleared the holder, having removed the callback there.
        releaseInstance();
    }

    /**
     * Picks the controller for mCameraId (1 is the front camera, anything else the main one) and
     * sets it up only if it is not already current; no previous controller is aborted.
     */
    public void changeModeToCamera() {
        CameraController targetController;
        if (mCameraId == 1) {
            targetController = mFrontCamera;
        } else {
            targetController = mCamera;
        }
        if (mCurrentController == null || !mCurrentController.equals(targetController)) {
            mCurrentController = targetController;
            changeController(null, targetController);
        }
    }

    public void changeCameraToMain() {
        BaseController prevController = mFrontCamera;
        BaseController newController = mCamera;
        if (mCurrentController == null || !mCurrentController.equals(newController)) {
            mCurrentController = newController;
            changeController(prevController, newController);
            // The id changes only when a switch actually happened.
            mCameraId = 0;
        }
    }

    public void switchController(int cameraId) {
        // Only a switch to the main camera is handled; id 1 leaves the current controller in
        // place.
        if (cameraId != 1) {
            changeCameraToMain();
        }
    }

    /**
     * Change the controller.
     * 
     * @param prevController
     *            BaseController
     * @param newController
     *            BaseController
     */
    private void changeController(BaseController prevController, BaseController newController) {
        // Order matters: the old controller is aborted before the view is resized, and the new one
        // is reset and cleared of pending events before it is set up.
        if (prevController != null) {
            prevController.abortController();
        }
        resizeSurfaceView();
        if (newController != null) {
            newController.setInitState();
            newController.clearEvent();
            newController.setupController();
        }
    }

    public int getSurfaceWidth() {
        return mSurfaceWidth;
    }

    public int getSurfaceHeight() {
        return mSurfaceHeight;
    }

    /**
     * Resize SurfaceView to square
     */
    private void resizeSurfaceView() {
        ((CameraActivity) mContext).resizeSurfaceView(480, 480);
    }

    /**
     * Sets the surface view.
     * 
     * @param surfaceView
     *            SurfaceView
     */
    public void setSurfaceView(SurfaceView surfaceView) {
        // Registers this as callback and hands the holder to the activity at once, without waiting
        // for surfaceCreated.
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setSurfaceHolder(holder);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setSurfaceHolder(holder);
    }

    /**
     * Passes the new surface size to the current controller when it matches
     * the current orientation.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (isControllersReleased()) {
            return;
        }
        // The holder is stored even when the size below is ignored.
        setSurfaceHolder(holder);
        // Landscape accepts only w > h, for example 800x480; portrait only w < h, for example
        // 480x800; any other orientation accepts any non-square size. A square report such as
        // 480x480, the size resizeSurfaceView asks for, never reaches the controller.
        if (w != h) {
            // Square sizes are ignored.
            int angle = ((CameraActivity) mContext).getOrientation();
            // Ignore sizes that do not match the current orientation.
            if ((angle == Configuration.ORIENTATION_LANDSCAPE)
                    ? (w >= h)
                    : ((angle != Configuration.ORIENTATION_PORTRAIT) || (w <= h))) {
                mFormat = format;
                mSurfaceWidth = w;
                mSurfaceHeight = h;

                if (mCurrentController != null) {
                    mCurrentController.surfaceChanged(mSurfaceHolder, mFormat, mSurfaceWidth,
                            mSurfaceHeight);
                }
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (isControllersReleased()) {
            return;
        }
        // The controller is told before the holder loses this callback and is cleared.
        if (mCurrentController != null) {
            mCurrentController.surfaceDestroyed(holder, false);
        }
        releaseSurfaceHolder();
        setSurfaceHolderUnavailable();
    }

    /**
     * Sets the instance holder.
     * 
     * @param holder
     *            SurfaceHolder
     */
    private void setSurfaceHolder(SurfaceHolder holder) {
        // Every holder change is mirrored to the activity.
        mSurfaceHolder = holder;
        ((CameraActivity) mContext).setSurfaceHolder(holder);
        if (null != mSurfaceHolder) {
        }
    }

    private void setSurfaceHolderUnavailable() {
        mSurfaceHolder = null;
    }

    private void releaseInstance() {
        releaseSurfaceHolder();
    }

    /**
     * Releases the instance holder.
     */
    private void releaseSurfaceHolder() {
        // Only removes the callback; the field is cleared by setSurfaceHolderUnavailable.
        if (mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(this);
        }
    }

    /**
     * Start ZoomOut.
     */
    public void startZoomOut() {
        // Expects changeModeToCamera or changeCameraToMain to have set a current controller; the
        // delegating methods below dereference it without a null check.
        mCurrentController.startZoomOut();
    }

    /**
     * Start ZoomIn.
     */
    public void startZoomIn() {
        mCurrentController.startZoomIn();
    }

    /**
     * Stop Zoom action.
     */
    public void stopZoom() {
        mCurrentController.stopZoom();
    }

    /**
     * Asks to shutter when the key is pressed.
     */
    public void shutter() {
        // Here we need to retrieve the current mode from controller manager to
        // do shutter action.
        if (isSelfTimerModeOn()) {
            // With the self-timer on, the first press starts the countdown and a press during the
            // countdown captures at once.
            if (isSelfTimerRunning()) {
                capture();
            } else {
                startSelftimer();
            }
        } else {
            capture();
        }
    }

    /**
     * Ask to autofocus when someone touches the preview.
     */
    public void autofocus() {
        mCurrentController.autofocus(null);
    }
    
    public void cancelAutoFocus() {
        mCurrentController.cancelAutoFocus();
    }

    /**
     * Ask to capture.
     */
    public void capture() {
        mCurrentController.capture();
    }

    /**
     * Ask to start selftimer.
     */
    public void startSelftimer() {
        mCurrentController.startSelftimer();
    }

    /**
     * Ask to cancel selftimer.
     */
    public void cancelSelftimer() {
        mCurrentController.cancelSelftimer();
    }

    /**
     * Ask to abort controller.
     */
    public void notifyControllerAbort() {
        mCurrentController.abortController();
    }

    /**
     * Ask to pause Controller.
     * 
     * @param isAbort
     *            boolean
     */
    public void notifyControllerPause(boolean isAbort) {
        mCurrentController.pauseController(isAbort);
    }

    /**
     * Ask to resume Controller.
     */
    public void notifyControllerResume() {
        mCurrentController.resumeController();
    }

    // for phone state
    @Override
    public void onOffHook() {
        // Guarded against release, but still expects a current controller to be set.
        if (isControllersReleased()) {
            return;
        }
        mCurrentController.onOffHook();
    }

    @Override
    public void onRinging() {
        if (isControllersReleased()) {
            return;
        }
        mCurrentController.onRinging();

    }

    // for BatteryLow
    @Override
    public void onBatteryLow() {
        if (isControllersReleased()) {
            return;
        }
        mCurrentController.onBatteryLow();

    }

    /**
     * Getter of selftimer state
     */
    public boolean isSelfTimerRunning() {
        return mCurrentController.mOnCountDown;
    }

    /**
     * Getter of selftimer mode
     */
    public boolean isSelfTimerModeOn() {
        return mCurrentController.mIsSelfTimer;
    }

    public boolean isSettingsAvailable() {
        return mCurrentController.isSettingsAvailable();
    }

    public boolean isMenuAvailable() {
        return mCurrentController.isMenuAvailable();
    }

    public boolean isRecording() {
        return mCurrentController.isRecording();
    }

    /**
     * Getter of controllers release
     */
    public boolean isControllersReleased() {
        return mIsControllersReleased;
    }

    /**
     * Whether the current state of controller can allow other modules to do
     * something.
     * 
     * @return true if the current capturer state allows a mode change
     */
    public boolean canChangeMode() {
        boolean canChangeMode = false;
        if (mCurrentController != null) {
            // A null capturer state refuses the change.
            Capturer.CapturerState current = mCurrentController.mCapturer.getState();
            if (current != null) {
                canChangeMode = current.canChangeMode();
            }
        } else {
            // phase has not come yet.
            if (!isControllersReleased()) {
                // Before any controller is chosen a change is allowed; after release it is
                // refused.
                canChangeMode = true;
            }
        }
        return canChangeMode;
    }

    /**
     * Return true if current state can open window
     */
    public boolean canOpenWindow() {
        boolean canOpenWindow = false;
        if (mCurrentController != null) {
            Capturer.CapturerState current = mCurrentController.mCapturer.getState();
            if (current != null) {
                canOpenWindow = current.canOpenWindow();
            }
        } else {
            // phase has not come yet.
            if (!isControllersReleased()) {
                canOpenWindow = true;
            }
        }
        return canOpenWindow;
    }

    /**
     * The error callback.
     */
    private final class ErrorCallback implements Camera.ErrorCallback {
        @Override
        public void onError(int error, Camera camera) {
            if (isControllersReleased()) {
                return;
            }
            // Id 1 maps to null, so errors are dropped while the front camera id is selected.
            CameraController cameraCont = getCameraController(mCameraId);
            if (cameraCont != null) {
                cameraCont.onError(error, camera);
            }
        }
    }

    /*
     * Callback for ImageManager
     */
    private final class ExternalMemoryCallback implements ImageManager.ExternalMemoryListener {
        @Override
        public void onExternalMemoryStatusChanged(int status) {
            // Unlike the phone and battery callbacks, this one also tolerates a missing current
            // controller.
            if (isControllersReleased() || mCurrentController == null) {
                return;
            }
            // Status 0 means storage is mounted; any other value is passed on as the error code.
            if (status == 0) {
                mCurrentController.onMemoryMounted();
            } else {
                mCurrentController.onExternalMemoryError(status);
            }
        }
    }

    public int getCameraId() {
        return mCameraId;
    }

    public void setCameraId(int cameraId) {
        mCameraId = cameraId;
    }

    public int getKeyState() {
        return mKeyState;
    }

    public void setKeyState(int keystate) {
        mKeyState = keystate;
    }
}

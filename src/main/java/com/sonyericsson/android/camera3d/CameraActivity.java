package com.sonyericsson.android.camera3d;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.sonyericsson.android.camera3d.util.ApplicationLauncher;
import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.util.MeasurePerformance2;
import com.sonyericsson.android.camera3d.view.CameraWindow;
import com.sonyericsson.android.camera3d.view.MessagePopup;
import com.sonyericsson.android.camera3d.viewer.service.HdmiConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The main activity of the camera.
 */
public class CameraActivity extends ExtendedActivity implements DialogInterface.OnCancelListener {
    /**
     * @category The acquired pause state category. Corresponds to OPEN.
     */
    public static final int PAUSE_CATEGORY_OPEN = 0;
    /**
     * @category The acquired pause state category. Corresponds to MENU.
     */
    public static final int PAUSE_CATEGORY_MENU = 1;
    /**
     * @category The acquired pause state category. Corresponds to QUICK_SETTINGS.
     */
    public static final int PAUSE_CATEGORY_QUICK_SETTINGS = 2;
    /**
     * @category The acquired pause state category. Corresponds to REVIEW.
     */
    public static final int PAUSE_CATEGORY_REVIEW = 3;
    /**
     * @category The acquired pause state category. Corresponds to CLOSED.
     */
    public static final int PAUSE_CATEGORY_CLOSED = -1;
    /** Holds the capturing mode which means that no capturing mode was requested by the launching intent. */
    public static final String CAPTURING_MODE_NONE = "CAPTURING_MODE_NONE";
    /** Holds the capturing mode for fallback which comes from default value in intent. */
    public static final String CAPTURING_MODE_DEFAULT = "CAPTURING_MODE_DEFAULT";
    private static final String TAG = "CameraActivity";

    private CameraWindow mCameraWindow;
    /**
     * Copy-on-write, so onKeyDown() can iterate while codes are added or cleared. The set keeps
     * each key code at most once.
     */
    private Set<Integer> igonoreOnKeyDownEventUntilZoomStop = new CopyOnWriteArraySet<Integer>();
    private boolean mIsOneShotCapture = false;
    private boolean mEnableBackKey = true;
    private boolean mBackFromLocationSourceSettings = false;
    private boolean mUpdateSettings = false;
    private int mLaunchCameraId = 0;
    private String mRequestedCapturingMode = CAPTURING_MODE_NONE;
    /**
     * Holds an intent-requested mode until changeModeAsRequested() applies it and resets it to
     * NONE. While it is not NONE, onPause() keeps mRequestedCapturingMode as is.
     */
    private String mLaunchCapturingMode = CAPTURING_MODE_NONE;
    public boolean mBackFromMainCamera = false;
    private CameraActivityFinishBroadcastReceiver mCameraActivityFinishReceiver =
            new CameraActivityFinishBroadcastReceiver();
    private boolean mIsFinishRequestReceiverAlreadyRegistered = false;
    /**
     * Set by notifyControllerPause(int) and reset to CLOSED by notifyControllerResume().
     */
    private int mPauseStateCategory = PAUSE_CATEGORY_CLOSED;
    /**
     * Kept so onPause() can cancel an open that is still running.
     */
    private Future<Boolean> mOpenCameraFuture = null;
    private HdmiConnection mHdmiConnection = null;

    /**
     * Switches to camera mode.
     */
    public void changeModeToCamera() {
        // The mode changes only while controllers exist, are not released and allow it. The screen
        // is then locked to landscape.
        if (mControllerManager != null && !mControllerManager.isControllersReleased()
                && mControllerManager.canChangeMode()) {
            mImageManager.setCameraMode(1);
            mCameraWindow.changeModeToCamera();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mControllerManager.changeModeToCamera();
        }
    }

    /**
     * Setup window.
     */
    private void setupWindow() {
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        // requestWindowFeature() must come before setContentView(), which is why setupWindow()
        // runs ahead of inflation in onCreate().
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Full screen window
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * setup screen
     *
     * @param icicle
     */
    @Override
    public final void onCreate(Bundle icicle) {
        MeasurePerformance2.measureTime(
                CameraConfig.PerformanceIds.STARTUP_TIME, true);
        MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.ON_CREATE,
                true);
        MeasurePerformance2.measureResource("Start onCreate()");
        // Load shared libraries.
        System.loadLibrary("nativebytearray");
        System.loadLibrary("stitchengine");

        super.onCreate(icicle);
        // Allocate the WorkArea.
        WorkArea.getInstance().alloc(9431041);
        // Sets the window up for taking photos.
        setupWindow();
        // Only fields are set here, so this can run before the managers exist. They read those
        // fields in resumeAll().
        checkIntent(getIntent());
        // Prepare a configuration manager.
        mCameraConfigManager = new CameraConfigManager(this);
        // Prepare an image manager.
        mImageManager = new ImageManager(this);
        // Prepare camera globals components.
        mMessagePopup = new MessagePopup(this);
        mShutterToneGenerator = new ShutterToneGenerator(this);

        mIncrementalId = ((CameraApplication) this.getApplication())
                .getIncrementalId();

        // Layout inflation
        MeasurePerformance2.measureResource("Start inflate camera window");
        MeasurePerformance2.measureTime(
                CameraConfig.PerformanceIds.INFLATE_VIEWS, true);
        // If inflation fails, a toast is shown and the activity finishes. The return skips the
        // rest, so mCameraWindow stays null and the receiver is not registered. onDestroy() checks
        // both.
        try {
            setContentView(R.layout.camera_window);
        } catch (OutOfMemoryError e) {
            CameraLogger
                    .e(TAG, "Out of memory error occurred in setContentView().");
            abortByStartFailed();
            return;
        } catch (InflateException e) {
            CameraLogger.e(TAG, "InflateException occurred in setContentView().");
            abortByStartFailed();
            return;
        }
        MeasurePerformance2.measureTime(
                CameraConfig.PerformanceIds.INFLATE_VIEWS, false);
        // Window inflated.
        mCameraWindow = (CameraWindow) getWindow().findViewById(
                R.id.camera_window);
        mCameraWindow.setup();

        IntentFilter filter = new IntentFilter("com.sonyericsson.android.camera3d.intent.action.FINISH_CAMERAACTIVITY");
        registerReceiver(mCameraActivityFinishReceiver, filter);
        // The flag makes onDestroy() unregister only a receiver registered here.
        // unregisterReceiver() throws IllegalArgumentException for an unregistered receiver.
        mIsFinishRequestReceiverAlreadyRegistered = true;
        // The HDMI service is started in every onResume(), finished in every onPause() and
        // released in onDestroy().
        mHdmiConnection = new HdmiConnection(this);

        MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.ON_CREATE,
                false);
    }

    @Override
    public void onStart() {
        MeasurePerformance2
                .measureTime(CameraConfig.PerformanceIds.ON_START, true);
        super.onStart();
        MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.ON_START,
                false);
    }

    /**
     * Initializes various objects and components.
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.ON_RESUME,
                true);
        MeasurePerformance2.measureResource("Start onResume()");
        super.onResume();
        mHdmiConnection.startHdmiService();
        // While the keyguard restricts input, the resume is only flagged in mDelayedOnResume.
        // resumeAll() clears the flag after a successful start.
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode()) {
            mDelayedOnResume = true;
        } else {
            resumeAllIfForceSoundOrNotCall();
        }
        MeasurePerformance2.measureResource("End onResume()");
        MeasurePerformance2.measureTime(
                CameraConfig.PerformanceIds.ON_RESUME, false);
    }

    @Override
    public void resumeAll() {
        // Open camera.
        Boolean openSuccess = null;

        // Prepare a camera device.
        mCameraDevice = new CameraDevice(this);
        // The device is opened on a single-thread executor, and the UI thread blocks here for at
        // most 5000 ms. The task sleeps up to 5 × 500 ms = 2500 ms between attempts, plus the time
        // spent in each open call, so a slow open can still hit the timeout.
        ExecutorService openCameraService = Executors.newSingleThreadExecutor();
        MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.OPEN_CAMERA, true);

        mOpenCameraFuture = openCameraService.submit(new OpenCameraDeviceTask());
        try {
            openSuccess = mOpenCameraFuture.get(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            CameraLogger.w(TAG, "get future result is interrupted.");
        } catch (ExecutionException e) {
            CameraLogger.w(TAG, "get future result is in ExecutionException.");
        } catch (TimeoutException e) {
            CameraLogger.w(TAG, "get future result is timeout.");
        }

        // cancel(true) interrupts the task if it is still running and has no effect once it has
        // finished. shutdown() then lets the worker thread end.
        mOpenCameraFuture.cancel(true);
        openCameraService.shutdown();

        // Timeout, interruption or an exception in the task leaves openSuccess null. Null and
        // false both take the error-exit path below.
        if (openSuccess != null && openSuccess) {
            // Check camera requirements.
            boolean largePreview = mCameraDevice.isLargePreviewSupported();
            boolean imageFormat = mCameraDevice.isImageFormatSupported();
            if (!largePreview || !imageFormat) {
                finish();
                return;
            }
            // The vertical sweep direction list is disabled only when 720p preview is supported
            // but its preview callback is unavailable.
            if (mCameraDevice.is720pPreviewSizeSupported()) {
                if (mCameraDevice.is720pPreviewCallbackUnavailable()) {
                    mCameraConfigManager.disableVerticalSweepDirectionList();
                }
            }

            // Preferences are read before the window restores its settings from them.
            // writeSharedPreferences() in onPause() is the counterpart.
            mCameraConfigManager.readSharedPreferences();
            mCameraWindow.resumeSettings();
            mCameraWindow.hideBlankScreen();
            mCameraWindow.setupRectangles();

            // Prepare a controller manager.
            mControllerManager = new ControllerManager(this, mCameraWindow,
                    mCameraDevice, mCameraConfigManager);
            mControllerManager.setSurfaceView(mCameraWindow.getSurfaceView());
            mControllerManager.setCameraId(mLaunchCameraId);
            // Set default camera controller.
            int cameraId = mControllerManager.getCameraId();
            boolean isControllerPrepared = mCameraConfigManager.setController(
                    cameraId, mControllerManager.getCameraController(cameraId));
            if (!isControllerPrepared) {
                CameraLogger.e(TAG, "Controllers not prepared.");
                mMessagePopup.showErrorExit(
                        R.string.cam_strings_error_fatal_txt,
                        R.string.cam_strings_error_dialog_title_txt, true);
            } else {
                // Set up various components.
                mImageManager.assignResource();
                // The screen is kept on only while resumed; onPause() clears the flag.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                changeModeAsRequested();
                setLowBatteryAlarmListener(mControllerManager);
                setInternalPhoneStateListener(mControllerManager);
                mImageManager.onExternalStorageStateChanged(1, DcfPathBuilder.getInstance().getDestinationToSave());
                // Update settings.
                mCameraConfigManager.updateSettings(mUpdateSettings);
                // mUpdateSettings is consumed once. Only ACTION_MAIN sets it to true.
                mUpdateSettings = false;
                // Switch to default camera.
                mControllerManager.switchController(cameraId);

                // Needs mControllerManager, which is assigned above.
                resetKeyDownState();
                mShutterToneGenerator.prepare(this);
                mShutterToneGenerator.setCameraDevice(mCameraDevice);
                // Update thumbnails
                mCameraWindow.updatePhotoStack();
                // Auto-off (Standby mode) control.
                startAutoOffTimer();
                // reset delayed onResume.
                mDelayedOnResume = false;
                // refresh error dialog
                if (mNoncancelableErrorDialog != null) {
                    mNoncancelableErrorDialog.dismiss();
                    mNoncancelableErrorDialog = null;
                }
            }
        } else {
            CameraLogger.w(TAG, "Open camera device failed: exit.");
            mMessagePopup.showErrorExit(
                    R.string.cam_strings_error_device_not_available_txt,
                    R.string.cam_strings_error_dialog_title_txt, true);
        }
    }

    /**
     * Handles the FINISH_CAMERAACTIVITY broadcast registered in onCreate(). abort() also returns
     * RESULT_CANCELED to one-shot callers.
     */
    private class CameraActivityFinishBroadcastReceiver extends BroadcastReceiver {
        // This method called when receiving a broadcast
        // Execute the abort method of CameraActivity
        @Override
        public void onReceive(final Context context, final Intent intent) {
            abort();
        }
    }
    /**
     * Checks intent on which the CameraActivity is launched.
     *
     * @param intent
     *            Intent which launched this activity.
     */
    private void checkIntent(Intent intent) {
        // If the action of the intent is null set ACTION_MAIN as default.
        if (getIntent().getAction() == null) {
            getIntent().setAction(Intent.ACTION_MAIN);
        }
        // Check if the first launch.
        if (mRequestedCapturingMode.equals(CAPTURING_MODE_NONE)) {
            setRequestedMode(intent);
        }
        // Check if the launched from the history.
        else {
            boolean isFromRecents = (intent.getFlags()
                    & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
            if (!isFromRecents) {
                setRequestedMode(intent);
            }
        }
    }

    /**
     * Sets camera activity working according to the intent which launched the
     * activity.
     *
     * @param intent
     *            Intent which launched this activity.
     */
    private void setRequestedMode(Intent intent) {
        // Check intent's extra parameters and set correspondent with the
        // parameters.
        String action = intent.getAction();
        // Mapping: ACTION_MAIN uses camera 0, updates settings and reads the capturing-mode and
        // launched-by-another-camera extras. IMAGE_CAPTURE is one-shot on camera 0.
        // STILL_IMAGE_CAMERA uses camera 0. FRONT_STILL_IMAGE_CAMERA uses camera 1. Any other
        // action uses camera 0.
        if (action.equals(Intent.ACTION_MAIN)) {
            setRequestedMode(1, false,
                    0, true);
            setRequestedCapturingMode(intent);
            setBackFromMainCamera(intent);
        } else if (action.equals("android.media.action.IMAGE_CAPTURE")) {
            setRequestedMode(1,
                    true, 0, false);
        } else if (action.equals("android.media.action.STILL_IMAGE_CAMERA")) {
            setRequestedMode(1, false,
                    0, false);
        } else if (action.equals("com.sonyericsson.android.camera.action.FRONT_STILL_IMAGE_CAMERA")) {
            setRequestedMode(1, false,
                    1, false);
        } else {
            // Fall back to camera mode.
            setRequestedMode(1, false,
                    0, false);
        }
        // Fall back to the main camera if there is no front camera.
        if (mLaunchCameraId == 1
                && CameraDevice.getNumberOfCameras() < 2) {
            mLaunchCameraId = 0;
        }
    }

    private void setRequestedMode(int mode, boolean isOneShot, int cameraId, boolean updateSettings) {
        mIsOneShotCapture = isOneShot;
        mLaunchCameraId = cameraId;
        mUpdateSettings = updateSettings;
    }

    /**
     * Set external app's capturing mode.
     *
     * @param intent
     *            Intent which launched this activity.
     */
    private void setRequestedCapturingMode(Intent intent) {
        // A missing extra yields CAPTURING_MODE_DEFAULT, and an unconvertible one falls back to it
        // too. Setting the launch mode keeps onPause() from overwriting the request before
        // changeModeAsRequested() applies it.
        String intentCapturingMode = intent.getStringExtra("com.sonyericsson.camera.intent.extra.CAPTURING_MODE");
        String capturingMode = CAPTURING_MODE_DEFAULT;
        if (intentCapturingMode != null) {
            // Convert from ExtraCapturingMode to local mode value.
            capturingMode = CameraIntent.convertIntentToCapturingMode(intentCapturingMode,
                    CAPTURING_MODE_DEFAULT);
        }
        // A mode of the main camera (auto, scene recognition) is not shot here: start as without
        // the extra.
        if (!Arrays.asList(CameraConfigManager.CameraSettings.CAPTURING_MODE.getValues())
                .contains(capturingMode)) {
            capturingMode = CAPTURING_MODE_DEFAULT;
        }
        mRequestedCapturingMode = capturingMode;
        setLaunchCapturingMode(mRequestedCapturingMode);
    }

    private void setLaunchCapturingMode(String mode) {
        mLaunchCapturingMode = mode;
    }

    /**
     * Sets whether this activity was launched by another camera.
     *
     * @param intent
     *            Intent which launched this activity.
     */
    private void setBackFromMainCamera(Intent intent) {
        // Defaults to false when the extra is absent; onPause() clears it.
        mBackFromMainCamera = intent.getBooleanExtra(
                "com.sonyericsson.android.camera3d.extra.launchedByAnotherCamera", false);
    }

    /**
     * Changes camera modes (i.e. desired capture mode, camera configurations,
     * etc.). according to the intent which requested the launch of this
     * activity.
     */
    private void changeModeAsRequested() {
        // Change to requested mode.
        changeModeToCamera();
        if (mIsOneShotCapture) {
            mCameraWindow.setOneShotMode();
        } else {
            mCameraWindow.setNormalMode();
        }
        // Set defalt capturingMode.
        if (mRequestedCapturingMode.equals(CAPTURING_MODE_DEFAULT)) {
            mCameraConfigManager.cancelPanorama2D();
        }
        // Set requested capturingMode; NONE (no request, e.g. IMAGE_CAPTURE) keeps the current one.
        else if (!mRequestedCapturingMode.equals(CAPTURING_MODE_NONE)) {
            mCameraConfigManager.set(CameraConfigManager.CameraSettings.CAPTURING_MODE, mRequestedCapturingMode);
        }
        // Clearing the launch mode lets later pauses record the mode currently in use.
        setLaunchCapturingMode(CAPTURING_MODE_NONE);
    }

    @Override
    public void onStop() {
        MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.ON_STOP,
                true);
        super.onStop();
        MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.ON_STOP,
                false);
    }

    @Override
    protected void onPause() {
        MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.ON_PAUSE,
                true);
        MeasurePerformance2.measureResource("Start onPause()");
        // Cancel future for Open Camera Device
        if (mOpenCameraFuture != null) {
            mOpenCameraFuture.cancel(true);
            mOpenCameraFuture = null;
        }

        // Keep the current capturing mode unless a requested one is pending.
        if (mLaunchCapturingMode.equals(CAPTURING_MODE_NONE)) {
            mRequestedCapturingMode = mCameraConfigManager
                    .get(CameraConfigManager.CameraSettings.CAPTURING_MODE);
        }
        notifyControllerAbort();

        // Hide on-screen icons
        mCameraWindow.hideOnScreenIconsForPause();

        // Show blank screen until the camera launches.
        mCameraWindow.showBlankScreen();

        // Release components.
        mShutterToneGenerator.release();
        mImageManager.releaseResource();
        mCameraConfigManager.writeSharedPreferences();
        mCameraConfigManager.releaseController();
        mBackFromMainCamera = false;
        // The controllers were built with mCameraDevice, so they are released before the device.
        if (mControllerManager != null) {
            mControllerManager.release();
            mControllerManager = null;
        }
        mMessagePopup.release();

        if (mCameraDevice != null) {
            mCameraDevice.release();
            mCameraDevice = null;
        }
        // Keys swallowed during a zoom must not stay blocked after the next resume.
        clearIgnoreOnKeyDownEventUntilZoomStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Both listeners are set again in resumeAll().
        setLowBatteryAlarmListener(null);
        setInternalPhoneStateListener(null);
        if (mNoncancelableErrorDialog != null) {
            mNoncancelableErrorDialog.dismiss();
            mNoncancelableErrorDialog = null;
        }
        mHdmiConnection.finishService();
        super.onPause();
        MeasurePerformance2
                .measureTime(CameraConfig.PerformanceIds.ON_PAUSE, false);
    }

    @Override
    protected void onRestart() {
        MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.ON_RESTART,
                true);
        super.onRestart();
        MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.ON_RESTART,
                false);
    }

    /**
     * Final action taken when the activity is going to die. This corresponds to
     * when Activity.finish() is called.
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.ON_DESTROY,
                true);
        MeasurePerformance2.measureResource("Start onDestroy()");
        if (mHdmiConnection != null) {
            mHdmiConnection.release();
            mHdmiConnection = null;
        }
        // Resetting the mode makes the next checkIntent() treat the launch as first.
        mRequestedCapturingMode = CAPTURING_MODE_NONE;
        if (mCameraConfigManager != null) {
            mCameraConfigManager.release();
        }
        if (mCameraWindow != null) {
            mCameraWindow.release();
            mCameraWindow = null;
        }
        if (mImageManager != null) {
            mImageManager.release();
        }
        // Releases the area allocated in onCreate().
        WorkArea.getInstance().release();
        MeasurePerformance2.outResult();
        if (mMessagePopup != null) {
            mMessagePopup.setErrorExit(null);
            mMessagePopup.releaseContext();
        }
        stopAutoOffTimer();
        // Unregister the finish receiver.
        if (mIsFinishRequestReceiverAlreadyRegistered) {
            unregisterReceiver(mCameraActivityFinishReceiver);
            mIsFinishRequestReceiverAlreadyRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * A code is added only while the key state is 3, which onKeyDown() enters when a zoom starts.
     */
    public void addIgnoreOnKeyDownEventUntilZoomStop(int keyCode) {
        if ((mControllerManager != null)
                && (mControllerManager.getKeyState() == ControllerManager.STATE_ZOOM)) {
            igonoreOnKeyDownEventUntilZoomStop.add(keyCode);
        }
    }

    public void clearIgnoreOnKeyDownEventUntilZoomStop() {
        igonoreOnKeyDownEventUntilZoomStop.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When mControllerManager is null or released, every key-down, including BACK, is consumed
        // and true is returned.
        boolean handled = true;
        // The auto-off timer is stopped on every key-down and restarted on every key-up in
        // onKeyUp().
        stopAutoOffTimer();
        // Key codes added while zooming are swallowed until
        // clearIgnoreOnKeyDownEventUntilZoomStop() runs, for example in onPause().
        for (Integer ignoringKeyCode : igonoreOnKeyDownEventUntilZoomStop) {
            if (ignoringKeyCode == keyCode) {
                return handled;
            }
        }
        if (mControllerManager != null && !mControllerManager.isControllersReleased()) {

            // Volume keys act as zoom keys. In landscape, VOLUME_UP zooms out and VOLUME_DOWN
            // zooms in; in portrait it is the other way round. Only the first press (repeat count
            // 0) in STATE_NON starts zooming and moves to STATE_ZOOM. The matching key-up stops
            // the zoom and returns to STATE_NON.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // KEYCODE_ZOOM_IN
                int state = mControllerManager.getKeyState();
                switch (state) {
                case ControllerManager.STATE_NON:
                    // Cancel if the long key event exists.
                    if (event.getRepeatCount() == 0) {
                        mControllerManager.setKeyState(ControllerManager.STATE_ZOOM);
                        if (mCameraWindow.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                            mControllerManager.startZoomOut();
                        } else {
                            mControllerManager.startZoomIn();
                        }
                    }
                    break;
                default:
                    break;
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { // KEYCODE_ZOOM_OUT
                int state = mControllerManager.getKeyState();
                switch (state) {
                case ControllerManager.STATE_NON:
                    if (event.getRepeatCount() == 0) {
                        mControllerManager.setKeyState(ControllerManager.STATE_ZOOM);
                        if (mCameraWindow.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                            mControllerManager.startZoomIn();
                        } else {
                            mControllerManager.startZoomOut();
                        }
                    }
                    break;
                default:
                    break;
                }
            } else if (keyCode == KeyEvent.KEYCODE_FOCUS) { // KEYCODE_CAMERA_FOCUS
                int state = mControllerManager.getKeyState();
                switch (state) {
                case ControllerManager.STATE_NON:
                    // Cancel if the long key event exists.
                    if (event.getRepeatCount() == 0) {
                        mControllerManager.autofocus();
                        mControllerManager.setKeyState(ControllerManager.STATE_AFDONE);
                    }
                    break;
                default:
                    break;
                }
            } else if (keyCode == KeyEvent.KEYCODE_CAMERA) { // KEYCODE_CAMERA
                int state = mControllerManager.getKeyState();
                switch (state) {
                case ControllerManager.STATE_AFDONE:
                    mControllerManager.shutter();
                    mControllerManager.setKeyState(ControllerManager.STATE_SHUTTERDONE);
                    MeasurePerformance2
                            .measureTime(
                                    CameraConfig.PerformanceIds.PRESS_SHUTTER_KEY_START,
                                    true);
                    break;
                default:
                    break;
                }
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                // KEYCODE_MENU
                if (isMenuAvailable()) {
                    int state = mControllerManager.getKeyState();
                    switch (state) {
                    case ControllerManager.STATE_NON:
                        if (mControllerManager.isRecording()) {
                            return handled;
                        }
                        break;
                    default:
                        return handled;
                    }
                }
            } else {
                // BACK cancels a running self-timer first. While back is disabled the key is
                // consumed; otherwise default handling runs.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mControllerManager.isSelfTimerRunning()) {
                        mControllerManager.cancelSelftimer();
                        return handled;
                    } else if (!mEnableBackKey){
                        return handled;
                    }
                }
                handled = super.onKeyDown(keyCode, event);
            }
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        startAutoOffTimer();
        // With a non-cancelable error dialog showing, BACK dismisses it and passes the key to
        // default handling. This branch runs even when the controller manager is null.
        if (mNoncancelableErrorDialog != null && keyCode == KeyEvent.KEYCODE_BACK) {
            mNoncancelableErrorDialog.dismiss();
            mNoncancelableErrorDialog = null;
            // exit current Activity context
            handled = super.onKeyUp(keyCode, event);
        } else if (mControllerManager != null && !mControllerManager.isControllersReleased()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // KEYCODE_ZOOM_IN
                int state = mControllerManager.getKeyState();
                switch (state) {
                case ControllerManager.STATE_ZOOM:
                    mControllerManager.stopZoom();
                    mControllerManager.setKeyState(ControllerManager.STATE_NON);
                    break;
                default:
                    break;
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { // KEYCODE_ZOOM_OUT
                int state = mControllerManager.getKeyState();
                switch (state) {
                case ControllerManager.STATE_ZOOM:
                    mControllerManager.stopZoom();
                    mControllerManager.setKeyState(ControllerManager.STATE_NON);
                    break;
                default:
                    break;
                }
            } else if (keyCode == KeyEvent.KEYCODE_FOCUS) { // KEYCODE_CAMERA_FOCUS
                int state = mControllerManager.getKeyState();
                switch (state) {
                case ControllerManager.STATE_AFDONE:
                    mControllerManager.cancelAutoFocus();
                    mControllerManager.setKeyState(ControllerManager.STATE_NON);
                    break;
                default:
                    break;
                }
            } else if (keyCode == KeyEvent.KEYCODE_CAMERA) { // KEYCODE_CAMERA
                int state = mControllerManager.getKeyState();
                switch (state) {
                case ControllerManager.STATE_SHUTTERDONE:
                    mControllerManager.setKeyState(ControllerManager.STATE_AFDONE);
                    break;
                default:
                    break;
                }
            } else {
                // A pending focus, zoom or shutter state is undone before default BACK handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    resetKeyDownState();
                }
                handled = super.onKeyUp(keyCode, event);
            }
        }
        return handled;
    }

    /**
     * Resets key event state.
     */
    public void resetKeyDownState() {
        int state = mControllerManager.getKeyState();
        switch (state) {
        case ControllerManager.STATE_ZOOM:
            mControllerManager.stopZoom();
            mControllerManager.setKeyState(ControllerManager.STATE_NON);
            break;
        case ControllerManager.STATE_AFDONE:
            mControllerManager.cancelAutoFocus();
            mControllerManager.setKeyState(ControllerManager.STATE_NON);
            break;
        case ControllerManager.STATE_SHUTTERDONE:
            mControllerManager.setKeyState(ControllerManager.STATE_AFDONE);
            break;
        }
    }

    /**
     * Forces STATE_NON without stopping zoom or cancelling focus. It does nothing when there is no
     * controller manager.
     */
    public void resetKeyState() {
        if (mControllerManager != null) {
            mControllerManager.setKeyState(ControllerManager.STATE_NON);
        }
    }

    /**
     * Aborts the camera activity. This should be called whenever a fatal
     * error occurs.
     */
    @Override
    public void abort() {
        // Only one-shot callers get RESULT_CANCELED here. In other launches, any result set
        // earlier is kept.
        if (mIsOneShotCapture) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }


    /**
     * Aborts running the camera activity. This should be called when it fails
     * to start.
     */
    public void abortByStartFailed() {
        // A failed start shows the busy message before aborting.
        CharSequence message = getResources().getText(
                R.string.cam_3d_strings_error_application_busy_txt);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        abort();
    }

    /**
     * Finishes the camera activity with the given result code.
     *
     * @param data
     *            The result code to be returned to the caller.
     */
    public void finish(int data) {
        setResult(data);
        finish();
    }

    /**
     * An OnCancelListener for this activity.
     *
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        abort();
    }

    /**
     * Sets the resulting uri or thumbnail to be returned according to success
     * of capture and request for the result.
     *
     * @param result
     *            Result of a capture
     * @param uri
     *            Uri
     * @param type
     *            Mime type
     * @param thumb
     *            Thumbnail
     */
    public void setResult(boolean result, Uri uri, String type, Bitmap thumb) {
        // With an extra output uri, the capture is copied there first, and a failed copy turns the
        // result into RESULT_CANCELED. The MediaStore uri is delivered instead of the extra output
        // uri when saving to MediaStore was requested.
        if (result) {
            Uri extraOutputUri = mCameraConfigManager.getExtraOutput();
            if (extraOutputUri != null) {
                // Copy content to extra output uri and set result with the
                // extra output uri.
                if (copyContentToExtraOutputUri(uri, extraOutputUri)) {
                    // If save to MediaStore, deliver Uri.
                    if (mCameraConfigManager.isRequestedToSaveToMediaStoreUri()) {
                        setResultAttach(uri, type, thumb);
                    } else {
                        setResultAttach(extraOutputUri, type, thumb);
                    }
                } else {
                    // When failed to copy, set as RESULT_CANCELED.
                    setResult(RESULT_CANCELED);
                }
            } else {
                setResultAttach(uri, type, thumb);
            }
        } else {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Copy content to extra output uri.
     *
     * @param inputUri
     *            Source uri provider.
     * @param outputUri
     *            Destination uri provider.
     */
    private boolean copyContentToExtraOutputUri(Uri inputUri, Uri outputUri) {
        // Returns true only when an input stream opened and was copied to its end. Errors while
        // closing are only logged.
        InputStream is = null;
        OutputStream os = null;
        byte[] buf = new byte[4096];
        boolean result = false;
        try {
            // Open streams.
            is = mImageManager.crOpenInputStream(inputUri);
            os = getContentResolver().openOutputStream(outputUri);
            if (is != null) {
                // Copy bytes.
                int size = 0;
                // The loop ends when read() returns 0 or -1.
                while ((size = is.read(buf)) > 0) {
                    os.write(buf, 0, size);
                }
                result = true;
            }
        } catch (FileNotFoundException e) {
            CameraLogger.e(TAG, "Saved image not found", e);
        } catch (IOException e) {
            CameraLogger.e(TAG, "File IO error", e);
        } catch (SecurityException e) {
            CameraLogger.e(TAG, "Security error", e);
        } finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    CameraLogger.e(TAG, "Output stream IOError", e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    CameraLogger.e(TAG, "Input stream IOError", e);
                }
            }
        }

        return result;
    }

    /**
     * Sets the resulting uri or thumbnail to be returned.
     *
     * @param uri
     *            Uri
     * @param type
     *            Mime type
     * @param thumb
     *            Thumbnail
     */
    private void setResultAttach(Uri uri, String type, Bitmap thumb) {
        // Without a thumbnail, the result is RESULT_CANCELED even when the uri is valid.
        if (thumb != null) {
            Intent intent = new Intent("inline-data");
            if (thumb != null) {
                float scale = 0.5f;
                Bitmap attach, temp;
                Matrix m = new Matrix();
                // The thumbnail is halved in both dimensions, for example 640x480 to 320x240. In
                // RGB_565 at 2 bytes per pixel, that is 320 × 240 × 2 = 153,600 bytes in the
                // intent.
                m.setScale(scale, scale);
                temp = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(),
                        thumb.getHeight(), m, true);
                attach = temp.copy(Bitmap.Config.RGB_565, false);
                // Only the RGB_565 copy is sent, so the scaled intermediate is recycled. The
                // caller's thumb is not recycled here.
                temp.recycle();
                intent.putExtra("data", attach);
                intent.setDataAndType(uri, type);
            }
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Setting resultcode while video recording from applications
     *
     * @param result
     *            Video record status
     * @param uri
     *            recorded video uri
     */
    public void setResultAttachedVideo(boolean result, Uri uri) {
        // An intent is always returned; it carries the video uri only on success.
        Intent intent = new Intent();
        int resultCode;
        if (result) {
            resultCode = RESULT_OK;
            intent.setData(uri);
        } else {
            resultCode = RESULT_CANCELED;
        }
        setResult(resultCode, intent);
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional data
     * from it.
     *
     * @param requestCode
     *            Request code.
     * @param resultCode
     *            Result code.
     * @param data
     *            Data to be delivered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case ApplicationLauncher.APP_COOPERATE_CROP_4CONTACTS:
            // An inline-data result with a bitmap becomes the contact's photo.
            if (resultCode == RESULT_OK && data != null && "inline-data".equals(data.getAction())) {
                Bitmap bmp = data.getParcelableExtra("data");
                if (bmp != null) {
                    // Set the picture image as the contact's photo.
                    ApplicationLauncher.setContactPhoto(CameraActivity.this, bmp);
                }
            }
            break;
        case ApplicationLauncher.APP_COOPERATE_CROP_4WALLPAPER:
            if (resultCode == RESULT_OK && data != null) {
                // Save camera 3D photo to wall picture.
                WallpaperManager wm = WallpaperManager.getInstance(this);
                if (wm != null) {
                    try {
                        ContentResolver cr = getContentResolver();
                        // The content uri arrives in the result's action string. After decoding,
                        // the content is deleted whether or not decoding succeeded.
                        InputStream input = cr.openInputStream(Uri.parse(data.getAction()));
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        // Decoding as RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888.
                        opt.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap wallpaper = BitmapFactory.decodeStream(input, null, opt);
                        if (input != null && wallpaper != null) {
                            wm.setBitmap(wallpaper);
                            wallpaper.recycle();
                        }
                        if (input != null) {
                            input.close();
                        }
                        cr.delete(Uri.parse(data.getAction()), null, null);
                    } catch (IOException e) {
                        CameraLogger.e(TAG, "Can not get the wall paper manager", e);
                    }
                }
            }
            break;
        case ApplicationLauncher.APP_COOPERATE_SET_CONTACTS:
            mCameraWindow.updateAllRecognitionName();
            break;
        case ApplicationLauncher.APP_COOPERATE_RECOG_EDIT:
            mCameraWindow.updateRecognitionName();
            break;
        case ApplicationLauncher.APP_COOPERATE_LOCATION_SOURCE_SETTINGS:
            // This request only records the return, for getBackFromLocationSourceSettings().
            setBackFromLocationSourceSettings(true);
            break;
        case ApplicationLauncher.APP_COOPERATE_CROP_IMAGE_CAPTURE:
            // Return the extras of the launched activity to the caller.
            Intent intent = new Intent();
            Uri musicUri = null;
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    intent.putExtras(extras);
                    musicUri = data.getData();
                }
            }
            // The launched activity's result code and extras are passed back to this activity's
            // caller, and the activity finishes.
            setResult(resultCode, intent);
            finish();

            // Delete the file at the returned uri.
            if (musicUri != null) {
                File path = new File(musicUri.getPath());
                if (!path.delete()) {
                    CameraLogger.e(TAG, "Can not delete file : " + musicUri.getPath());
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Notifies abort to controller.
     */
    public void notifyControllerAbort() {
        if (mControllerManager != null && !mControllerManager.isControllersReleased()) {
            mControllerManager.notifyControllerAbort();
        }
    }

    /**
     * Notifies pause to controller.
     *
     * @param category
     *             The state which specifies whether pause or unload, menu, quick settings, review.
     */
    public void notifyControllerPause(int category) {
        // The category is stored only when controllers are active, and this overload always pauses
        // without unloading.
        if (mControllerManager != null && !mControllerManager.isControllersReleased()) {
            mControllerManager.notifyControllerPause(false /* toUnload */);
            // prepare to resume
            this.setPauseStateCategory(category);
        }
    }

    /**
     * Notifies pause to controller.
     *
     * @param toUnload
     *             Controller's state specifies whether unload or pause.
     */
    public void notifyControllerPause(boolean toUnload) {
        if (mControllerManager != null && !mControllerManager.isControllersReleased()) {
            mControllerManager.notifyControllerPause(toUnload);
        }
    }

    /**
     * Notifies resume to controller.
     */
    public void notifyControllerResume() {
        // The category returns to CLOSED even when there are no controllers to resume.
        setPauseStateCategory(PAUSE_CATEGORY_CLOSED);
        if (mControllerManager != null && !mControllerManager.isControllersReleased()) {
            mControllerManager.notifyControllerResume();
        }
    }

    /**
     * Get whether settings are available.
     * @see ControllerManager#isSettingsAvailable()
     * @return Whether settings are available.
     */
    public boolean isSettingsAvailable() {
        // All three availability queries return false when controllers are missing or released.
        boolean result = false;
        if (mControllerManager != null && !mControllerManager.isControllersReleased()) {
            result = mControllerManager.isSettingsAvailable();
        }
        return result;
    }

    /**
     * Get whether the menu is available.
     * @see ControllerManager#isMenuAvailable()
     * @return Whether the menu is available.
     */
    public boolean isMenuAvailable() {
        boolean result = false;
        if (mControllerManager != null && !mControllerManager.isControllersReleased()) {
            result = mControllerManager.isMenuAvailable();
        }
        return result;
    }

    /**
     * Get whether a window can be opened.
     *
     * @return Whether a window can be opened.
     */
    public boolean canOpenWindow() {
        boolean result = false;
        if (mControllerManager != null && !mControllerManager.isControllersReleased()) {
            result = mControllerManager.canOpenWindow();
        }
        return result;
    }


    /**
     * Consumes all key multiple events.
     *
     * @param keyCode
     *            The key code.
     * @param repeatCount
     *            The repeat count.
     * @param event
     *            The key event.
     * @return Should always return true to preventing further key handling.
     * @see android.app.Activity#onKeyMultiple(int, int,
     *      android.view.KeyEvent)
     */
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // Returning true consumes every ACTION_MULTIPLE key event, so default handling never sees
        // them.
        return true;
    }

    /**
     * Enable back key.
     */
    public final void enableBackKey() {
        mEnableBackKey = true;
    }

    /**
     * Disable back key.
     */
    public final void disableBackKey() {
        mEnableBackKey = false;
    }

    /**
     * Holds one of the PAUSE_CATEGORY_* values; PAUSE_CATEGORY_CLOSED means no pause is in effect.
     */
    public int getPauseStateCategory() {
        return this.mPauseStateCategory;
    }

    public void setPauseStateCategory(int category) {
        this.mPauseStateCategory = category;
    }

    /*
     *  Get the state of Location
     */
    public boolean getBackFromLocationSourceSettings() {
        return mBackFromLocationSourceSettings;
    }

    /*
     *  Set the state of Location
     */
    public void setBackFromLocationSourceSettings(boolean back) {
        mBackFromLocationSourceSettings = back;
    }

    /**
     * Indicates that the intent which launched this activity is requesting one-
     * shot capture.
     *
     * @return <code>true</code> if this activity is in one-shot capture mode.
     *         <code>false</code> otherwise.
     */
    public boolean isLaunchAsOneShotCapturingMode() {
        return mIsOneShotCapture;
    }

    public boolean isOneShotPhoto() {
        return isLaunchAsOneShotCapturingMode();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent() must come first because checkIntent() reads getIntent(). The camera is not
        // reopened here.
        setIntent(intent);
        checkIntent(intent);
    }

    public void resizeSurfaceView(int w, int h) {
        mCameraWindow.resizeSurfaceView(w, h);
    }

    public int getDisplaySize() {
        return mCameraWindow.mDisplaySize;
    }

    public Rect getDisplayRect() {
        return mCameraWindow.mDisplayRect;
    }

    public boolean isSceneSupported() {
        boolean isSupported = false;
        if (mCameraDevice != null) {
            isSupported = mCameraDevice.isSceneSupported();
        }
        return isSupported;
    }

    /**
     * Runs on the executor thread created in resumeAll(). It opens mLaunchCameraId with up to 5
     * attempts and sleeps 500 ms after every failed one, including the last. Any exception other
     * than OpenCameraException escapes the loop and reaches resumeAll() as an ExecutionException.
     */
    public class OpenCameraDeviceTask implements Callable<Boolean> {
        public Boolean call() throws Exception {
            int retryCnt = 0;
            Boolean openSuccess = false;
            // Try to open the camera up to 5 times, waiting between attempts.
            while (retryCnt < 5) {
                try {
                    mCameraDevice.open(mLaunchCameraId);
                    openSuccess = true;
                    // To exit the while loop when open success.
                    break;
                } catch (CameraDevice.OpenCameraException e) {
                    try {
                        // An interrupt during this sleep keeps the interrupt status and ends the
                        // attempts.
                        Thread.sleep(500L);
                    } catch (InterruptedException ignore) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                retryCnt++;
            }
            // The end of OPEN_CAMERA is recorded only when the loop ends without throwing.
            MeasurePerformance2.measureTime(
                    CameraConfig.PerformanceIds.OPEN_CAMERA, false);

            return openSuccess;
        }
    }

    /**
     * Null after onDestroy().
     */
    public HdmiConnection getHdmiConnection() {
        return this.mHdmiConnection;
    }
}

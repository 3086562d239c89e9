package com.sonyericsson.android.camera3d;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.sonyericsson.android.camera3d.util.DebugEventIntruder;
import com.sonyericsson.android.camera3d.util.IncrementalId;
import com.sonyericsson.android.camera3d.util.MeasurePerformance2;
import com.sonyericsson.android.camera3d.view.MessagePopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The abstract subclass Activity for this application.
 * The following functions are defined:
 *  - surface holder
 *  - event listener(in and out)
 *  - internal phone call listener
 *  - LVA listener
 *  - External storage mount/unmount listener
 *  - auto off timer
 */
public abstract class ExtendedActivity extends Activity {
    /**
     * The interface for reporting the change of orientation.
     */
    public interface OrientationListener {
        /**
         * Callback to be invoked when the orientation changes to portrait.
         */
        void onChangedPortrait();

        /**
         * Callback to be invoked when the orientation changes to landscape.
         */
        void onChangedLandscape();
    }

    /**
     * The interface for listening the low battery alert by LVA.
     */
    public interface LowBatteryAlarmListener {
        /**
         * Callback to be invoked when battery is low. See
         * {@link Intent#ACTION_BATTERY_LOW} for more details.
         */
        void onBatteryLow();
    }

    /**
     * The interface for External media change notification.
     */
    public interface ExternalStorageListener {
        public static final int MEMORY_EVENT_MOUNTED = 1;
        public static final int MEMORY_EVENT_UNMOUNTED = 2;
        public static final int MEMORY_EVENT_EJECT = 3;

        /**
         * Notification of External memory media is changed.
         * @param event The event type
         * @param name The path of volume name
         */
        public void onExternalStorageStateChanged(int event, String name);
    }

    /**
     * The listener for call state changes.
     */
    public static interface CameraInternalPhoneStateListener {
        /**
         * When call state is ringing.
         */
        public void onRinging();

        /**
         * When call state is offhook.
         */
        public void onOffHook();
    }

    private static final String TAG = "ExtendedActivity";
    /**
     * Degree ranges; the index of the matching range selects the entry of
     * ORIENTATION_VALUES.
     */
    private static final int[][] ORIENTATION_THRESHOLDS_RANGE = {
            { 0, 45 }, { 45, 135 }, { 135, 225 }, { 225, 315 }, { 315, 405 } };

    /**
     * The values of this array are indexed by the row of ORIENTATION_THRESHOLDS_RANGE.
     */
    private static final CameraConfig.LayoutOrientation[] ORIENTATION_VALUES = {
            /* Index 0 */CameraConfig.LayoutOrientation.Portrait,
            /* Index 1 */CameraConfig.LayoutOrientation.ReverseLandscape,
            /* Index 2 */CameraConfig.LayoutOrientation.ReversePortrait,
            /* Index 3 */CameraConfig.LayoutOrientation.Landscape,
            /* Index 4 is for over 360 degree */
            CameraConfig.LayoutOrientation.Portrait };

    protected volatile AutoOffTimerHandler mAutoOffHandler; // Auto off for camera app
    protected CameraConfigManager mCameraConfigManager;
    protected CameraDevice mCameraDevice;
    protected DebugEventIntruder mDebugEventIntruder;
    protected ImageManager mImageManager;
    protected IncrementalId mIncrementalId;
    protected MeasurePerformance2 mMeasurePerformance2;
    protected MessagePopup mMessagePopup;
    protected ShutterToneGenerator mShutterToneGenerator;
    protected ControllerManager mControllerManager;

    /** Timer which finishes the application automatically. */
    protected SelfTimer mAutoTerminationTimer = null;
    /** If an instance of mAutoTerminationTimer enable or not*/
    protected boolean mEnabledAutoTerminationTimer = true;
    /** If true, resuming waits until the user is present. */
    protected boolean mDelayedOnResume = false;

    private CameraInternalPhoneStateListener mCameraPhoneStateListener;
    private CameraPhoneStateListener mPhoneStateListener = new CameraPhoneStateListener();
    private SurfaceHolder mSurfaceHolder;
    private LowBatteryAlarmListener mLvaListener;
    private List<ExternalStorageListener> mExternalStorageListeners = new ArrayList<ExternalStorageListener>();
    /**
     * A copy-on-write set lets listeners add or remove themselves during notification and ignores
     * duplicate listeners.
     */
    private Set<OrientationListener> mOrientationLisreners = new CopyOnWriteArraySet<OrientationListener>();
    private boolean mReceiver;
    /**
     * Landscape is assumed until a different orientation is notified.
     */
    private CameraConfig.LayoutOrientation mLastLayoutOrientation = CameraConfig.LayoutOrientation.Landscape;
    private OrientationEventListener mOrientationListener;
    /**
     * Holds ORIENTATION_UNKNOWN until the first sensor reading arrives.
     */
    public int mRotationDegree = OrientationEventListener.ORIENTATION_UNKNOWN;
    protected Dialog mNoncancelableErrorDialog;
    private boolean mAudioFocusGranted = false;

    /**
     * Called when the auto off timer expires.
     */
    protected abstract void abort();

    /**
     * Resumes all components of this activity.
     */
    public abstract void resumeAll();

    /**
     * To be invoked to receive the notification about Low Voltage Alert.
     */
    private void onBatteryLow() {
        if (mLvaListener != null) {
            mLvaListener.onBatteryLow();
        }
    }

    /**
     * To wake up.
     * @see ExtendedActivity#resumeAll()
     */
    private void onUserPresent() {
        if (mDelayedOnResume) {
            // Resume happens here only when it was held back until the user is present.
            resumeAllIfForceSoundOrNotCall();
        }
    }

    /**
     * This tells that the external memory was mounted/unmounted.
     * @param event The event type
     * @param uri The broadcast uri of media
     */
    private void onExternalStorageStateChanged(int event, Uri uri) {
        // The backing list is a plain ArrayList, so a listener must not add or remove storage
        // listeners from inside this callback.
        for (ExternalStorageListener listener : mExternalStorageListeners) {
            listener.onExternalStorageStateChanged(event, uri.getPath());
        }
    }

    /**
     * Gets the instance which used to control each device.
     * @return the camera configuration manager
     */
    public CameraConfigManager getCameraConfigManager() {
        return mCameraConfigManager;
    }

    /**
     * Returns the mCameraDevice.
     * @return the mCameraDevice
     */
    public CameraDevice getCameraDevice() {
        return mCameraDevice;
    }

    /**
     * Returns the mDebugEventIntruder.
     * @return the mDebugEventIntruder
     */
    public DebugEventIntruder getDebugEventIntruder() {
        return mDebugEventIntruder;
    }

    /**
     * Gets the image manager.
     * @return ImageManager the instance
     */
    public ImageManager getImageManager() {
        return mImageManager;
    }

    /**
     * Gets the incremental ID instance.
     * @return the incremental ID
     */
    public IncrementalId getIncrementalId() {
        return mIncrementalId;
    }

    /**
     * Gets the instance which used to track execution time.
     * @return the measure performance instance
     */
    public MeasurePerformance2 getMeasurePerformance2() {
        return mMeasurePerformance2;
    }

    /**
     * Gets the instance which used to show message popups.
     * @return the message popup
     */
    public MessagePopup getMessagePopup() {
        return mMessagePopup;
    }

    /**
     * Gets the instance which used to generate shutter sound.
     * @return the shutter tone generator
     */
    public ShutterToneGenerator getShutterToneGenerator() {
        return mShutterToneGenerator;
    }

    /**
     * Gets the controller manager.
     * @return the controller manager
     */
    public ControllerManager getControllerManager() {
        return mControllerManager;
    }

    /**
     * Enables orientation listener.
     */
    public void enableOrientation() {
        mOrientationListener.enable();
    }

    /**
     * Disables orientation listener.
     */
    public void disableOrientation() {
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
    }

    /**
     * Gets the value of orientation.
     * @return orientation value(the values are 0, 90, 180, 270)
     */
    public int getOrientationValue() {
        int orientationValue = 0;
        CameraConfig.LayoutOrientation lastOrientation = mLastLayoutOrientation;
        // If no orientation has been recorded yet, the current display rotation is used. If that
        // is also Unknown, the result is 0.
        if (lastOrientation == CameraConfig.LayoutOrientation.Unknown) {
            lastOrientation = getLayoutOrientation();
        }
        switch (lastOrientation) {
            case Portrait:
                // Landscape is the 0-degree reference here. Portrait is 90, ReverseLandscape 180
                // and ReversePortrait 270.
                orientationValue = 90;
                break;
            case ReverseLandscape:
                orientationValue = 180;
                break;
            case ReversePortrait:
                orientationValue = 270;
                break;
            case Landscape:
            case Unknown:
                break;
        }
        return orientationValue;
    }

    /**
     * Gets orientation.
     * @return orientation value which is one of the Configuration values
     *         ORIENTATION_UNDEFINED, ORIENTATION_PORTRAIT, ORIENTATION_LANDSCAPE
     */
    public int getOrientation() {
        CameraConfig.LayoutOrientation lastOrientation = mLastLayoutOrientation;
        if (lastOrientation == CameraConfig.LayoutOrientation.Unknown) {
            lastOrientation = getLayoutOrientation();
        }
        int orientation;
        switch (lastOrientation) {
            case Landscape:
            case ReverseLandscape:
                orientation = Configuration.ORIENTATION_LANDSCAPE;
                break;
            case Portrait:
            case ReversePortrait:
                orientation = Configuration.ORIENTATION_PORTRAIT;
                break;
            default:
                // Only Unknown reaches this branch, and that happens only when the display
                // rotation also yields Unknown.
                orientation = Configuration.ORIENTATION_UNDEFINED;
                break;
        }
        return orientation;
    }

    /**
     * Gets the instance of orientation.
     * @return orientation
     */
    public CameraConfig.LayoutOrientation getLastLayoutOrientation() {
        return mLastLayoutOrientation;
    }

    /**
     * Gets the layout orientation from the current display rotation.
     * @return LayoutOrientation
     */
    private CameraConfig.LayoutOrientation getLayoutOrientation() {
        CameraConfig.LayoutOrientation orientation;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            // Display rotation 0 is treated as Portrait, 90 as Landscape and 270 as
            // ReverseLandscape.
            case Surface.ROTATION_0:
                orientation = CameraConfig.LayoutOrientation.Portrait;
                break;
            case Surface.ROTATION_180:
                orientation = CameraConfig.LayoutOrientation.ReversePortrait;
                break;
            case Surface.ROTATION_270:
                orientation = CameraConfig.LayoutOrientation.ReverseLandscape;
                break;
            case Surface.ROTATION_90:
                orientation = CameraConfig.LayoutOrientation.Landscape;
                break;
            default:
                orientation = CameraConfig.LayoutOrientation.Unknown;
                break;
        }
        return orientation;
    }

    /**
     * Gets the layout orientation.
     * @param newOrientation The new orientation
     * @return The layout orientation
     */
    private CameraConfig.LayoutOrientation getLayoutOrientation(int newOrientation) {
        CameraConfig.LayoutOrientation orientation;
        if (newOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            orientation = CameraConfig.LayoutOrientation.Unknown;
        } else {
            // The modulo folds readings past a full turn back into 0..359, so 370 is treated as
            // 10.
            int last = newOrientation % 360;

            // Keep the last orientation while the degree stays inside its range
            if (mLastLayoutOrientation == CameraConfig.LayoutOrientation.Portrait) {
                if (last >= 315 || last < 45) {
                    return mLastLayoutOrientation;
                }
            } else if (mLastLayoutOrientation == CameraConfig.LayoutOrientation.ReverseLandscape) {
                if (45 <= last && last < 135) {
                    return mLastLayoutOrientation;
                }
            } else if (mLastLayoutOrientation == CameraConfig.LayoutOrientation.ReversePortrait) {
                if (135 <= last && last < 225) {
                    return mLastLayoutOrientation;
                }
            } else if (mLastLayoutOrientation == CameraConfig.LayoutOrientation.Landscape) {
                if (225 <= last && last < 315) {
                    return mLastLayoutOrientation;
                }
            }
            orientation = convertRotationToLayoutOrientation(last);
        }
        return orientation;
    }

    /**
     * This function is to convert Rotation to Orientation.
     * @param degree
     *            the current degree
     * @return Integer(Orientation)
     */
    public int convertRotationToOrientation(int degree) {
        // Same mapping as getOrientationValue, driven by a raw degree. For example, 100 falls in
        // row 1, which is ReverseLandscape, which gives 180. Landscape and Unknown both give 0.
        CameraConfig.LayoutOrientation layoutOrientation = convertRotationToLayoutOrientation(degree);
        int orientation = 0;
        switch (layoutOrientation) {
            case Portrait:
                orientation = 90;
                break;
            case ReverseLandscape:
                orientation = 180;
                break;
            case ReversePortrait:
                orientation = 270;
                break;
            default:
                break;
        }
        return orientation;
    }

    /**
     * This function is to convert Rotation to LayoutOrientation.
     * @param degree
     *            the current degree
     * @return LayoutOrienation
     */
    public CameraConfig.LayoutOrientation convertRotationToLayoutOrientation(int degree) {
        int index = -1;
        for (int i = 0; i < ORIENTATION_THRESHOLDS_RANGE.length; i++) {
            // Ranges are half-open: 45 falls in row 1 (ReverseLandscape), not row 0. Row 4 covers
            // 315..404, so 350 maps to Portrait. Negative degrees, including ORIENTATION_UNKNOWN
            // (-1), and degrees of 405 or more match no row and give Unknown.
            if (ORIENTATION_THRESHOLDS_RANGE[i][0] <= degree
                    && degree < ORIENTATION_THRESHOLDS_RANGE[i][1]) {
                index = i;
                break;
            }
        }
        CameraConfig.LayoutOrientation layoutOrientation = (index == -1 ? CameraConfig.LayoutOrientation.Unknown
                : ORIENTATION_VALUES[index]);
        return layoutOrientation;
    }

    /**
     * Auto off timer of 3 minutes.
     *
     * @return true if a timer which counts down 3 minutes was started
     */
    public final synchronized boolean startAutoOffTimer() {
        boolean started = false;
        // No timer is started when the timer is disabled, when one is already running, or when the
        // handler is null. The handler is null before onCreate and after onDestroy.
        if (mEnabledAutoTerminationTimer && mAutoTerminationTimer == null
                && mAutoOffHandler != null) {
            // 180000 ms is 3 minutes. Only one timer exists at a time: a second call while one is
            // running returns false and leaves the running countdown unchanged.
            mAutoTerminationTimer = new SelfTimer(180000L,
                    180000L, mAutoOffHandler, "AutoOffTimer");
            mAutoTerminationTimer.start();
            started = true;
        }
        return started;
    }

    /**
     * Kill a timer which auto off camera application.
     */
    public final synchronized void stopAutoOffTimer() {
        if (mAutoTerminationTimer != null) {
            mAutoTerminationTimer.cancel();
            mAutoTerminationTimer = null;
        }
    }

    /**
     * Disables AutoOff timer.<br>
     * Enable it again via {@link #enableAutoOffTimer()} when needed.
     */
    public final void disableAutoOffTimer() {
        stopAutoOffTimer();
        // The timer is stopped before the flag is cleared. enableAutoOffTimer uses the reverse
        // order because startAutoOffTimer refuses to start while the flag is false.
        mEnabledAutoTerminationTimer = false;
    }

    /**
     * Enables AutoOff timer.
     */
    public final void enableAutoOffTimer() {
        mEnabledAutoTerminationTimer = true;
        startAutoOffTimer();
    }

    /**
     * Return whether or not the AutoOff Timer is enabled.
     * @return true enabled otherwise false is disabled
     */
    public final boolean isEnabledAutoOffTimer() {
        return mEnabledAutoTerminationTimer;
    }

    /**
     * Dependency injection for AutoOffTimerHandler.
     * @param handler the handler for this activity
     */
    private void setOffTimerHandler(AutoOffTimerHandler handler) {
        mAutoOffHandler = handler;
    }

    /**
     * Sets the Surface Holder.
     * @param holder the given holder
     */
    public void setSurfaceHolder(SurfaceHolder holder) {
        mSurfaceHolder = holder;
    }

    /**
     * Gets the Surface Holder.
     * @return the surface holder
     */
    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceHolder;
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        // The handler binds to the looper of the thread running onCreate, so abort runs on the
        // main thread.
        setOffTimerHandler(new AutoOffTimerHandler());
    }

    @Override
    public void onStart() {
        super.onStart();
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Call state is followed from onStart until onStop, which passes LISTEN_NONE.
        // Notifications can therefore arrive while the activity is paused.
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Registers the broadcast receivers, starts the auto off timer and the
     * orientation listener.
     * @see #onPause()
     * @see #abort()
     * @see #enableAutoOffTimer()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered once per filter, five times in all. The single
        // unregisterReceiver call in onPause removes every one of these registrations.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
        registerReceiver(mBroadcastReceiver, filter);

        filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        registerReceiver(mBroadcastReceiver, filter);

        filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file URI as data. A filter without a data scheme matches only
        // intents that have no data, so without this line these broadcasts would never arrive.
        filter.addDataScheme("file");
        registerReceiver(mBroadcastReceiver, filter);

        filter = new IntentFilter(Intent.ACTION_MEDIA_SHARED);
        filter.addDataScheme("file");
        registerReceiver(mBroadcastReceiver, filter);

        filter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        registerReceiver(mBroadcastReceiver, filter);

        // Paired with the FINISH broadcast in onPause, so each resume is matched by one pause.
        sendBroadcast(new Intent("com.sonyericsson.android.camera.intent.action.LAUNCH"));

        // Marks the receiver as registered so onPause unregisters it exactly once.
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        mReceiver = true;
        // Sets the enabled flag again, since onPause cleared it, and then starts a fresh 3-minute
        // countdown.
        enableAutoOffTimer();

        // A new listener is built on every resume because onPause drops it. enableOrientation must
        // therefore only be called between onResume and onPause.
        mOrientationListener = new OrientationEventListenerImpl(this);
        enableOrientation();
    }

    private class OrientationEventListenerImpl extends OrientationEventListener {
        public OrientationEventListenerImpl(Context context) {
            super(context);
        }

        public OrientationEventListenerImpl(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int degree) {
            // The raw degree is stored and the layout orientation is updated from it. It is
            // ORIENTATION_UNKNOWN while the device lies close to flat.
            mRotationDegree = degree;
            notifyOrientationChanged(getLayoutOrientation(degree));
        }
    } ;

    /**
     * Sets whenever this Activity became an active state.
     */
    private void onActivated() {
        pauseAudioPlayback();
        resumeAll();
    }

    /**
     * Pauses audio playback before camera activity starts.
     */
    public void pauseAudioPlayback() {
        // Playback is paused by broadcast first, and then audio focus is requested for the music
        // stream.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        sendBroadcast(intent);
        muteSound(AudioManager.STREAM_MUSIC);
    }

    /**
     * Pauses all, and does cleanup of this application.
     * @see #onResume()
     * @see #abort()
     * @see #disableAutoOffTimer()
     */
    @Override
    protected void onPause() {
        super.onPause();
        disableAutoOffTimer();
        // Releases the audio focus taken in pauseAudioPlayback.
        unmuteSound(AudioManager.STREAM_MUSIC);
        disableOrientation();
        mOrientationListener = null;

        sendBroadcast(new Intent("com.sonyericsson.android.camera.intent.action.FINISH"));
        if (mReceiver) {
            unregisterReceiver(mBroadcastReceiver);
            mReceiver = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mOrientationLisreners.clear();
        mSurfaceHolder = null;
        mCameraPhoneStateListener = null;
        mExternalStorageListeners.clear();
        mLvaListener = null;
        // After this, startAutoOffTimer can no longer start a timer.
        setOffTimerHandler(null);
    }

    /**
     * To add the orientation listener.
     */
    public void addOrienationListener(OrientationListener listener) {
        mOrientationLisreners.add(listener);
    }

    /**
     * To remove the orientation listener.
     */
    public void removeOrienationListener(OrientationListener listener) {
        mOrientationLisreners.remove(listener);
    }

    /**
     * For notifying the change of orientation to the listener.
     */
    private void notifyOrientationChanged(CameraConfig.LayoutOrientation orientation) {
        // Unknown is never stored, and repeating the same orientation notifies no one. A
        // 180-degree flip, such as Landscape to ReverseLandscape, still fires the landscape
        // callback again.
        if (orientation != mLastLayoutOrientation
                && orientation != CameraConfig.LayoutOrientation.Unknown) {
            mLastLayoutOrientation = orientation;
            switch (mLastLayoutOrientation) {
                case Portrait:
                case ReversePortrait:
                    for (OrientationListener l : mOrientationLisreners) {
                        l.onChangedPortrait();
                    }
                    break;
                case Landscape:
                case ReverseLandscape:
                    for (OrientationListener l : mOrientationLisreners) {
                        l.onChangedLandscape();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * To judge the change of orientation if it is in reverse direction.
     * @param prev previous orientation
     * @param present current orientation
     * @return true if the change is in reverse direction.
     */
    public static boolean isReverseRotation(CameraConfig.LayoutOrientation prev,
            CameraConfig.LayoutOrientation present) {
        // Only a 180-degree flip counts as reverse. A 90-degree turn, or an Unknown previous
        // orientation, gives false.
        if (prev == CameraConfig.LayoutOrientation.Landscape) {
            return present == CameraConfig.LayoutOrientation.ReverseLandscape;
        } else if (prev == CameraConfig.LayoutOrientation.ReverseLandscape) {
            return present == CameraConfig.LayoutOrientation.Landscape;
        } else if (prev == CameraConfig.LayoutOrientation.Portrait) {
            return present == CameraConfig.LayoutOrientation.ReversePortrait;
        } else if (prev == CameraConfig.LayoutOrientation.ReversePortrait) {
            return present == CameraConfig.LayoutOrientation.Portrait;
        } else {
            return false;
        }
    }

    /**
     * Adds listener(s) which listen(s) external storage mounted/unmounted
     * event.
     */
    public void addExternalMediaChangeListener(ExternalStorageListener listener) {
        // A listener that is already in the list is not added again.
        if (!mExternalStorageListeners.contains(listener)) {
            mExternalStorageListeners.add(listener);
        }
    }

    /**
     * Removes listener(s) which listen(s) external storage mounted/unmounted
     * event.
     */
    public void removeExternalMediaChangeListener(ExternalStorageListener listener) {
        if (mExternalStorageListeners.contains(listener)) {
            mExternalStorageListeners.remove(listener);
        }
    }

    /**
     * Sets the Call listener.
     *
     * @param listener the listener notified of call state changes
     */
    public final void setInternalPhoneStateListener(CameraInternalPhoneStateListener listener) {
        mCameraPhoneStateListener = listener;
    }

    /**
     * Sets the listener for LVA.
     *
     * @param listener the listener notified when the battery is low
     */
    public final void setLowBatteryAlarmListener(LowBatteryAlarmListener listener) {
        mLvaListener = listener;
    }

    /**
     * Resumes if sound is not forced or there is no phone call. Otherwise an
     * uncancelable error dialog is shown.
     */
    protected void resumeAllIfForceSoundOrNotCall() {
        if (mCameraConfigManager.isForceSound()) {
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                onActivated();
            } else {
                // The dialog is created only once and then reused. Its being non-null is what lets
                // the phone listener resume the activity when the call ends.
                if (mNoncancelableErrorDialog == null) {
                    mNoncancelableErrorDialog = getMessagePopup().showErrorUncancelable(
                            R.string.cam_strings_error_message_during_voice_call_txt,
                            R.string.cam_strings_error_message_during_voice_call_title_txt, true);
                }
                // The auto off timer keeps running while resume is blocked by a call, so the
                // activity still aborts after 3 minutes if the call lasts.
                enableAutoOffTimer();
            }
        } else {
            onActivated();
        }
    }

    private void muteSound(int stream) {
        // requestAudioFocus exists from API level 8 on. The flag prevents a second focus request
        // while focus is already held.
        if (Build.VERSION.SDK_INT >= 8 && !mAudioFocusGranted) {
            AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int ret = am.requestAudioFocus(null, stream, AudioManager.AUDIOFOCUS_GAIN);
                if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mAudioFocusGranted = true;
                }
            }
        }
    }

    private void unmuteSound(int stream) {
        if (Build.VERSION.SDK_INT >= 8) {
            AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // The null listener matches the null passed to requestAudioFocus. The flag is
                // cleared only when focus was actually released.
                int ret = am.abandonAudioFocus(null);
                if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mAudioFocusGranted = false;
                }
            }
        }
    }

    private class CameraPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // An idle state resumes the activity only if resume was blocked earlier by a
                    // call, which is shown by the error dialog. Every other idle notification is
                    // ignored.
                    if (mNoncancelableErrorDialog != null) {
                        onActivated();
                    }
                    return;
                case TelephonyManager.CALL_STATE_RINGING:
                    if (mCameraPhoneStateListener != null) {
                        mCameraPhoneStateListener.onRinging();
                    }
                    return;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (mCameraPhoneStateListener != null) {
                        mCameraPhoneStateListener.onOffHook();
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Handler of the auto off timer; aborts the activity when the timer expires.
     */
    public class AutoOffTimerHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                // Only message 1 triggers abort, and every other message is ignored.
                case 1:
                    abort();
                    break;
                default:
                    break;
            }
        }
    }

    /* BroadcastReceiver to receive LVA, User present and external media events. */
    private class BroadcastReceiverImpl extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_LOW)) {
                onBatteryLow();
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                onUserPresent();
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                onExternalStorageStateChanged(ExternalStorageListener.MEMORY_EVENT_MOUNTED, intent.getData());
            } else if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
                // A shared volume is reported to listeners as unmounted.
                onExternalStorageStateChanged(ExternalStorageListener.MEMORY_EVENT_UNMOUNTED, intent.getData());
            } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                onExternalStorageStateChanged(ExternalStorageListener.MEMORY_EVENT_EJECT, intent.getData());
            }
        }
    } ;

    /*
     * When the application is running foreground,
     * receive the event of the insertion/removal of an external memory media.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiverImpl();
}

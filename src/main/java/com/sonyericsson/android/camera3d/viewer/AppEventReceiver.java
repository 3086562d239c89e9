package com.sonyericsson.android.camera3d.viewer;

import com.sonyericsson.android.camera3d.viewer.service.HdmiConnectionFor3dOutput;
import com.sonyericsson.android.camera3d.viewer.service.StorageEventReceiver;
import com.sonyericsson.android.camera3d.viewer.service.TiltDetector;

/**
 * {@link AppEventReceiver} is abstract event receiver class.<br>
 *
 */
public abstract class AppEventReceiver {

    private static final String TAG = "AppEventReceiver";

    /**
     * Notifies resume event to self. Please override {@link #onResume(DataStore)}.
     *
     * @param dataStore represents application data.
     */
    public final void notifyResume(DataStore dataStore) {
        // Every notify method is final and only forwards to its protected hook. The hooks default
        // to empty, so subclasses override just the events they handle, and the dispatch entry
        // point cannot be replaced. AppController calls these for both services and layers.
        onResume(dataStore);
    }

    /**
     * Notifies pause event to self. Please override {@link #onPause(DataStore)}.
     *
     * @param dataStore represents application data.
     */
    public final void notifyPause(DataStore dataStore) {
        onPause(dataStore);
    }

    /**
     * Notifies hdmi event to self. Please override
     * {@link #onChangeHdmiState(HdmiConnectionFor3dOutput, Constants.OutputMode)}.
     *
     * @param hdmiConnection represents hdmi connection.
     * @param mode to set.
     */
    public final void notifyChangeHdmiState(HdmiConnectionFor3dOutput hdmiConnection,
            Constants.OutputMode mode) {
        onChangeHdmiState(hdmiConnection, mode);
    }

    /**
     * Notifies Storage event to self. Please override
     * {@link #onChangeStorageState(StorageEventReceiver, boolean)}.
     *
     * @param receiver for storages
     * @param enable whether enable event handling.
     */
    public final void notifyChangeStorageState(StorageEventReceiver receiver, boolean enable) {
        // enable is true on mount and false on unmount.
        onChangeStorageState(receiver, enable);
    }

    /**
     * Notifies start scanning storage event to self. Please override
     * {@link #onStartScanning(StorageEventReceiver)}.
     * @param sender of the event
     */
    public final void notifyStartScanning(StorageEventReceiver sender) {
        onStartScanning(sender);
    }

    /**
     * Notifies finish scanning storage event to self. Please override
     * {@link #onFinishScanning(StorageEventReceiver)}.
     *
     * @param receiver for storages
     */
    public final void notifyFinishScanning(StorageEventReceiver receiver) {
        // AppController calls this only when the provider count differs from the loaded set.
        onFinishScanning(receiver);
    }

    /**
     * Notifies tilting event to self. Please override
     * {@link #onTilting(TiltDetector, int)}.
     *
     * @param sender of the event
     * @param currentOrientation current tilt orientation
     */
    public final void notifyTilting(TiltDetector sender, int currentOrientation) {
        // currentOrientation is passed through unchanged from the TiltDetector.
        onTilting(sender, currentOrientation);
    }

    /**
     * Calls in {@link #notifyResume(DataStore)}.
     *
     * @param dataStore represents application data.
     */
    protected void onResume(DataStore dataStore) {
    }

    /**
     * Calls in {@link #notifyPause(DataStore)}.
     *
     * @param dataStore represents application data.
     */
    protected void onPause(DataStore dataStore) {
    }

    /**
     * Calls in {@link #notifyChangeHdmiState(HdmiConnectionFor3dOutput, Constants.OutputMode)}.
     *
     * @param hdmiConnection represents hdmi connection.
     * @param mode to set.
     */
    protected void onChangeHdmiState(HdmiConnectionFor3dOutput hdmiConnection,
            Constants.OutputMode mode) {
    }

    /**
     * Calls in {@link #notifyChangeStorageState(StorageEventReceiver, boolean)}.
     *
     * @param receiver for storages.
     * @param enable whether enable events.
     */
    protected void onChangeStorageState(StorageEventReceiver receiver, boolean enable) {
    }

    /**
     * Called by {@link #notifyStartScanning(StorageEventReceiver)}.
     * @param sender of the event.
     */
    protected void onStartScanning(StorageEventReceiver sender) {
    }

    /**
     * Calls by {@link #notifyFinishScanning(StorageEventReceiver)}.
     *
     * @param receiver for storages.
     */
    protected void onFinishScanning(StorageEventReceiver receiver) {
    }

    /**
     * Calls by
     * {@link #notifyTilting(TiltDetector, int)}.
     *
     * @param sender of the event
     * @param currentOrientation current tilt orientation
     */
    protected void onTilting(TiltDetector sender, int currentOrientation) {
    }

    /**
     * Returns name of this receiver.
     *
     * @return simple class name.
     */
    protected String getName() {
        // Uses the runtime class, so subclasses report their own name.
        return getClass().getSimpleName();
    }
}

/*
 * Routes viewer commands and system events between a stack of layers, a shared data store and the
 * HDMI, tilt, screen-timeout, touch-guard and storage services. Navigation commands change the
 * current content in the data store and then show, update or close layers. Resume, pause, HDMI,
 * storage, scanning and tilt events fan out first to the event receivers in their fixed list order
 * and then to each layer in the stack. When a deletion leaves no active layer, or a deferred close
 * empties the stack, the finish listener is told.
 */
package com.sonyericsson.android.camera3d.viewer;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.viewer.layer.LayerFactory;
import com.sonyericsson.android.camera3d.viewer.model.MpoContent;
import com.sonyericsson.android.camera3d.viewer.model.MpoInfoRetriever;
import com.sonyericsson.android.camera3d.viewer.service.HdmiConnectionFor3dOutput;
import com.sonyericsson.android.camera3d.viewer.service.ProviderAccessGateway;
import com.sonyericsson.android.camera3d.viewer.service.ScreenTimeout;
import com.sonyericsson.android.camera3d.viewer.service.StorageEventReceiver;
import com.sonyericsson.android.camera3d.viewer.service.TiltDetector;
import com.sonyericsson.android.camera3d.viewer.view.TouchEventGuardView;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link AppController} controls application.<br>
 * Usually this controls layers.
 */
public class AppController implements Mediator,
        HdmiConnectionFor3dOutput.HdmiConnectionListenerFor3dOutput,
        StorageEventReceiver.StorageEventListener,
        TiltDetector.TiltListener {

    /**
     * Listener of finish application.
     */
    public interface OnFinishListener {

        /**
         * Notify finish application.
         *
         * @param sender instance.
         */
        void onFinish(AppController sender);
    }

    private static final String TAG = "AppController";

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs this controller; close() uses it to defer layer removal.
     */
    private final Handler mHandler = new Handler();

    private final LayerFactory mLayerFactory;
    private final AppLayerStack mLayers;
    private final HdmiConnectionFor3dOutput mHdmiConnection;
    private final TiltDetector mTiltDetector;
    private final ScreenTimeout mScreenTimeout;
    private final TouchEventGuardView.TouchEventGuard mTouchEventGuard;
    private final StorageEventReceiver mStorageEventReceiver;
    private final DataStore mDataStore;
    /**
     * Non-layer receivers, always notified before any layer and in the constructor's order: data
     * store, HDMI connection, screen timeout, tilt detector, storage receiver.
     */
    private final List<AppEventReceiver> mEventReceivers;

    private final OnFinishListener mOnFinishListener;

    /**
     * Constructor of {@link AppController}.
     *
     * @param onFinishListener to finish.
     * @param layerFactory creator of layer instance.
     * @param hdmiConnection represents hdmi connection.
     * @param tiltDetector represents tilt sensor.
     * @param screenTimeout represents screen timeout.
     * @param touchEventGuard represents touch event guard.
     * @param storageEventReceiver represents storage event receiver.
     * @param dataStore represents application data.
     */
    protected AppController(OnFinishListener onFinishListener, LayerFactory layerFactory,
            HdmiConnectionFor3dOutput hdmiConnection, TiltDetector tiltDetector,
            ScreenTimeout screenTimeout, TouchEventGuardView.TouchEventGuard touchEventGuard,
            StorageEventReceiver storageEventReceiver, DataStore dataStore) {
        mOnFinishListener = onFinishListener;

        mLayerFactory = layerFactory;
        mHdmiConnection = hdmiConnection;
        // The controller listens to the HDMI connection and the storage receiver from construction
        // on, but to the tilt detector only once startTilting passes itself in.
        mHdmiConnection.setHdmiConnectionListenerFor3dOutput(this);
        mTiltDetector = tiltDetector;
        mScreenTimeout = screenTimeout;
        mTouchEventGuard = touchEventGuard;
        mStorageEventReceiver = storageEventReceiver;
        mStorageEventReceiver.setListener(this);
        mDataStore = dataStore;

        mEventReceivers = new ArrayList<AppEventReceiver>();
        mEventReceivers.add(mDataStore);
        mEventReceivers.add(mHdmiConnection);
        mEventReceivers.add(mScreenTimeout);
        mEventReceivers.add(mTiltDetector);
        mEventReceivers.add(mStorageEventReceiver);
        mLayers = new AppLayerStack();
    }

    @Override
    public void play() {
        // Does nothing without current content; otherwise the player layer type follows the
        // content's MPO type and it opens with the connection's current output mode.
        final MpoContent content = mDataStore.getCurrentContent();
        if (content != null) {
            mLayers.show(mLayerFactory.createPlayerLayer(content.getMpoType()), mDataStore,
                    mHdmiConnection.getOutputMode());
        }
    }

    @Override
    public void play(int index) {
        mDataStore.setCurrentContent(index);
        play();
    }

    @Override
    public void browse() {
        mLayers.show(mLayerFactory.createBrowserLayer(), mDataStore,
                mHdmiConnection.getOutputMode());
        // Previous content is cleared only after the browser layer has been shown.
        mDataStore.clearPreviousContent();
    }

    @Override
    public void startTilting(int left, int right) {
        mTiltDetector.start(left, right, this);
    }

    @Override
    public void stopTilting() {
        mTiltDetector.stop();
    }

    @Override
    public void delete(boolean deleteAll) {
        final MpoContent content = mDataStore.getCurrentContent();
        if (content != null) {
            // The index is read before deleting, and the retriever is reset so getContentCount
            // reflects the deletion. If the old index is still in range it is selected again;
            // otherwise the top layer closes. For example, deleting index 4 of 5 items leaves 4
            // items, and 4 is not below 4, so the top layer closes.
            int currentIndex = content.getIndex();
            content.delete(mDataStore.getProvider(), deleteAll);
            mDataStore.resetMpoInfoRetriever();
            if (currentIndex != -1
                    && currentIndex < mDataStore.getContentCount()) {
                mDataStore.setCurrentContent(currentIndex);
            } else {
                mLayers.close(mDataStore);
            }

            // With no active layer left, nothing can show the result, so the finish listener is
            // called; otherwise the active layer redraws from the updated store.
            final AppLayer activeLayer = mLayers.getActiveLayer();
            if (activeLayer != null) {
                activeLayer.update(mDataStore);

            } else {
                mOnFinishListener.onFinish(this);
            }
        }
    }

    @Override
    public boolean closeActiveLayer() {
        // Closes the top layer and returns true only if some layer is still active afterwards.
        mLayers.close(mDataStore);
        final boolean navigate;
        AppLayer activeLayer = mLayers.getActiveLayer();
        if (activeLayer != null) {
            navigate = true;
        } else {
            navigate = false;
        }
        return navigate;
    }

    @Override
    public void close(final AppLayer layer, final boolean finishIfEmpty) {
        // Removal runs later on the handler's thread but ahead of other queued messages, so a
        // layer can ask to close itself from inside its own callbacks. The finish listener fires
        // only when requested and the stack is then empty.
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                mLayers.close(mDataStore, layer);
                if (finishIfEmpty && mLayers.getCount() == 0) {
                    mOnFinishListener.onFinish(AppController.this);
                }
            }
        });
    }

    /**
     * Closes all layers.
     */
    public void closeLayers() {
        // Each close call removes the top layer, so the loop ends once the stack is empty.
        while (!mLayers.isEmpty()) {
            mLayers.close(mDataStore);
        }
    }

    /**
     * Returns whether a layer exists.
     *
     * @return {@code true} if a layer exists. Otherwise {@code false}.
     */
    public boolean hasLayer() {
        return !mLayers.isEmpty();
    }

    @Override
    public void next() {
        final MpoContent content = mDataStore.getCurrentContent();
        if (content != null) {
            int currentIndex = content.getIndex();
            // An index of -1 means the content has no position, so stepping is skipped; the layer
            // is updated only when setCurrentContent accepts the new index.
            if (currentIndex != -1) {
                if (mDataStore.setCurrentContent(currentIndex + 1)) {
                    AppLayer activeLayer = mLayers.getActiveLayer();
                    if (activeLayer != null) {
                        activeLayer.update(mDataStore);
                    }
                }
            }
        }
    }

    @Override
    public void previous() {
        final MpoContent content = mDataStore.getCurrentContent();
        if (content != null) {
            int currentIndex = content.getIndex();
            // Same steps as next, with index - 1.
            if (currentIndex != -1) {
                if (mDataStore.setCurrentContent(currentIndex - 1)) {
                    AppLayer activeLayer = mLayers.getActiveLayer();
                    if (activeLayer != null) {
                        activeLayer.update(mDataStore);
                    }
                }
            }
        }
    }

    /**
     * Notifies resume to elements.
     */
    public void onResume() {
        // Receivers resume before any layer, and only after all have resumed does the active layer
        // refresh from the data store.
        for (AppEventReceiver receiver : mEventReceivers) {
            receiver.notifyResume(mDataStore);
        }

        for (AppLayer layer : mLayers.toCollection()) {
            layer.notifyResume(mDataStore);
        }

        final AppLayer activeLayer = mLayers.getActiveLayer();
        if (activeLayer != null) {
            activeLayer.update(mDataStore);
        }
    }

    /**
     * Notifies pause to elements.
     */
    public void onPause() {
        // Same order as onResume, receivers then layers, but no layer is updated.
        for (AppEventReceiver receiver : mEventReceivers) {
            receiver.notifyPause(mDataStore);
        }

        for (AppLayer layer : mLayers.toCollection()) {
            layer.notifyPause(mDataStore);
        }
    }

    /**
     * Processes back pressed event.
     *
     * @return {@code true} if the event was handled. Otherwise {@code false}.
     */
    public boolean onBackPressed() {
        // While the HDMI service is in SERVICE_TO_SET_3D, the press counts as handled without
        // closing anything. Otherwise the top layer closes only if at least two layers are open;
        // with one or none, false leaves the press to the caller.
        boolean result = true;
        if (mHdmiConnection.getServiceState()
                != HdmiConnectionFor3dOutput.ServiceState.SERVICE_TO_SET_3D) {
            if (mLayers.getCount() > 1) {
                mLayers.close(mDataStore);

            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Processes key event.
     *
     * @param event to process.
     * @return {@code true} if processed layer exists. Otherwise {@code false}.
     */
    public boolean onKey(KeyEvent event) {
        return mLayers.sendKeyEvent(event);
    }

    /**
     * Processes touch event.
     *
     * @param event to process.
     * @return {@code true} if processed layer exists. Otherwise {@code false}.
     */
    public boolean onTouch(MotionEvent event) {
        return mLayers.sendTouchEvent(event);
    }

    /**
     * Returns whether key is enable.
     *
     * @param event to process.
     * @return {@code true} if key is enable. Otherwise {@code false}.
     */
    public boolean isEnableKey(KeyEvent event) {
        boolean enable = false;
        // The allowed key set depends on whether the HDMI connection currently outputs 3D.
        if (mHdmiConnection.getOutputMode().is3D()) {
            if (Constants.ENABLE_KEYCODE_IN3D.contains(event.getKeyCode())) {
                enable = true;
            }
        } else {
            if (Constants.ENABLE_KEYCODE_IN2D.contains(event.getKeyCode())) {
                enable = true;
            }
        }
        return enable;
    }

    @Override
    public void onHdmiConnected() {
        boolean is3d;
        // Only PANORAMA3D content turns on 3DTV output; touches are then rejected whenever the
        // connection reports 3D output.
        if (mDataStore.getMode() == Constants.Camera3DMpoType.PANORAMA3D) {
            is3d = true;

        } else {
            is3d = false;
        }

        if (is3d) { // 3DTV
            mHdmiConnection.set3DTVOutput(true);
        }

        mTouchEventGuard.rejectTouchEvent(
                mHdmiConnection.isOutput3d());

        // In case of 3DTV connection and within timeout of OSD info@3D (SERVICE_TO_SET_3D)
        // we do not set output mode of layers yet.
        // Otherwise layers are notified, with 2D output unless 3D output is set.
        if (!(is3d && (mHdmiConnection.getServiceState()
                == HdmiConnectionFor3dOutput.ServiceState.SERVICE_TO_SET_3D))) {
            // Inside this block, panorama content passes the connection's output mode to the
            // layers, and any other content passes OUTPUT_2D.
            Constants.OutputMode mode = Constants.OutputMode.OUTPUT_2D;
            if (is3d && (mHdmiConnection.getServiceState()
                    != HdmiConnectionFor3dOutput.ServiceState.SERVICE_TO_SET_3D)) {
                mode = mHdmiConnection.getOutputMode();
            }
            setOutputModeOfLayers(mode);
        }
    }

    @Override
    public void onHdmiDisconnected() {
        // Touch is allowed again, and receivers and layers are told OUTPUT_2D before the
        // connection's own output mode is set to 2D.
        mTouchEventGuard.rejectTouchEvent(false);
        setOutputModeOfLayers(Constants.OutputMode.OUTPUT_2D);
        mHdmiConnection.setOutputMode(Constants.OutputMode.OUTPUT_2D);
    }

    @Override
    public void on3dInformationDialogTimeout() {
        // Completes the step held back in onHdmiConnected: turns 3DTV output on, then applies the
        // resulting output mode to touch handling, receivers and layers.
        mHdmiConnection.set3DTVOutput(true);
        mTouchEventGuard.rejectTouchEvent(mHdmiConnection.isOutput3d());
        setOutputModeOfLayers(mHdmiConnection.getOutputMode());
    }

    /**
     * Sets output mode of layer.
     *
     * @param mode to set.
     */
    public void setOutputModeOfLayers(Constants.OutputMode mode) {
        // The HDMI connection is itself in the receiver list, so it also gets this notification.
        for (AppEventReceiver receiver : mEventReceivers) {
            receiver.notifyChangeHdmiState(mHdmiConnection, mode);
        }

        for (AppLayer layer : mLayers.toCollection()) {
            layer.notifyChangeHdmiState(mHdmiConnection, mode);
        }
    }

    @Override
    public void onMounted(StorageEventReceiver sender, String storagePath) {
        // The storage path is not used; receivers and layers only learn that storage became
        // available.
        for (AppEventReceiver receiver : mEventReceivers) {
            receiver.notifyChangeStorageState(sender, true);
        }

        for (AppLayer layer : mLayers.toCollection()) {
            layer.notifyChangeStorageState(sender, true);
        }
    }

    @Override
    public void onUnmounted(StorageEventReceiver sender, String storagePath) {
        // Same as onMounted, with availability false.
        for (AppEventReceiver receiver : mEventReceivers) {
            receiver.notifyChangeStorageState(sender, false);
        }

        for (AppLayer layer : mLayers.toCollection()) {
            layer.notifyChangeStorageState(sender, false);
        }
    }

    @Override
    public void onFinishScanning(StorageEventReceiver sender) {
        ProviderAccessGateway providerAccess = mDataStore.getProvider();
        final int count = providerAccess.getCount(mDataStore.getMode());
        MpoInfoRetriever currentSet = mDataStore.getMpoInfoRetriever();
        // Notifies only when the provider's count for the current mode differs from the
        // retriever's: 12 items against a retriever holding 10 notifies, 10 against 10 returns.
        // Without a retriever nothing is notified.
        if (currentSet == null || count == currentSet.getCount()) {
            return;
        }
        for (AppEventReceiver receiver : mEventReceivers) {
            receiver.notifyFinishScanning(sender);
        }

        for (AppLayer layer : mLayers.toCollection()) {
            layer.notifyFinishScanning(sender);
        }
    }

    @Override
    public void onUpdated(TiltDetector sender, int currentOrientation) {
        // Logs the orientation, then passes it to receivers and then layers.
        CameraLogger.d(TAG, "AppController#onUpdated:", currentOrientation);
        for (AppEventReceiver receiver : mEventReceivers) {
            receiver.notifyTilting(sender, currentOrientation);
        }

        for (AppLayer layer : mLayers.toCollection()) {
            layer.notifyTilting(sender, currentOrientation);
        }
    }

    /**
     * Processes on window focus changed event.
     *
     * @param hasFocus whether app has focus.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            // Losing focus after 3D was set turns 3DTV output off, allows touch, and drops
            // receivers and layers to OUTPUT_2D.
            if (mHdmiConnection != null && (mHdmiConnection.getServiceState()
                    == HdmiConnectionFor3dOutput.ServiceState.SERVICE_3D_SET_DONE)) {
                mHdmiConnection.set3DTVOutput(false);
                mTouchEventGuard.rejectTouchEvent(false);
                setOutputModeOfLayers(Constants.OutputMode.OUTPUT_2D);
            }
        } else {
            // 3DTV connection case and the viewer got focus back:
            // set 3D output for the layers now.
            if (mHdmiConnection != null && (mHdmiConnection.getServiceState()
                    == HdmiConnectionFor3dOutput.ServiceState.SERVICE_2D_SET_DONE)
                    && mDataStore.getMode() == Constants.Camera3DMpoType.PANORAMA3D) {
                // Regaining focus after 2D was set restores 3D only for panorama content, in the
                // same steps as on3dInformationDialogTimeout.
                mHdmiConnection.set3DTVOutput(true);
                mTouchEventGuard.rejectTouchEvent(mHdmiConnection.isOutput3d());
                setOutputModeOfLayers(mHdmiConnection.getOutputMode());
            }
        }
    }
}

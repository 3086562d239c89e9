package com.sonyericsson.android.camera3d.viewer.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.hdmi.controlservice.IHDMIControlService;

/**
 * HDMI connection related implementation
 */
public class HdmiConnection {

    /**
     * Listener for HDMI connection
     */
    public interface HdmiConnectionListener {
        /**
         * Called when the phone is connected to the output device (HDMI state
         * extra is HDMI_IN_USE)
         */
        void onHdmiConnected();

        /**
         * Called when the phone is disconnected from the output device (HDMI
         * state extra is HDMI_OFF)
         */
        void onHdmiDisconnected();
    }

    /**
     * HMDI state value for off
     */
    public static final int HDMI_STATE_OFF = 0;

    /**
     * HMDI state value for not connected
     */
    public static final int HDMI_NOT_CONNECTED = 1;

    /**
     * HMDI state enum for connected value
     */
    public static final int HDMI_CONNECTED = 2;

    /**
     * HMDI state enum for disconnected value
     */
    public static final int HDMI_DISCONNECTED = 3;

    /**
     * HMDI state enum for ready Edid value
     */
    public static final int HDMI_READY_FOR_EDID = 4;

    /**
     * HMDI state enum for ready
     */
    public static final int HDMI_READY = 5;

    /**
     * HMDI state enum for HDMI_IN_USE
     */
    public static final int HDMI_IN_USE = 6;

    /**
     * This action string is also the intent used to bind the control service in startHdmiService.
     */
    private static final String HDMI_SERVICE_ACTION = "com.sonyericsson.hdmi.controlservice.IHDMIControlService";

    private static final String TAG = "HdmiConnection";

    private IHDMIControlService mHDMICtrlService;

    private Context mContext;

    private HdmiConnectionListener mListener;

    /**
     * Constructor
     *
     * @param context Application context
     */
    public HdmiConnection(Context context) {
        mContext = context;
    }

    /**
     * Get HDMI state information
     *
     * @return {@link #HDMI_STATE_OFF}, {@link #HDMI_NOT_CONNECTED},
     *         {@link #HDMI_CONNECTED}, {@link #HDMI_DISCONNECTED},
     *         {@link #HDMI_READY_FOR_EDID}, {@link #HDMI_READY},
     *         {@link #HDMI_IN_USE}
     */
    public int getHdmiState() {
        // Falls back to 0, the value of HDMI_STATE_OFF, when no service is bound or the remote
        // call fails, so callers see "off" in both cases.
        int hdmiState = 0;
        if (mHDMICtrlService != null) {
            try {
                hdmiState = mHDMICtrlService.getCurrentState();
            } catch (RemoteException e) {
                CameraLogger.e(TAG, "get state failed");
            }
        }

        return hdmiState;
    }

    /**
     * Release references
     */
    public void release() {
        // This only drops references and neither unbinds nor unregisters. Because finishService
        // skips all work once mContext is null, call finishService before this.
        mListener = null;
        mHDMICtrlService = null;
        mContext = null;
    }

    /**
     * Set HDMI connection listener
     *
     * @param listener {@link HdmiConnectionListener}
     */
    public void setHdmiConnectionListener(HdmiConnectionListener listener) {
        mListener = listener;
    }

    /**
     * Get IHDMIControlService
     *
     * @return IHDMIControlService
     */
    public IHDMIControlService getIHDMIControlService() {
        return mHDMICtrlService;
    }

    /**
     * Start HDMI control service
     *
     * @return connection status
     */
    public ConnectionStatus startHdmiService() {

        // Binding is tried only from NOT_STARTED. After FAILED or SUCCEEDED, repeat calls return
        // the stored status until finishService resets it.
        if (mConnectionStatus == ConnectionStatus.NOT_STARTED) {
            Intent intent = new Intent(HDMI_SERVICE_ACTION);
            boolean bindHdmiServiceResult = false;
            try {
                // Flags 0 leaves out BIND_AUTO_CREATE. An exception here and a false result both
                // end in FAILED.
                bindHdmiServiceResult = mContext.bindService(intent, mServiceConnection, 0);
            } catch (Exception ex) {
                mConnectionStatus = ConnectionStatus.FAILED;
            }

            if (bindHdmiServiceResult) {
                // The receiver is registered only after a successful bind, which is why
                // finishService tolerates unregistering a receiver that was never registered.
                registerHdmiBroadcastReceiver();
                mConnectionStatus = ConnectionStatus.SUCCEEDED;
            } else {
                mConnectionStatus = ConnectionStatus.FAILED;
            }
        }
        ConnectionStatus status = mConnectionStatus;
        return status;
    }

    /**
     * Finish HDMI control service
     */
    public void finishService() {
        if (mContext != null) {
            try {
                mContext.unregisterReceiver(mBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }

            mContext.unbindService(mServiceConnection);
        }

        // Resetting the status lets the next startHdmiService bind again.
        mConnectionStatus = ConnectionStatus.NOT_STARTED;
    }

    /**
     * Status of HDMI connection
     */
    public enum ConnectionStatus {
        /**
         * Connection not started yet
         */
        NOT_STARTED,

        /**
         * Failed to establish connection
         */
        FAILED,

        /**
         * Connection established successfully
         */
        SUCCEEDED
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only the NOT_CONNECTED state is reported on connect, as a disconnect. A device
            // already in use gets no connect callback here; that comes from the broadcast.
            mHDMICtrlService = IHDMIControlService.Stub.asInterface(service);
            if (mHDMICtrlService != null && getHdmiState() == HDMI_NOT_CONNECTED &&
                    mListener != null) {
                mListener.onHdmiDisconnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This method is called in unexpected case. This means HDMI
            // function shall not be used.
            CameraLogger.e(TAG, "onServiceDisconnected is called");
            // With the service cleared, getHdmiState returns 0 and the receiver ignores later
            // broadcasts.
            mHDMICtrlService = null;
            if (mListener != null) {
                mListener.onHdmiDisconnected();
            }
        }
    };

    private ConnectionStatus mConnectionStatus = ConnectionStatus.NOT_STARTED;

    private void registerHdmiBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter(HdmiConnectionWrapper.ACTION_HDMI_EVENT);
        mContext.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context content, Intent intent) {
            // Broadcasts are dropped until both a listener is set and the service is bound.
            if (mListener == null || mHDMICtrlService == null) {
                return;
            }

            Bundle extra = intent.getExtras();
            if (extra == null) {
                CameraLogger.e(TAG, "invalidate indent, extra is null");
                return;
            }

            // The state extra is expected to be a String; only the IN_USE and OFF values map to
            // callbacks, and any other value is logged.
            String hdmiIntentExtra = (String)extra.get(HdmiConnectionWrapper.EXTRA_HDMI_STATE);
            if (hdmiIntentExtra == null) {
                CameraLogger.e(TAG, "invalid extra, get Hdmi.EXTRA_HDMI_STATE returns null");
            } else if (hdmiIntentExtra.equals(HdmiConnectionWrapper.EXTRA_HDMI_STATE_IN_USE)) {
                mListener.onHdmiConnected();
            } else if (hdmiIntentExtra
                    .equals(HdmiConnectionWrapper.EXTRA_HDMI_STATE_OFF)) {
                mListener.onHdmiDisconnected();
            } else {
                CameraLogger.e(TAG, "invalidate indent, extra value =", hdmiIntentExtra);
            }
        }
    };

}

/*
 * Drives stereoscopic HDMI output on top of HdmiConnection and acts as that connection's listener,
 * forwarding connect and disconnect events to its own listener. onResume binds the control service
 * and onPause switches 3D back to 2D and unbinds, with mServiceState recording the progress of
 * each step. When the phone connects, the TV's EDID picks mOutputMode, and set3DTVOutput turns
 * that mode into a format value sent to the service. The first request to enable 3D only shows a
 * two-second notice dialog, whose timeout is reported through the Handler.
 */
package com.sonyericsson.android.camera3d.viewer.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.viewer.AppEventReceiver;
import com.sonyericsson.android.camera3d.viewer.Constants;
import com.sonyericsson.android.camera3d.viewer.DataStore;

/**
 * Enable stereoscopic output via HDMI cable
 */
public class HdmiConnectionFor3dOutput extends AppEventReceiver implements
        HdmiConnection.HdmiConnectionListener {

    /**
     * Listener interface for HDMI 3D output events
     */
    public interface HdmiConnectionListenerFor3dOutput extends
            HdmiConnection.HdmiConnectionListener {

        /**
         * Called when the 3D information dialog is timed out. The 3D
         * information dialog is shown for 2 seconds.
         */
        void on3dInformationDialogTimeout();
    };

    /**
     * HDMI service state
     */
    public static enum ServiceState {
        /**
         * The device does not support the HDMI output.
         */
        SERVICE_NOT_SUPPORT_HDMI,

        /**
         * The bind servicer is successful
         */
        SERVICE_BIND_SUCCESS,

        /**
         * The service is not bound.
         */
        SERVICE_NOT_BIND,

        /**
         * Its state switching to 2D.
         */
        SERVICE_TO_SET_2D,

        /**
         * Its state switching to 3D.
         */
        SERVICE_TO_SET_3D,

        /**
         * 2D setting done
         */
        SERVICE_2D_SET_DONE,

        /**
         * 3D setting done
         */
        SERVICE_3D_SET_DONE
    }

    private static final String TAG = "HdmiConnectionFor3dOutput";

    /**
     * Parameter name passed to setAvOutputParam together with the format value chosen in
     * set3DTVOutput.
     */
    private static String HDMI_3D_FORMAT = "HDMI_3D_Format";

    private Context mContextReference = null;

    /**
     * Filled by checkTVOutputMode on connection or by setOutputMode; while it is OUTPUT_NONE,
     * set3DTVOutput does nothing.
     */
    private Constants.OutputMode mOutputMode = Constants.OutputMode.OUTPUT_NONE;

    private final HdmiConnection mHdmiConnection;

    private HdmiConnectionListenerFor3dOutput mHdmiConnectionListener;

    private Dialog mDialog = null;

    /**
     * Starts as SERVICE_NOT_SUPPORT_HDMI, so onPause returns early until startHdmiCtrlService has
     * bound the service.
     */
    private ServiceState mServiceState = ServiceState.SERVICE_NOT_SUPPORT_HDMI;

    private static final int MESSAGE_ALERT_TIMEOUT = 1;

    private static final int DISPLAY_DURATION = 2000;

    /**
     * Only ever set to true, so the 3D notice dialog appears at most once for each instance.
     */
    private boolean mAlertDisplayed = false;

    /**
     * Overrides dispatchMessage rather than handleMessage, so the timeout message is handled here
     * before any callback or handleMessage.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ALERT_TIMEOUT: {
                    // The listener is cleared by release, so a timeout arriving afterwards is
                    // dropped.
                    if (mHdmiConnectionListener != null) {
                        mHdmiConnectionListener.on3dInformationDialogTimeout();
                    }
                    break;
                }

                default:
                    super.dispatchMessage(msg);
                    break;
            }
        }
    };

    /**
     * Constructor
     *
     * @param context Application context
     */
    public HdmiConnectionFor3dOutput(Context context) {
        mContextReference = context;
        mHdmiConnection = new HdmiConnection(mContextReference);
        // This object receives the raw HDMI events and passes them on after its own handling.
        mHdmiConnection.setHdmiConnectionListener(this);
    }

    /**
     * Get the HDMI state.
     *
     * @return {@link ServiceState}
     */
    public ServiceState getServiceState() {
        return mServiceState;
    }

    /**
     * Whether 3D output is being set or has been set.
     *
     * @return returns true if the output state is one of SERVICE_TO_SET_3D or SERVICE_3D_SET_DONE
     */
    public boolean isOutput3d() {
        return mServiceState == ServiceState.SERVICE_TO_SET_3D ||
                mServiceState == ServiceState.SERVICE_3D_SET_DONE;
    }

    /**
     * Set HDMI connection listener
     *
     * @param listener {@link HdmiConnectionListenerFor3dOutput}
     */
    public void setHdmiConnectionListenerFor3dOutput(HdmiConnectionListenerFor3dOutput listener) {
        if (listener == null) {
            CameraLogger.e(TAG, "set null listener for 3d");
        } else {
            mHdmiConnectionListener = listener;
        }
    }

    /**
     * Set 3D output
     *
     * @param onOffFlag enable 3D output via HDMI
     */
    public void set3DTVOutput(boolean onOffFlag) {
        // Without a bound service getHdmiState returns 0 (HDMI_STATE_OFF), so nothing is sent
        // until the TV reports ready or in use.
        int stat = mHdmiConnection.getHdmiState();
        if (stat != HdmiConnection.HDMI_READY && stat != HdmiConnection.HDMI_IN_USE) {
            return;
        }
        if (mOutputMode == Constants.OutputMode.OUTPUT_NONE) {
            return;
        }

        // The first enable request for a 3D mode only shows the notice and marks
        // SERVICE_TO_SET_3D; no format is sent to the service on this call.
        if (!mAlertDisplayed && onOffFlag && mOutputMode != Constants.OutputMode.OUTPUT_2D) {
            // No information is displayed yet...
            start3DOutputWithAlert();
        } else {
            int settingValue = 0;

            if (onOffFlag) {
                // Select the format from the output mode
                if (mOutputMode == Constants.OutputMode.OUTPUT_3D_SIDE_BY_SIDE) {
                    // Example: side-by-side sends 2 and moves through SERVICE_TO_SET_3D to
                    // SERVICE_3D_SET_DONE after a successful call.
                    settingValue = 2;
                    mServiceState = ServiceState.SERVICE_TO_SET_3D;
                } else if (mOutputMode == Constants.OutputMode.OUTPUT_3D_TOP_AND_BOTTOM) {
                    settingValue = 3;
                    mServiceState = ServiceState.SERVICE_TO_SET_3D;
                } else if (mOutputMode == Constants.OutputMode.OUTPUT_2D) {
                    settingValue = 0;
                    mServiceState = ServiceState.SERVICE_TO_SET_2D;
                } else {
                    // OUTPUT_NONE
                    return;
                }
            } else {
                // OFF
                settingValue = 0;
                mServiceState = ServiceState.SERVICE_TO_SET_2D;
            }

            // Any notice still showing is closed once the format is actually applied.
            if (null != mDialog) {
                mDialog.dismiss();
                mDialog = null;
            }

            try {
                mHdmiConnection.getIHDMIControlService().setAvOutputParam(HDMI_3D_FORMAT,
                        settingValue);
            } catch (RemoteException e) {
                // On a remote failure the state stays at the SERVICE_TO_SET value, so isOutput3d
                // may still report true.
                return;
            }

            // A value of 0 is sent both for 2D mode and for turning output off, and both end as
            // SERVICE_2D_SET_DONE.
            if (settingValue == 0) {
                mServiceState = ServiceState.SERVICE_2D_SET_DONE;
            } else {
                mServiceState = ServiceState.SERVICE_3D_SET_DONE;
            }
        }
    }

    @Override
    public void onPause(DataStore dataStore) {
        if (mServiceState == ServiceState.SERVICE_NOT_SUPPORT_HDMI) {
            return;
        }

        // Drops a pending dialog timeout so the listener is not called while paused.
        mHandler.removeMessages(MESSAGE_ALERT_TIMEOUT);
        // 2D
        if (isOutput3d()) {
            // The TV is returned to 2D before the service is unbound, because set3DTVOutput needs
            // the bound service.
            set3DTVOutput(false);
        }
        mHdmiConnection.finishService();
        // Leaving SERVICE_3D_SET_DONE here lets the next onResume bind again.
        mServiceState = ServiceState.SERVICE_NOT_BIND;
    }

    @Override
    public void onResume(DataStore dataStore) {
        startHdmiCtrlService();
    }

    public void release() {
        // The inner connection drops its listener, service and context, so HDMI events stop
        // reaching this object.
        mHdmiConnection.release();
        if (null != mDialog && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mContextReference = null;
        mHdmiConnectionListener = null;
    }

    public Constants.OutputMode getOutputMode() {
        return mOutputMode;
    }

    public void setOutputMode(Constants.OutputMode outputMode) {
        mOutputMode = outputMode;
    }

    private void checkTVOutputMode() {
        try {
            byte[] edidDate = mHdmiConnection.getIHDMIControlService().getEdidData();
            if (null == edidDate) {
                return;
            }

            // Only the last EDID byte is checked; bit 0x4 is tested first, so it wins when several
            // bits are set, and a byte with none of the three bits gives OUTPUT_NONE.
            byte lastByte = edidDate[edidDate.length - 1];
            if ((lastByte & 0x4) > 0) {
                mOutputMode = Constants.OutputMode.OUTPUT_3D_SIDE_BY_SIDE;
            } else if ((lastByte & 0x2) > 0) {
                mOutputMode = Constants.OutputMode.OUTPUT_3D_TOP_AND_BOTTOM;
            } else if ((lastByte & 0x1) > 0) {
                mOutputMode = Constants.OutputMode.OUTPUT_2D;
            } else {
                mOutputMode = Constants.OutputMode.OUTPUT_NONE;
            }
        } catch (RemoteException e) {
            // Ignore
        }
    }

    /**
     * Shows alert message for 3D output
     */
    private void start3DOutputWithAlert() {
        mServiceState = HdmiConnectionFor3dOutput.ServiceState.SERVICE_TO_SET_3D;

        // Marked before the dialog is built, so the next set3DTVOutput(true) call sends the format
        // directly.
        mAlertDisplayed = true;

        AlertDialog.Builder alert = new AlertDialog.Builder(mContextReference);
        alert.setMessage(R.string.cam_3d_strings_dialog_3d_output_txt);
        // The dialog reference is kept so set3DTVOutput or release can dismiss it.
        mDialog = alert.show();

        // Register for the alert dismiss timeout.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_ALERT_TIMEOUT), DISPLAY_DURATION);
    }

    private void startHdmiCtrlService() {
        // A bind is skipped only while 3D output is fully set; every other state asks
        // HdmiConnection, which binds only when not already started.
        if (mServiceState == ServiceState.SERVICE_3D_SET_DONE) {
            return;
        }

        HdmiConnection.ConnectionStatus connectionResult = mHdmiConnection.startHdmiService();
        // A failed bind marks the device as not supporting HDMI, which also makes onPause a no-op.
        if (connectionResult == HdmiConnection.ConnectionStatus.FAILED) {
            mServiceState = ServiceState.SERVICE_NOT_SUPPORT_HDMI;
        } else if (connectionResult == HdmiConnection.ConnectionStatus.SUCCEEDED) {
            mServiceState = ServiceState.SERVICE_BIND_SUCCESS;
        }
    }

    @Override
    public void onHdmiConnected() {
        // The output mode is read from the TV before the listener is told, so the listener sees
        // the new mode.
        checkTVOutputMode();
        mHdmiConnectionListener.onHdmiConnected();
    }

    @Override
    public void onHdmiDisconnected() {
        mHdmiConnectionListener.onHdmiDisconnected();
    }

}

/*
 * Stands in for the phone's HDMI control service (a firmware service bound by the action
 * "com.sonyericsson.hdmi.controlservice.IHDMIControlService") and for the TV on the cable: it
 * reports the HDMI state, hands out the TV's EDID (whose last byte tells which 3D formats the TV
 * takes), records the output parameters the app sets, and sends the sticky HDMI_EVENT broadcast
 * when a TV is plugged in or out, so a receiver registered later learns the state as on the phone.
 * install() registers it with Robolectric so bindService for the action connects to it, at once as
 * the phone's running service does.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sonyericsson.android.camera3d.viewer.service.HdmiConnection;
import com.sonyericsson.android.camera3d.viewer.service.HdmiConnectionWrapper;
import com.sonyericsson.hdmi.controlservice.IHDMIControlService;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class HdmiServiceStandIn extends IHDMIControlService.Stub {

    /** The action the app binds the service with. */
    public static final String ACTION = "com.sonyericsson.hdmi.controlservice.IHDMIControlService";

    /** EDID format flag: the TV shows 2D. */
    public static final int FORMAT_2D = 0x1;
    /** EDID format flag: the TV takes 3D top-and-bottom. */
    public static final int FORMAT_3D_TOP_AND_BOTTOM = 0x2;
    /** EDID format flag: the TV takes 3D side-by-side. */
    public static final int FORMAT_3D_SIDE_BY_SIDE = 0x4;

    /** The application the service was last installed for. */
    private static Application sInstalledFor;

    private int mState = HdmiConnection.HDMI_NOT_CONNECTED;
    private byte[] mEdid;
    private final List<String> mAvOutputParams = new ArrayList<String>();

    /**
     * Registers a new service, with no TV on the cable, for bindService with ACTION.
     *
     * @return the service, to plug a TV in and to read what the app set
     */
    public static HdmiServiceStandIn install() {
        HdmiServiceStandIn service = new HdmiServiceStandIn();
        sInstalledFor = RuntimeEnvironment.getApplication();
        shadowOf(sInstalledFor)
                .setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION),
                        new ComponentName("com.sonyericsson.hdmi.controlservice",
                                "com.sonyericsson.hdmi.controlservice.HDMIControlService"),
                        service);
        shadowOf(sInstalledFor).setBindServiceCallsOnServiceConnectedDirectly(true);
        return service;
    }

    /** Whether install() was called in this test, i.e. the phone has the service. */
    static boolean isInstalled() {
        return sInstalledFor == RuntimeEnvironment.getApplication();
    }

    /**
     * Plugs in a TV that takes the given formats: the state becomes in use, the EDID is the TV's,
     * and HDMI_EVENT with state HDMI_IN_USE is broadcast sticky (and delivered).
     *
     * @param formats FORMAT_* flags, or-ed
     */
    public void connectTv(int formats) {
        synchronized (this) {
            mEdid = edid(formats);
            mState = HdmiConnection.HDMI_IN_USE;
        }
        broadcast(HdmiConnectionWrapper.EXTRA_HDMI_STATE_IN_USE);
    }

    /** Pulls the TV out: not connected, no EDID, and HDMI_EVENT with state HDMI_OFF. */
    public void disconnectTv() {
        synchronized (this) {
            mEdid = null;
            mState = HdmiConnection.HDMI_NOT_CONNECTED;
        }
        broadcast(HdmiConnectionWrapper.EXTRA_HDMI_STATE_OFF);
    }

    /** The output parameters the app set, as "name=value", oldest first. */
    public synchronized List<String> getAvOutputParams() {
        return new ArrayList<String>(mAvOutputParams);
    }

    @Override
    public synchronized int getCurrentState() {
        return mState;
    }

    @Override
    public synchronized void setAvOutputParam(String name, int value) {
        mAvOutputParams.add(name + "=" + value);
    }

    @Override
    public synchronized byte[] getEdidData() {
        return mEdid == null ? null : mEdid.clone();
    }

    /**
     * A TV's EDID: the 128-byte base block (header, version 1.3, checksum) followed by the byte
     * with the format flags, which the service puts last.
     */
    private static byte[] edid(int formats) {
        byte[] edid = new byte[129];
        for (int i = 1; i < 7; i++) {
            edid[i] = (byte) 0xff;
        }
        edid[18] = 1;
        edid[19] = 3;
        int sum = 0;
        for (int i = 0; i < 127; i++) {
            sum += edid[i] & 0xff;
        }
        edid[127] = (byte) (256 - sum % 256);
        edid[128] = (byte) formats;
        return edid;
    }

    private static void broadcast(String state) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(HdmiConnectionWrapper.ACTION_HDMI_EVENT)
                        .putExtra(HdmiConnectionWrapper.EXTRA_HDMI_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

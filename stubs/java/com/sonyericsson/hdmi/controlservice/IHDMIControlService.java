/*
 * Stand-in for the AIDL interface of the device's HDMI control service
 * (com.sonyericsson.hdmi.controlservice), which exists only in the phone's firmware. It keeps the
 * AIDL shape (an IInterface with a Binder Stub and asInterface) for a service in the same process;
 * the service itself is stood in for under stubs/host.
 */
package com.sonyericsson.hdmi.controlservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * HDMI state, output parameters and the connected TV's EDID.
 */
public interface IHDMIControlService extends IInterface {

    /** Current HDMI state, 0 (off) to 6 (in use). */
    int getCurrentState() throws RemoteException;

    /** Sets one audio/video output parameter, e.g. the 3D format. */
    void setAvOutputParam(String name, int value) throws RemoteException;

    /** EDID bytes of the connected TV, or null when none is connected. */
    byte[] getEdidData() throws RemoteException;

    /**
     * Base class of a service implementation; the binder a service returns from onBind.
     */
    abstract class Stub extends Binder implements IHDMIControlService {
        private static final String DESCRIPTOR =
                "com.sonyericsson.hdmi.controlservice.IHDMIControlService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service behind a binder of this process, or null for a null or foreign
         * binder.
         */
        public static IHDMIControlService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IHDMIControlService) {
                return (IHDMIControlService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

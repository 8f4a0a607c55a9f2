/*
 * Relays controller and station state events to a single listener kept in a static field.
 * registerCVStateCallback sets that listener and replaces any earlier one. Each static method then
 * forwards its arguments unchanged to the same-named method on the listener. Events that arrive
 * while no listener is set, including after null is registered, are discarded with no error and no
 * queueing.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

public class CvStateCb {

    /**
     * This field is static, so one listener serves the whole process no matter how many CvStateCb
     * instances are created.
     */
    private static CvStateCallback mStateCallback = null;

    public CvStateCb() {}

    public static void registerCVStateCallback(CvStateCallback callback) {
        mStateCallback = callback;
    }

    /**
     * Every forwarder repeats this null check, so an event that arrives before registration is
     * ignored instead of throwing a NullPointerException.
     */
    public static void ControllerConnectStateChanged(int controllerId, int state) {
        if (mStateCallback != null) {
            mStateCallback.ControllerConnectStateChanged(controllerId, state);
        }
    }

    public static void ControllerSerialNumChanged(int serialNumber) {
        if (mStateCallback != null) {
            mStateCallback.ControllerSerialNumChanged(serialNumber);
        }
    }

    public static void ControllerDeviceVersion(int type, String type_sn) {
        if (mStateCallback != null) {
            mStateCallback.ControllerDeviceVersion(type, type_sn);
        }
    }

    public static void ControllerUnbind(int type) {
        if (mStateCallback != null) {
            mStateCallback.ControllerUnbind(type);
        }
    }

    public static void ControllerDeviceVersionSN(int type, String sn) {
        if (mStateCallback != null) {
            mStateCallback.ControllerDeviceVersionSN(type, sn);
        }
    }

    public static void ControllerSN(int type, String sn) {
        if (mStateCallback != null) {
            mStateCallback.ControllerSN(type, sn);
        }
    }

    public static void StationStatus(int status) {
        if (mStateCallback != null) {
            mStateCallback.StationStatus(status);
        }
    }

    public static void ControllerBusyStatus(int status) {
        if (mStateCallback != null) {
            mStateCallback.ControllerBusyStatus(status);
        }
    }

    public static void ControllerUniqueIdentifier(String id) {
        if (mStateCallback != null) {
            mStateCallback.ControllerUniqueIdentifier(id);
        }
    }

    public static void ControllerCombinedKeyUnbind(int id) {
        if (mStateCallback != null) {
            mStateCallback.ControllerCombinedKeyUnbind(id);
        }
    }
}

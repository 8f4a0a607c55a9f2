package com.quasavex.picovrlib.hummingbirdclient;

public class HbStatusCb {
    public static final int AUTO_CONNECT_NO_DEVICE = 0; // There is no any device can be auto
    // connected.
    public static final int AUTO_CONNECT_ONLY_ONE = 1; // There is only one device can be auto
    // connected.
    public static final int AUTO_CONNECT_MORE_THAN_ONE = 2; // There is more than one device
    // can be auto connected.
    public static final int AUTO_CONNECT_LAST_CONNECTED = 3; // Only the last successful device
    // can be auto connected..
    public static final int AUTO_CONNECT_FACTORY_DEFAULT = 4; // There is no remember the last
    // successful device, and factory default is "auto connect to the last successful device".
    public static final int STATE_DISCONNECTED = 0; // Disconnected to PICO.
    public static final int STATE_CONNECTED = 1; // Connected to PICO
    public static final int STATE_CONNECTE_TIMEOUT = 3; // Failed
    public static final int HB_NOTRUN_NOTPHONE = 0; // Phone have no service
    public static final int HB_NOTRUN_TRY_START_ON_PHONE = 1; // sERVICE CAN'T START ON PHONE
    public static final int HB_NOT_INSTALLED_ON_PHONE = 2; // THE SERVICE HAVEN'T INSTALL
    private static HbStateCallback mstateCallback;

    public static void registerHbStateCallback(HbStateCallback callback) {
        mstateCallback = callback;
    }

    public static void BleStateCallback(int status) {
        if (mstateCallback != null)
            mstateCallback.ConnectState(status);
    }

    public static void BleAutoConnectStateCallback(int status) {
        if (mstateCallback != null)
            mstateCallback.AutoConnectState(status);
    }

    public static void DeviceInfoCallback(String mac, int rssi) {
        if (mstateCallback != null)
            mstateCallback.DeviceInfo(mac, rssi);
    }

    public static void ServiceStateCallback(int status) {
        if (mstateCallback != null)
            mstateCallback.ServiceState(status);
    }


}

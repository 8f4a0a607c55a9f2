package com.quasavex.picovrlib.hummingbirdclient;

/**
 * Receives what HbStatusCb forwards: connection state, auto-connect state, scanned devices and
 * the service state.
 */
public interface HbStateCallback {
    void ConnectState(int status);

    void AutoConnectState(int status);

    void DeviceInfo(String mac, int rssi);

    void ServiceState(int status);
}

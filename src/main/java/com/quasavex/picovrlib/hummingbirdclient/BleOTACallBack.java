package com.quasavex.picovrlib.hummingbirdclient;

/**
 * Receives the firmware upgrade progress and error codes that BleOTAInterface forwards.
 */
public interface BleOTACallBack {
    void progressCallBack(int progress);

    void erroCallBack(int erroCode);
}

package com.quasavex.picovrlib.hummingbird;

/**
 * The controller's last connection state (BluetoothProfile.STATE_*), kept for readers in this
 * process.
 */
public class LarkStatus {
    public static int connectStatus = 0;
}

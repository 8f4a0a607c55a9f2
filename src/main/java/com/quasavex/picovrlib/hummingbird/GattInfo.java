package com.quasavex.picovrlib.hummingbird;

import java.util.UUID;

/**
 * GATT UUIDs of the controller's OAD profile: the OTA service with its identify (ffc1) and block
 * (ffc2) characteristics, and the standard client characteristic configuration descriptor.
 */
public class GattInfo {
    public static final UUID UUID_OTA_SERVICE = UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IDENTFY = UUID.fromString("0000ffc1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BLOCK = UUID.fromString("0000ffc2-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}

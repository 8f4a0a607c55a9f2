/*
 * Recognizes the standard Bluetooth Device Information service by comparing a discovered GATT
 * service's UUID with the fixed 0x180A UUID built on the Bluetooth base UUID.
 */
package com.quasavex.picovrlib.hummingbird;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * The standard Device Information service (0x180A).
 */
public class DeviceInformationServiceProfile {
    private static final UUID UUID_DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    public static boolean isCorrectService(BluetoothGattService service) {
        return UUID_DEVICE_INFORMATION_SERVICE.equals(service.getUuid());
    }
}

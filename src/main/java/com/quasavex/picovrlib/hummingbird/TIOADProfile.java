package com.quasavex.picovrlib.hummingbird;

import android.bluetooth.BluetoothGattService;

/**
 * The over-the-air download (OAD) service of a type-1 controller.
 */
public class TIOADProfile {

    public static boolean isCorrectService(BluetoothGattService service) {
        return GattInfo.UUID_OTA_SERVICE.equals(service.getUuid());
    }
}

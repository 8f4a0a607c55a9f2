/*
 * Declares the ten callbacks through which controller connection, serial number, version, unbind,
 * station status, busy status and unique identifier events reach the client, each returning void.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

/**
 * Receives the controller and station state that CvStateCb forwards.
 */
public interface CvStateCallback {
    void ControllerConnectStateChanged(int controllerId, int state);

    void ControllerSerialNumChanged(int serialNumber);

    void ControllerDeviceVersion(int type, String type_sn);

    void ControllerUnbind(int type);

    void ControllerDeviceVersionSN(int type, String sn);

    void ControllerSN(int type, String sn);

    void StationStatus(int status);

    void ControllerBusyStatus(int status);

    void ControllerUniqueIdentifier(String id);

    void ControllerCombinedKeyUnbind(int id);
}

package com.quasavex.picovrlib.cvcontrollerclient;

/**
 * Told by ControllerClient when the CV controller service is bound or unbound, and when a
 * controller's connection state changes.
 */
public interface BindControllerCallback {
    void bindSuccess();

    void unbindSuccess();

    void controllerConnectStateChanged(int controller, int status);
}

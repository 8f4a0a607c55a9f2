/*
 * Relays OTA update events to at most one listener held in a static field. registerCvOTACallback
 * stores that listener, and each static method passes its arguments unchanged to the method of the
 * same name on it. Until a listener is registered, or after null is registered, every event is
 * dropped silently.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

public class CvOTACb {

    /**
     * This field is static, so one listener serves the whole process; a later registration
     * replaces the earlier one instead of adding to it.
     */
    private static CvOTACallback mOTACallback = null;

    public CvOTACb() {
    }

    public static void registerCvOTACallback(CvOTACallback callback) {
        mOTACallback = callback;
    }

    public static void FileStatusErro(int status, int version) {
        if (mOTACallback != null) {
            mOTACallback.FileStatusErro(status, version);
        }
    }

    public static void StationOTAProgress(int progress) {
        if (mOTACallback != null) {
            mOTACallback.StationOTAProgress(progress);
        }
    }

    public static void StationOTAErroCode(int code) {
        if (mOTACallback != null) {
            mOTACallback.StationOTAErroCode(code);
        }
    }

    public static void ControllerOTAProgress(int id, int progress, int downloadsProgress) {
        if (mOTACallback != null) {
            mOTACallback.ControllerOTAProgress(id, progress, downloadsProgress);
        }
    }

    public static void ControllerOTAErroCode(int id, int eCode, int downloads) {
        if (mOTACallback != null) {
            mOTACallback.ControllerOTAErroCode(id, eCode, downloads);
        }
    }

    public static void OTAInitComplete(int id) {
        if (mOTACallback != null) {
            mOTACallback.OTAInitComplete(id);
        }
    }
}

package com.quasavex.picovrlib.cvcontrollerclient;

/**
 * Receives the station and controller upgrade events that CvOTACb forwards.
 */
public interface CvOTACallback {
    void FileStatusErro(int status, int version);

    void StationOTAProgress(int progress);

    void StationOTAErroCode(int code);

    void ControllerOTAProgress(int id, int progress, int downloadsProgress);

    void ControllerOTAErroCode(int id, int eCode, int downloads);

    void OTAInitComplete(int id);
}

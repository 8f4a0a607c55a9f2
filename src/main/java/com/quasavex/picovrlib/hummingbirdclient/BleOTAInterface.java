/*
 * Holds one static OTA listener and forwards firmware-update progress and numeric error codes to
 * it. HbClientReceiver calls the two setters when OTA broadcasts arrive. Both setters do nothing
 * while no listener has been set.
 */
package com.quasavex.picovrlib.hummingbirdclient;

public class BleOTAInterface {

    /**
     * Error codes passed to erroCallBack. 0 is also what HbClientReceiver reports when a failure
     * broadcast carries no erroCode extra.
     */
    public static final int ERRO_OTA_DEFAULT = 0;
    public static final int ERRO_OTA_WIRTE_IDENTFY = 1;
    public static final int ERRO_OTA_TIMEOUT = 2;
    public static final int ERRO_OTA_DISCENNECT = 3;
    public static final int ERRO_OTA_HBSERVICE_NULL = 4;
    public static final int ERRO_OTA_NULL_POINTER = 5;
    public static final int ERRO_OTA_DEVICE_VERSION_NULL = 6;
    public static final int ERRO_OTA_FILE_VERSION_NULL = 7;
    public static final int ERRO_OTA_FILE_NOT_TYPE = 8;
    public static final int ERRO_OTA_FULL_STACK_VERSION_SAME = 9;
    public static final int ERRO_OTA_HALF_APP_VERSION_SAME = 10; // 双器件升级时，如果目前版本和要升级的版本相同
    public static final int ERRO_OTA_HALF_STACK_VERSION_NOT_SAME = 11; // 双片升级高通芯片的版本号跟要升级文本里面的版本号不同时，不进行更新
    public static final int ERRO_OTA_NO_FILE = 12;  //要升级的文件不在里面


    static BleOTACallBack mOTACallBack;

    public static void setCallBack(BleOTACallBack callback) {
        mOTACallBack = callback;
    }

    public static void setOTAProgress(int progress) {
        if (mOTACallBack != null)
            mOTACallBack.progressCallBack(progress);
    }

    public static void setOTAErroCode(int erroCode) {
        if (mOTACallBack != null)
            mOTACallBack.erroCallBack(erroCode);
    }

}

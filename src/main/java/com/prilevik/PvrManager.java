/*
 * Gives a process-wide facade that forwards feature settings, system service registration,
 * callback registration and message sending to a PvrManagerInternal instance obtained from a
 * Context. getInstance must be called first: it builds the shared internal instance and the single
 * facade, and once the internal instance exists, later Contexts are not used. Each forwarding
 * method checks the internal instance for null, catches any Exception from the delegate and logs
 * it. It then returns false, an empty string or nothing, so failures never reach callers as
 * exceptions.
 */
package com.prilevik;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

/**
 * PvrManager为单例，通过getInstance()获取。
 * PvrManager提供的接口主要用于获取引擎内部接收并处理的事件的通信。
 */
public class PvrManager {
    private static final String TAG = "PvrManager";
    /**
     * When true, LOG writes its messages at info level; the forwarding methods log errors through
     * Log.e directly regardless of this flag.
     */
    private static final boolean DEBUG = true;

    private Context mContext;

    private static PvrManager mPvrManager = null;
    /**
     * Static and shared by every caller; only getInstance assigns it.
     */
    private static PvrManagerInternal mPvrManagerInternal = null;

    /**
     * PvrCallback类型，PVR_CALLBACK_TYPE_ALL代表所有的回调信息都注册
     */
    public static final int PVR_CALLBACK_TYPE_ALL = 0;
    /**
     * PvrCallback类型，PVR_CALLBACK_TYPE_BOX代表注册box产生的事件
     */
    public static final int PVR_CALLBACK_TYPE_BOX = 1;
    /**
     * PvrCallback类型，PVR_CALLBACK_TYPE_HMD代表注册HMD产生的事件
     */
    public static final int PVR_CALLBACK_TYPE_HMD = 2;

    /**
     * SurfaceViewCallback类型，SURFACEVIEW_VRMODE_CHANGE代表虚拟模式发生变化
     */
    public static final int SURFACEVIEW_VRMODE_CHANGE = 0;
    /**
     * SurfaceViewCallback类型，SURFACEVIEW_ORIENTATION_CHANGE代表旋转发生变化
     */
    public static final int SURFACEVIEW_ORIENTATION_CHANGE = 1;


    /**
     * Synchronized on the class so concurrent first calls create one internal instance and one
     * facade. The two null checks are separate, so if PvrManagerInternal.getInstance yields null
     * the next call retries it even though the facade already exists.
     */
    public static synchronized PvrManager getInstance(Context context){
        if(null == mPvrManagerInternal){
            mPvrManagerInternal = PvrManagerInternal.getInstance(context);
        }
        if(null == mPvrManager){
            mPvrManager = new PvrManager();
        }
        return mPvrManager;
    }

    private PvrManager(){

    }

    private void LOG(String logStr){
        if(DEBUG) {
            Log.i(TAG, logStr);
        }
    }

    /**
     * Returns false both when the delegate is missing or throws, which callers cannot tell apart
     * from the delegate itself returning false.
     */
    public boolean setSystemFeatures(int type, String name){
        boolean result = false;
        if(null != mPvrManagerInternal){
            try {
                result = mPvrManagerInternal.setSystemFeatures(type, name);
            }catch (Exception ex){
                Log.e(TAG, "Exception occured when setSystemFeatures : " + ex.toString());
            }
        }
        else{
            Log.e(TAG, "setSystemFeatures could not get pvrManagerInternal.");
        }
        return result;
    }

    public String getSystemFeatures(int type){
        // The empty string is the fallback result when the delegate is missing or throws.
        String strResult = "";
        if(null != mPvrManagerInternal){
            try {
                strResult = mPvrManagerInternal.getSystemFeatures(type);
            }catch (Exception ex){
                Log.e(TAG, "Exception occured when getSystemFeatures : " + ex.toString());
            }
        }
        else{
            Log.e(TAG, "getSystemFeatures could not get pvrManagerInternal.");
        }
        return strResult;
    }

    public boolean addSystemService(String name, IBinder service){
        boolean result = false;
        if(null != mPvrManagerInternal){
            try {
                result = mPvrManagerInternal.addSystemService(name, service);
            }catch (Exception ex){
                Log.e(TAG, "Exception occured when addSystemService : " + ex.toString());
            }
        }
        else{
            Log.e(TAG, "addSystemService could not get pvrManagerInternal.");
        }
        return result;
    }

    /**
     * The type is forwarded unchanged; the PVR_CALLBACK_TYPE_ constants above are the values this
     * class defines for it.
     */
    public void addPvrCallback(String name, PvrCallback callback, int type){
        if(null == mPvrManagerInternal){
            Log.e(TAG, "addPvrCallBack could not get pvrManagerInternal");
            return;
        }

        try {
            mPvrManagerInternal.addPvrCallback(name, callback, type);
        }catch (Exception ex){
            Log.e(TAG, "Exception occured when addPvrCallBack : " + ex.toString());
        }

    }

    /**
     * Takes only the name, the same key string that addPvrCallback receives.
     */
    public void removePvrCallback(String name){
        if(null == mPvrManagerInternal){
            Log.e(TAG, "removePvrCallBack could not get pvrManagerInternal");
            return;
        }

        try{
            mPvrManagerInternal.removePvrCallback(name);
        }catch (Exception ex){
            Log.e(TAG, "Exception occured when removePvrCallBack : " + ex.toString());
        }
    }

    /**
     * Failures are only logged, so the caller gets no signal that the message was not delivered.
     */
    public void sendPvrMessage(String name, String msg, int pid){
        if(null == mPvrManagerInternal){
            Log.e(TAG, "sendPvrMessage could not pvrManagerInternal");
            return;
        }

        try {
            mPvrManagerInternal.sendPvrMessage(name, msg, pid);
        }catch (Exception ex){
            Log.e(TAG, "Exception occured when sendPvrMessage : " + ex.toString());
        }
    }

}

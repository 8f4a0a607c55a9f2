package com.prilevik;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the VR system behind PvrManager. It keeps features by type, and services and
 * callbacks by name, in memory; a message is only logged.
 */
public class PvrManagerInternal {
    private static final String TAG = "PvrManagerInternal";

    private static PvrManagerInternal sInstance;

    private final Map<Integer, String> features = new HashMap<>();
    private final Map<String, IBinder> services = new HashMap<>();
    private final Map<String, PvrCallback> callbacks = new HashMap<>();

    public static synchronized PvrManagerInternal getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PvrManagerInternal();
        }
        return sInstance;
    }

    public synchronized boolean setSystemFeatures(int type, String name) {
        features.put(type, name);
        return true;
    }

    /**
     * An unset type has no feature and gives an empty string.
     */
    public synchronized String getSystemFeatures(int type) {
        String name = features.get(type);
        return name == null ? "" : name;
    }

    /**
     * A name is added once; a second service under the same name is refused.
     */
    public synchronized boolean addSystemService(String name, IBinder service) {
        if (name == null || service == null || services.containsKey(name)) {
            return false;
        }
        services.put(name, service);
        return true;
    }

    public synchronized void addPvrCallback(String name, PvrCallback callback, int type) {
        callbacks.put(name, callback);
    }

    public synchronized void removePvrCallback(String name) {
        callbacks.remove(name);
    }

    public synchronized void sendPvrMessage(String name, String msg, int pid) {
        Log.i(TAG, "message to " + name + " from pid " + pid + ": " + msg
                + (callbacks.containsKey(name) ? "" : " (no callback registered)"));
    }
}

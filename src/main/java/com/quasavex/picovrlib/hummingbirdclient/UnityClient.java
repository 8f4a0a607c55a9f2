/*
 * Chooses between two controller services from a numeric config value and a system property, then
 * checks, binds or unbinds the chosen one. The tracking mode is read by running getprop as a child
 * process and parsing its first output line, and each routing check reads it afresh. bindService
 * and unbindService also record the config value and tracking mode they saw in two public static
 * fields.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import android.content.Context;
import android.util.Log;

import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class UnityClient {

    private static final String TAG = "UnityClient";

    /**
     * Last tracking mode and config value seen by bindService or unbindService; isServiceExisted
     * does not update them.
     */
    public static int mysysproc;
    public static int myconfigfile;


    public static boolean isServiceExisted(Context context, int configfile) {

        // Config 0 or 1 always selects the HB path, and config 3 selects it only when the tracking
        // mode is 1 or 3. For example, config 3 with mode 0 goes to ControllerClient, and so does
        // config 2 with any mode.
        if (configfile == 0 || configfile == 1 || (configfile == 3 && (getSysproc() == 1) || (configfile == 3 && (getSysproc() == 3) ) )) {
            Log.i(TAG, "start HBservice");
            return HbClientActivity.isHbServiceExisted(context);
        } else {
            Log.i(TAG, "start CVservice");
            return ControllerClient.isControllerServiceExisted(context);
        }
    }

    public static void bindService(Context context, int configfile) {

        myconfigfile = configfile;
        // This reading is only logged and stored; the condition below calls getSysproc again
        // rather than reusing it.
        mysysproc = UnityClient.getSysproc();

        Log.i(TAG, "System proc = " + mysysproc + " configfile =  " + myconfigfile);

        if (configfile == 0 || configfile == 1 || (configfile == 3 && (getSysproc() == 1) || (configfile == 3 && (getSysproc() == 3) ) )) {
            Log.i(TAG, "bind HBservice");
            HbClientActivity.bindHbService(context);
        } else {
            Log.i(TAG,"bind CVservice");
            ControllerClient.bindControllerService(context);
        }
    }

    public static void unbindService(Context context, int configfile) {

        myconfigfile = configfile;
        mysysproc = UnityClient.getSysproc();

        Log.i(TAG, "System proc = " + mysysproc + " configfile =  " + myconfigfile);

        if (configfile == 0 || configfile == 1 || (configfile == 3 && (getSysproc() == 1) || (configfile == 3 && (getSysproc() == 3) ) )) {
            Log.i(TAG, "unbind HBservice");
            HbClientActivity.unbindHbService(context);
        } else {
            Log.i(TAG, "unbind CVservice");
            ControllerClient.unbindControllerService(context);
        }
    }

    public static int getSysproc() {

        String trackingMode = null;

        try {
            Process p = Runtime.getRuntime().exec("getprop persist.pvr.sdk.trackingmode");
            InputStreamReader ir = new InputStreamReader(p.getInputStream());
            BufferedReader inz = new BufferedReader(ir);
            trackingMode = inz.readLine();
            inz.close();
            p.destroy();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // An unset or unreadable property yields 0. A non-numeric value makes Integer.parseInt
        // throw NumberFormatException, which is not caught here.
        if (trackingMode != null && !trackingMode.isEmpty())
            return Integer.parseInt(trackingMode);
        else
            return 0;
    }

    /**
     * Returns the first output line of getprop for the given property name. It returns null when
     * the name is null, when an IOException occurs, or when the process prints nothing.
     */
    public static String getSysproc(String systemproc) {

        String name = systemproc;

        if (name == null) {
            Log.i(TAG, "systemproc is null");
            return null;
        } else {
            try {
                Process p = Runtime.getRuntime().exec("getprop " + name);
                InputStreamReader ir = new InputStreamReader(p.getInputStream());
                BufferedReader inz = new BufferedReader(ir);
                name = inz.readLine();
                inz.close();
                p.destroy();
                Log.i(TAG, "systemproc is " + name);
            } catch (IOException e) {
                e.printStackTrace();
                name = null;
            }
        }
        return name;
    }

}

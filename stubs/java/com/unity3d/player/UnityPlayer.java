package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's player, the host of the client library. UnitySendMessage logs each message
 * and keeps it, in order, as {object, method, message} for a test or example to read.
 */
public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + "." + method + "(" + message + ")");
        sentMessages.add(new String[]{object, method, message});
    }
}

package com.quasavex.hummingbirdsvc;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The JVM is no multidex-capable VM, so MultiDex.install would throw; on devices from API 21 it
 * does nothing either.
 */
@Implements(className = "android.support.multidex.MultiDex")
public class ShadowMultiDex {
    @Implementation
    public static void install(Context context) {
    }
}

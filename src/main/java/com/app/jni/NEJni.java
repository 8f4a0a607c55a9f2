/*
 * Declares static entry points into the "alib" native library, which the static initializer loads
 * when the class is first initialized. Every method except callProcesss(Class) is native, so their
 * behavior lives in that library. The declared return types include input streams, asset file
 * descriptors, Class objects, XML parsers and typefaces.
 */
package com.app.jni;

import android.content.res.AssetFileDescriptor;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;

import java.io.InputStream;
import java.util.Map;

public class NEJni{
	static {
        try {
            System.loadLibrary("alib");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * A Class argument resolves to the native callProcess(Object) overload, because the String and
	 * byte[] overloads don't accept it; that call's result is dropped and an empty string is
	 * always returned.
	 */
	public static String callProcesss(Class o){
		callProcess(o);
		return "";
	}
	
	public static native InputStream a(Object o, String name); 	
	public static native InputStream b(Object o, String name, int id); 
	public static native AssetFileDescriptor c(Object o, String name);
	
	public static native Object call(Object o, String name);
	public static native String callProces(Object o);
	public static native Object callProcess(Object o, Object obj, String name, ClassLoader classLoader);
	public static native String callProcess(Object o);
	public static native byte[] callProcesss(byte[] data);
	public static native void call__process(Object o, Object a, Object b); 
	public static native void call__process2(Object o);
	public static native void call__process3(Object o, String a); 
	public static native Object call_process(Object o);

	public static native AssetFileDescriptor d(Object o, String name); 	
	public static native AssetFileDescriptor e(Object o, int id, String name); 	
	public static native AssetFileDescriptor f(Object o, String a, String b); 	
	
	public static native Class forName(String a); 
	public static native Class forName(String a, ClassLoader b);
	public static native XmlResourceParser g(Object o, String a); 
	public static native XmlResourceParser h(Object o, int id, String a);
		
	public static native Typeface i(Object o, String a);
	public static native void o(Object o, String a);
	public static native void p(Object o, String a);
	public static native void q(Object o, String name, Map<String, String> values);
	public static native void r(Object o, String a, Map<String, String> values);  
	public static native void s(Object o, String a, String b, String value); 
	
	public static native byte[] callProcess(byte[] data);
	public static native String callProcess(Object o, String name);
	public static native String callProcess(String name);
	public static native void t(Object o, String name, String a, String b, String c, String d); 	
}

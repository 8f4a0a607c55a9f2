package android.support;

public final class R {

	public static final String PACKAGE_NAME = "com.quasavex.hummingbirdsvc";
	public static final String APPLICATION_CLASS_NAME = PACKAGE_NAME + ".MyApplication";
}

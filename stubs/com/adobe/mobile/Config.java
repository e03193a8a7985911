package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;

/**
 * Plain stand-in for the analytics SDK's configuration (com.adobe.mobile.Config). It sends nothing;
 * it keeps what the app tells it (context, privacy status, push id, debug flag, lifecycle state) so
 * that a run can read it back.
 */
public final class Config
{
	private static Context _context;
	private static int _smallIconResourceId;
	private static boolean _debugLogging;
	private static String _pushIdentifier;
	private static MobilePrivacyStatus _privacyStatus = MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN;
	private static Activity _lifecycleActivity;

	private Config() { }

	public static synchronized void setContext(Context context) { _context = context; }

	public static synchronized void setSmallIconResourceId(int resourceId) { _smallIconResourceId = resourceId; }

	public static synchronized void setDebugLogging(boolean debugLogging) { _debugLogging = debugLogging; }

	public static synchronized void setPushIdentifier(String pushIdentifier) { _pushIdentifier = pushIdentifier; }

	public static synchronized MobilePrivacyStatus getPrivacyStatus() { return _privacyStatus; }

	public static synchronized void setPrivacyStatus(MobilePrivacyStatus status) { _privacyStatus = status; }

	/** No user identifier is ever set through this stand-in, so there is none to give. */
	public static synchronized String getUserIdentifier() { return null; }

	/** Lifecycle data is collected for this activity until pauseCollectingLifecycleData. */
	public static synchronized void collectLifecycleData(Activity activity) { _lifecycleActivity = activity; }

	public static synchronized void pauseCollectingLifecycleData() { _lifecycleActivity = null; }

	public static synchronized Activity getLifecycleActivity() { return _lifecycleActivity; }
}

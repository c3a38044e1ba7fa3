// Stand-in for the unavailable crash-reporting SDK: it logs what it is given.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";
	private static final Crashlytics instance = new Crashlytics();

	public final Core core = new Core();

	public static class Core {
		public void log(String message) {
			Log.i(TAG, "log: " + message);
		}
	}

	public static Crashlytics getInstance() {
		return instance;
	}

	/**
	 * Only logged here; Crashlytics records it as a non-fatal report.
	 */
	public static void logException(Throwable throwable) {
		Log.w(TAG, "exception", throwable);
	}

	public static void setUserIdentifier(String id) {
		Log.i(TAG, "user id: " + id);
	}

	public static void setUserName(String name) {
		Log.i(TAG, "user name: " + name);
	}
}

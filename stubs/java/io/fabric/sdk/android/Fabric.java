// Stand-in for the unavailable crash-reporting SDK: it logs what it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
	/**
	 * Only logged here; Fabric starts the given kits.
	 */
	public static void with(Context context, Crashlytics crashlytics) {
		Log.i("Fabric", "with " + crashlytics + " for " + context);
	}
}

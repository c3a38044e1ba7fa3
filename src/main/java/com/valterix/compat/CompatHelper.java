package com.valterix.compat;

import android.graphics.Rect;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;

/**
 * A bunch of methods grouped together here
 * to solve compatibility issues. 
 */
public final class CompatHelper
{
	/**
	 * Both flags are set once by the static block below; version checks read SDK_INT only when
	 * hasSdkIntField is true.
	 */
	private static final boolean hasSdkIntField;
	private static final boolean lacksWindowFrameApi;
	static {
		// Check if we have the android.os.Build.VERSION.SDK_INT field and
		// the getWindowVisibleDisplayFrame() API.
		boolean hasSdkInt;
		boolean lacksWindowFrame;
		// Probe by reflection. Any Throwable counts as the field being absent.
		try {
			Build.VERSION.class.getField("SDK_INT");
			hasSdkInt = true;
			lacksWindowFrame = false;
		} catch (Throwable e) {
			hasSdkInt = false;
			// The window frame method is only probed when SDK_INT is missing; when SDK_INT exists
			// it is assumed present.
			try {
				View.class.getMethod("getWindowVisibleDisplayFrame", Rect.class);
				lacksWindowFrame = false;
			} catch (Throwable ignore) {
				lacksWindowFrame = true;
			}
		}
		hasSdkIntField = hasSdkInt;
		lacksWindowFrameApi = lacksWindowFrame;
	}	
	
	/**
	 * Checks to see if action bars are supported on this device, handy 
	 * for ensuring any UI customizations are off on earlier devices.
	 * 
	 * @return whether action bars are supported.
	 */
	public static boolean isActionBarSupported()
	{
		// The field check comes first so MenuCompat never reads SDK_INT on a release without it.
		if ( hasSdkIntField )
		{
			if ( MenuCompat.isHoneycombOrLater() )
			{
				return true;
			}
		}
		return false;			
	}	

	/**
	 * @see MenuItem#setShowAsAction(int)
	 */
	public static void showAsActionIfRoom(MenuItem menuItem)
	{
		if ( isActionBarSupported() )
		{
			MenuCompat.showAsActionIfRoom(menuItem);
		}
	}

	/**
	 * @see MenuItem#setShowAsAction(int)
	 */
	public static void showAsActionAlways(MenuItem menuItem)
	{
		if ( isActionBarSupported() )
		{
			MenuCompat.showAsActionAlways(menuItem);
		}		
	}	

	/**
	 * Cached result of isFroyoOrLater().
	 */
	private static boolean isFroyoCached = false;
	
	/**
	 * @return whether we're on froyo or above
	 */
	public static boolean isFroyoOrLater()
	{
		// Only a true result is cached; a false result is worked out again on each call.
		if ( isFroyoCached == true )
			return true;

		// Without the SDK_INT field the version can't be read, so the answer is false.
		if ( hasSdkIntField == false )
			return false;

		isFroyoCached = MenuCompat.isFroyoOrLater();
		return isFroyoCached;
	}
	 
}

package com.valterix.compat;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MenuItem;

/**
 * This class is to contain all the methods that
 * are only present in 3.x onwards. This ensures
 * proper compatibility.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
final class MenuCompat
{
	/**
	 * @return whether we're on honeycomb or above
	 */
	static boolean isHoneycombOrLater()
	{
	    int sdk_int = Build.VERSION.SDK_INT;
	    return sdk_int >= Build.VERSION_CODES.HONEYCOMB;
	}    
	
	/**
	 * @return whether we're on froyo or above
	 */
	static boolean isFroyoOrLater()
	{
		int sdk_int = Build.VERSION.SDK_INT;
		return sdk_int >= Build.VERSION_CODES.FROYO;
	}
    
	/**
	 * @see MenuItem#setShowAsAction(int)
	 */
    static void showAsActionIfRoom( MenuItem menuItem )
    {
        // setShowAsAction exists only from API level 11, so callers must check
        // isHoneycombOrLater() before reaching here.
        menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
    }	
    
	/**
	 * @see MenuItem#setShowAsAction(int)
	 */
    static void showAsActionAlways( MenuItem menuItem )
    {
        menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
    }	
}

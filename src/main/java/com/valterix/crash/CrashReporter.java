package com.valterix.crash;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;
import com.valterix.compat.CompatHelper;

import io.fabric.sdk.android.Fabric;

/**
 * Every method here first checks CompatHelper.isFroyoOrLater(), so below API level 8 the whole
 * class does nothing and needs no initialized reporter.
 */
public class CrashReporter {
	/**
	 * Initializes the crash reporter.
	 * 
	 * @param activity The activity for which we're reporting crashes.
	 */
	public static void initialize( Activity activity )
	{
		// Crash reporting is only started on API level 8 or later, the same check every other
		// method here uses before touching Crashlytics.
		if ( CompatHelper.isFroyoOrLater() )
		{
			Fabric.with( activity, new Crashlytics() );
		}
	}
	
	/**
	 * Logs a message as part of crash data.
	 * 
	 * @param message The message to log.
	 */
	public static void logMessage( String message )
	{
		if ( CompatHelper.isFroyoOrLater() )
		{
			Crashlytics.getInstance().core.log( message );
			
			// Also record a dummy exception along with the log entry.
			Crashlytics.logException( new RuntimeException( "Exception for log's sake" ) );
		}
	}

	/**
	 * Sets user information for use with crash data.
	 * 
	 * @param id The user's ID.
	 * @param name The user's name.
	 */
	public static void setUserInfo( String id, String name )
	{
		if ( CompatHelper.isFroyoOrLater() )
		{
			Crashlytics.setUserIdentifier( id );
			Crashlytics.setUserName( name );
		}
	}
	
	/**
	 * Records the exception for crash analysis.
	 * 
	 * @param throwable The throwable that occured.
	 */
	public static void recordException( Throwable throwable )
	{
		if ( CompatHelper.isFroyoOrLater() )
		{
			Crashlytics.logException( throwable );
		}
	}

}

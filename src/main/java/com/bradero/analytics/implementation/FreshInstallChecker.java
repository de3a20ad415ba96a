/*
 * Decides whether the app is running for the first time after a fresh install rather than after an
 * update. A preference flag lets the check return true at most once: the first call sets the flag,
 * and later calls return false. On that first call, a last-update time within one hour of the
 * first-install time counts as a fresh install.
 */
package com.bradero.analytics.implementation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bradero.analytics.implementation.util.Log;

import java.util.Date;

public final class FreshInstallChecker
{

	private static final String PREFS_KEY_FIRST_TIME_INSTALL_FLAG = "com.bradero.analytics.FirstTimeInstallFlag";

	@SuppressLint("NewApi")
	public static boolean isFirstTimeInstall(Context context)
	{
		if (context == null)
			throw new NullPointerException("Context is null");

		// check if SharedPreferences contains the flag
		try
		{
			SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);

			if (!prefs.getBoolean(PREFS_KEY_FIRST_TIME_INSTALL_FLAG, false))
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(PREFS_KEY_FIRST_TIME_INSTALL_FLAG, true);
				// The flag is committed before the package info is read, so even if that read
				// fails the check does not run again.
				editor.commit();
				
				// read current package info
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				
				long firstInstallTime = pi.firstInstallTime;
				long lastUpdateTime = pi.lastUpdateTime;
				
				Log.i(0, "First install time: %s", new Date(firstInstallTime));
				Log.i(0, "Last update time: %s", new Date(lastUpdateTime));
				
				// 60 * 60 * 1000 = 3,600,000 ms; for example, an update 10 minutes after install
				// gives 600,000, which returns true.
				return (lastUpdateTime - firstInstallTime < 60 * 60 * 1000);
			}
		}
		catch (Exception e)
		{
			Log.logException(e, "Can't detect if it's the first time install");
		}
		
		// Reached when the flag was already set or any step threw.
		return false;
	}
	
}

/*
 * Broadcast receiver that, when the stored app_enabled flag is true, schedules LoginActivity to
 * open 100 ms later through AlarmManager. It then ends the process so the app starts again fresh.
 */
package com.belronex.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.splunk.mint.Mint;

//Broadcast receiver that restarts the app if it was enabled
public class UpdateDetector extends BroadcastReceiver{

	public static final String MyPREFERENCES = "MyPrefs";
	public static final String app_enabled_pref = "app_enabled";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		//Only work if the intent is for this app
		String from_pkg = intent.getComponent().toString();
		
		// The component string must exist: a broadcast without a component makes getComponent()
		// return null, which throws before this check.
		if(from_pkg.contains("com.belronex.sms"))
		{
			
			SharedPreferences sharedpreferences;
			boolean app_enabled = false;
			sharedpreferences = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
			//Check if app is enabled
			if (sharedpreferences.contains(app_enabled_pref))
			{
				// A missing key and a false value both leave app_enabled false; only the log text
				// differs.
				if(sharedpreferences.getBoolean(app_enabled_pref,false))
					app_enabled = true;
				else
					Log.i("taxio.sms_updater","No Mutex Set");
			}
			else
			{
				Log.i("taxio.sms_updater","App not running");
			}
			//Only run if mutex is set
			if (app_enabled)
			{
				try
				{
					Log.w("SMS APP UPDATED", "Restarting App");
					Intent mStartActivity = new Intent(context, LoginActivity.class);
					int mPendingIntentId = 696969;
					// FLAG_CANCEL_CURRENT with the fixed request code replaces any earlier pending
					// restart from this receiver.
					PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity,
				                         PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
					// Exiting right after arming the alarm kills the process, and the alarm then
					// relaunches LoginActivity.
					System.exit(0);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					Mint.logException(ex);
				}
			}

		}
	}

}

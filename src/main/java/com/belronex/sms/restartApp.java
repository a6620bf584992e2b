package com.belronex.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

// Schedules the login screen to open again shortly, then ends the process
public class restartApp {

	public void doRestart(Context context) {
		Intent mStartActivity = new Intent(context, LoginActivity.class);
		int mPendingIntentId = 696969;
		PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
		System.exit(0);
	}
}

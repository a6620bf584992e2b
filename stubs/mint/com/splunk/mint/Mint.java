package com.splunk.mint;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Mint crash-reporting service, which no registry here serves. It sends
 * nothing anywhere: each call the app makes is written to android.util.Log under the tag "Mint".
 */
public class Mint {
	private static final String TAG = "Mint";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started");
	}

	public static void logException(Exception exception) {
		Log.e(TAG, "exception", exception);
	}

	public static void logEvent(String event) {
		Log.i(TAG, event);
	}

	public static void closeSession(Context context) {
		Log.i(TAG, "session closed");
	}
}

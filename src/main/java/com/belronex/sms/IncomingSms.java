/*
 * Handles each incoming SMS broadcast by joining the message parts and then acting on the text by
 * keyword. STOP or UNSUBSCRIBE and OPTIN send requests to the configured host, each through an
 * HttpThread on a new thread. VERSION is answered by SMS through SendSms, and #RESTART# relaunches
 * the app. Any other text may be forwarded to the host and answered with one automatic reply per
 * sender. Settings are read from the MyPREFERENCES shared preferences, which also hold the list of
 * senders already auto-replied to.
 */
package com.belronex.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.splunk.mint.Mint;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;

public class IncomingSms extends BroadcastReceiver {
	/** Shared Preferences variables */
	public static final String MyPREFERENCES = "MyPrefs";
	public static final String customer_pref = "customer";
	public static final String response_pref = "response";
	public static final String auto_reply_pref = "auto_reply";
	public static final String host_pref = "host";
	public static final String appKey_pref = "appkey";
	public static final String app_enabled_pref = "app_enabled";
	public static final String forward_to_api_pref = "forward_to_api";
	public static final String unsubscribe_pref = "unsubscribe";

	/**
	 * Filled by splitting the comma-separated customer_pref value during the auto-reply check,
	 * then joined back when the new sender is stored.
	 */
	String[] Customers;

	final SmsManager sms = SmsManager.getDefault();

	@Override
	public void onReceive(Context context, Intent intent) {

		// Declare PREFS
		SharedPreferences sharedpreferences = context.getSharedPreferences(
				MyPREFERENCES, Context.MODE_PRIVATE);

		// Check if APP should be running
		boolean app_enabled = false;
		// app_enabled only gates forwarding and auto-reply below; the keyword branches run whether
		// or not it is set.
		if (sharedpreferences.contains(app_enabled_pref)) {
			if (sharedpreferences.getBoolean(app_enabled_pref, false)) {
				app_enabled = true;
			} else {
				Log.i("smsapp.sms_responder", "No Mutex Set");
			}
		} else {
			Log.i("smsapp.sms_responder", "App not running");
		}

		Bundle bundle = intent.getExtras();

		if (bundle == null) {
			return;
		}

		// The "pdus" extra carries the raw parts of one SMS, in order.
		final Object[] pdusObj = (Object[]) bundle.get("pdus");
		String wholeMessage = "";

		for (int i = 0; i < pdusObj.length; i++) {

			final SmsMessage currentMessage = SmsMessage
					.createFromPdu((byte[]) pdusObj[i]);
			// A long text comes as several parts of one message: act once, on the whole text
			wholeMessage += currentMessage.getDisplayMessageBody();
			// The sender is read only from the last part, once the body is complete.
			if (i < pdusObj.length - 1) {
				continue;
			}
			final String senderNum = currentMessage
					.getDisplayOriginatingAddress();
			final String message = wholeMessage;

			Log.i("smsapp.sms_responder2", "Message recieved from: "
					+ senderNum + ":::" + message);

			// Non-numeric (alphabetic) sender addresses cannot be replied to
			if (!senderNum.replace("+", "").matches("^-?\\d+$")) {
				Log.i("smsapp.sms_responder",
						"Cannot reply to a non numeric number");

			} else {

				// Upper-cases with the English locale and removes spaces, so "Opt in" becomes
				// "OPTIN" and " stop" becomes "STOP".
				String trim_message = message.toUpperCase(Locale.ENGLISH)
						.replace(" ", "");

				// checks 'stop'
				if (trim_message.equals("STOP")
						|| trim_message.equals("UNSUBSCRIBE")) {
					// Defaults to true, so unsubscribe requests are sent when the preference has
					// never been stored.
					if (sharedpreferences.getBoolean(unsubscribe_pref, true)) {

						// This is an unsubscribe HTTP REQUEST
						String host = sharedpreferences.getString(host_pref,
								"");
						String appkey = sharedpreferences.getString(
								appKey_pref, "");
						// Every "+" in the number becomes "00", so "+447700900123" is sent as
						// "00447700900123".
						String unsub_url = "https://" + host
								+ "/sms/unsubscribe?app_key=" + appkey
								+ "&telno=" + senderNum.replace("+", "00");
						// The request runs off the receiver's main thread, because Android rejects
						// network calls on the main thread.
						Runnable r = new HttpThread(unsub_url);
						new Thread(r).start();
						Log.i("SMS Unsubscribe", unsub_url);

					}

				} else if (trim_message.equals("OPTIN")) {

					String host = sharedpreferences.getString(host_pref, "");
					String appkey = sharedpreferences.getString(appKey_pref, "");
					String resuburl = "https://" + host
							+ "/sms/resubscribe?app_key=" + appkey + "&telno="
							+ senderNum.replace("+", "00");
					Runnable r = new HttpThread(resuburl);
					new Thread(r).start();
					Log.i("SMS REsubscribe", resuburl);

					// Check is its version
				} else if (trim_message.equals("VERSION")) {
					try {

						String version = context.getPackageManager()
								.getPackageInfo(context.getPackageName(), 0).versionName;
						SendSms sender = new SendSms();
						sender.sendSMSfromReceive(senderNum, version);

					} catch (PackageManager.NameNotFoundException e) {
						Mint.logException(e);
						e.printStackTrace();
					}

					// check to restatrt, #RESTART#
				} else if (trim_message.equals("#RESTART#")) {
					Intent mStartActivity = new Intent(context,
							LoginActivity.class);
					// FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request
					// code, so only one relaunch stays scheduled.
					int mPendingIntentId = 696969;
					PendingIntent mPendingIntent = PendingIntent.getActivity(
							context, mPendingIntentId, mStartActivity,
							PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager mgr = (AlarmManager) context
							.getSystemService(Context.ALARM_SERVICE);
					// The alarm starts LoginActivity 100 ms after the process is ended by the next
					// line, so the app comes back in a fresh process.
					mgr.set(AlarmManager.RTC,
							System.currentTimeMillis() + 100, mPendingIntent);
					System.exit(0);

				} else {

					// Check if app is enabled, 'should be running'
					if (app_enabled) {
						// check if we have to forward message to API
						if (sharedpreferences.getBoolean(forward_to_api_pref,
								true)) {
							Log.i("smsapp.sms_responder2", "Forwarding to API");
							String host = sharedpreferences.getString(
									host_pref, "");
							String appkey = sharedpreferences.getString(
									appKey_pref, "");
							// Sent as the message if encoding fails.
							String temp_msg = "Contact customer";
							try {
								// The body is URL-encoded because it is placed in the query
								// string.
								temp_msg = URLEncoder.encode(message, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								Mint.logException(e);
								e.printStackTrace();
							}
							String tempurl = "https://" + host
									+ "/sms/incoming?app_key=" + appkey
									+ "&telno=" + senderNum.replace("+", "00")
									+ "&message=" + temp_msg;
							Runnable r = new HttpThread(tempurl);
							new Thread(r).start();

							Log.i("smsapp.sms_responder2", tempurl);
						}
						// if Auto reply trigger
						if (sharedpreferences.contains(auto_reply_pref)) {
							if (sharedpreferences.getBoolean(auto_reply_pref,
									false)) {
								// When no list is stored, the default "0,1" matches no real
								// sender, so the first sender gets a reply.
								String serialized = sharedpreferences.getString(
										customer_pref, "0,1");
								Customers = TextUtils.split(serialized, ",");

								// Exact string match against the address as received, including
								// any "+", so each listed number is never auto-replied to again.
								if (Arrays.asList(Customers).contains(senderNum)) {
									Log.i("smsapp.sms_responder2", "NOPE"
											+ senderNum);
								} else {

									Log.i("SizeofCustomes",
											Integer.toString(Customers.length));
									// The resource text is used unless response_pref exists, in
									// which case the stored text replaces it.
									String response_text = context
											.getString(R.string.default_automatic_response);

									if (sharedpreferences
											.contains(response_pref)) {
										response_text = sharedpreferences
												.getString(response_pref,
														"Number not monitored");
									}
									
									// Ensure that if it echo's we do not reply again
									if (response_text.equals(message)) {
										Log.i("smsapp.sms_responder",
												"Not replying, loop detected, the outbound message is equal to the inbound. ");
									} else {
									
									Log.i("smsapp.sms_responder", "Replying: "
											+ response_text);
									SendSms sender = new SendSms();
									sender.sendSMSfromReceive(senderNum,
											response_text);
									// Storing the sender here, after the reply is sent, means the
									// next message from the same number hits the check above.
									SharedPreferences.Editor editor = sharedpreferences.edit();
									String cust = TextUtils.join(",",
											Customers);

									// reset list if over 50
									if (Customers.length > 50) {
										cust = "000,111";
										Log.i("smsapp.sms_responder",
												"cleaning received list");
									}

									editor.putString(customer_pref, cust + ","
											+ senderNum);
									// commit writes synchronously, so the updated list is stored
									// before the receiver returns.
									editor.commit();
									}

								}
							} else {
								Log.i("smsapp.sms_responder",
										"Auto response off");
							}
						} else {
							Log.i("smsapp.sms_responder", "Auto response no pref");
						}
					} else {
						Log.i("smsapp.sms_responder", "App not enabled - no auto response or forwarding");
					}

				}

			}

		}

	}

}

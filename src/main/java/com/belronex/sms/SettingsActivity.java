/*
 * Shows a settings screen backed by the "MyPrefs" shared preferences store. onCreate copies stored
 * flags, counters and the alert number into checkboxes and edit boxes, and saveSettings writes
 * them all back when the user presses back. Button callbacks that take a View open the
 * auto-response and multi-company screens, reset the monthly sent counter, wipe the whole store
 * and restart, or show warning dialogs. Apart from saveSettings, only the counter reset,
 * MultiComp's long polling save and the full wipe write to the store. The stored multi_company
 * string decides whether the long polling checkbox stays enabled; it is checked in onCreate and
 * again when a started screen returns result code 1.
 */
package com.belronex.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends Activity{

	/**
	 * Name of the single preference file that every key below lives in; it is opened with
	 * MODE_PRIVATE both here and in ResetSettings, so both refer to the same store.
	 */
	public static final String MyPREFERENCES = "MyPrefs" ;
	public static final String auto_login_pref = "auto_login";
	public static final String username_pref = "username";
	public static final String beep_wifi_pref = "beep_wifi";
	public static final String beep_send_pref = "beep_send";
	/**
	 * Assigned in onCreate before any other method can run; every read and write in this class
	 * goes through it.
	 */
	SharedPreferences sharedpreferences;
	public static final String sms_limit_pref = "sms_limit";
	public static final String sms_alert_number = "sms_alert_number";
	public static final String burst_sms_pref = "burst_sms";
	public static final String sms_alert1_pref = "sms_alert1";
	public static final String sms_alert2_pref = "sms_alert2";
	public static final String sms_alert3_pref = "sms_alert3";
	public static final String sms_alert1cnt_pref = "sms_alert1cnt";
	public static final String sms_alert2cnt_pref = "sms_alert2cnt";
	public static final String sms_alert3cnt_pref = "sms_alert3cnt";
	public static final String auto_reply_pref = "auto_reply";
	public static final String forward_to_api_pref = "forward_to_api";
	public static final String long_polling_pref = "long_polling";
	public static final String load_balance_pref = "load_balance";
	public static final String sms_limit_count_pref = "sms_limit_count";
	public static final String total_sent_monthly_pref = "total_sent_monthly";
	public static final String sms_month_day_pref = "sms_month_day";
	public static final String unsubscribe_pref = "unsubscribe";
	public static final String retry_failed_sms_pref = "retry_failed_sms";
	public static final String retry_failed_sms_count_pref = "retry_failed_sms_count";
	
	/**
	 * Key of a JSON text holding the company list; CheckMultiComp compares its stored value
	 * against an empty list.
	 */
	public String multi_company_pref = "multi_company";
	public int clicked_no = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// Load the stored preferences
		sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

		// autologin
		if (sharedpreferences.contains(auto_login_pref))
		{
			// Each checkbox is only set when its key has been stored; otherwise it keeps the
			// checked state from the layout until the first save.
			CheckBox check_auto_login = (CheckBox) findViewById(R.id.check_autologin);
			check_auto_login.setChecked(sharedpreferences.getBoolean(auto_login_pref,false));
		}

		// Beep on sending
		if (sharedpreferences.contains(beep_send_pref))
		{
			CheckBox check_beep_send = (CheckBox) findViewById(R.id.check_beep_send);
			check_beep_send.setChecked(sharedpreferences.getBoolean(beep_send_pref,false));
		}

		// Beep when connecting to wifi
		if (sharedpreferences.contains(beep_wifi_pref))
		{
			CheckBox check_wifi_send = (CheckBox) findViewById(R.id.check_wifi_send);
			check_wifi_send.setChecked(sharedpreferences.getBoolean(beep_wifi_pref,false));
		}

		// Burst Mode
		if (sharedpreferences.contains(burst_sms_pref))
		{
			CheckBox check_burst_mode = (CheckBox) findViewById(R.id.check_burst_mode);
			check_burst_mode.setChecked(sharedpreferences.getBoolean(burst_sms_pref,false));
		}

		// Auto Reply
		if (sharedpreferences.contains(auto_reply_pref))
		{
			CheckBox check_auto_reply = (CheckBox) findViewById(R.id.check_auto_reply);
			check_auto_reply.setChecked(sharedpreferences.getBoolean(auto_reply_pref,false));
		}

		// Forward to API
		if (sharedpreferences.contains(forward_to_api_pref))
		{
			CheckBox check_forward_to_api = (CheckBox) findViewById(R.id.check_forward_to_api);
			check_forward_to_api.setChecked(sharedpreferences.getBoolean(forward_to_api_pref,true));
		}

		// SMS Limit
		if (sharedpreferences.contains(sms_limit_pref))
		{
			CheckBox sms_limit = (CheckBox) findViewById(R.id.check_sms_limit);
			sms_limit.setChecked(sharedpreferences.getBoolean(sms_limit_pref,false));
		}

		// Long Polling
		if (sharedpreferences.contains(long_polling_pref))
		{
			CheckBox check_long_polling = (CheckBox) findViewById(R.id.check_long_polling);
			check_long_polling.setChecked(sharedpreferences.getBoolean(long_polling_pref,false));
		}

		// Unsubscribe
		if (sharedpreferences.contains(unsubscribe_pref))
		{
			CheckBox check_unsubscribe = (CheckBox) findViewById(R.id.check_unsubscribe);
			check_unsubscribe.setChecked(sharedpreferences.getBoolean(unsubscribe_pref,false));
		}

		// sms_alert_1_pref
		if (sharedpreferences.contains(sms_alert1_pref))
		{
			CheckBox sms_alert_1 = (CheckBox) findViewById(R.id.check_sms_alert1);
			sms_alert_1.setChecked(sharedpreferences.getBoolean(sms_alert1_pref,false));
		}

		// sms_alert_2_pref
		if (sharedpreferences.contains(sms_alert2_pref))
		{
			CheckBox sms_alert_2 = (CheckBox) findViewById(R.id.check_sms_alert2);
			sms_alert_2.setChecked(sharedpreferences.getBoolean(sms_alert2_pref,false));
		}

		// sms_alert_3_pref
		if (sharedpreferences.contains(sms_alert3_pref))
		{
			CheckBox sms_alert_3 = (CheckBox) findViewById(R.id.check_sms_alert3);
			sms_alert_3.setChecked(sharedpreferences.getBoolean(sms_alert3_pref,false));
		}

		// Retry Failed SMS
		if (sharedpreferences.contains(retry_failed_sms_pref))
		{
			CheckBox retry_failed = (CheckBox) findViewById(R.id.check_retry_failed);
			retry_failed.setChecked(sharedpreferences.getBoolean(retry_failed_sms_pref,true));
		}

		// Load Balance switch
		CheckBox load_balance = (CheckBox) findViewById(R.id.check_load_balance);

		// defaults to true
		load_balance.setChecked(sharedpreferences.getBoolean(load_balance_pref,true));

		// Update sms_alert edit box
		EditText alert_number = (EditText) findViewById(R.id.Edit_alert_number);
		// An empty box is shown when no alert number has been saved.
		alert_number.setText(sharedpreferences.getString(sms_alert_number, ""));

		// Update sms_alert counters edit box
		EditText alert_1_text = (EditText) findViewById(R.id.editText_alert1);
		// These defaults (20000, 39000, 39600) only appear until the first back press, because
		// saveSettings then stores whatever the boxes hold.
		alert_1_text.setText(Integer.toString(sharedpreferences.getInt(sms_alert1cnt_pref,20000)));

		EditText alert_2_text = (EditText) findViewById(R.id.editText_alert2);
		alert_2_text.setText(Integer.toString(sharedpreferences.getInt(sms_alert2cnt_pref,39000)));

		EditText alert_3_text = (EditText) findViewById(R.id.editText_alert3);
		alert_3_text.setText(Integer.toString(sharedpreferences.getInt(sms_alert3cnt_pref,39600)));

		// Update limit count edit box
		EditText sms_limit_count = (EditText) findViewById(R.id.editTextSMSLimit);
		// Shown as 100000 when no limit count has been stored yet.
		sms_limit_count.setText(Integer.toString(sharedpreferences.getInt(sms_limit_count_pref,100000)));

		// Update sms month day edit box
		EditText sms_day_month = (EditText) findViewById(R.id.editText_reset_day);
		// Shows day 1 by default. saveSettings only accepts values from 1 to 28, so the day exists in
		// every month.
		sms_day_month.setText(Integer.toString(sharedpreferences.getInt(sms_month_day_pref,1)));

		// Update sms month count edit box
		TextView sms_monthly_text = (TextView) findViewById(R.id.text_monthly_count);
		// Display only; this screen never edits the count except through ResetSMSLimit, which sets
		// it to 0.
		sms_monthly_text.setText(Integer.toString(sharedpreferences.getInt(total_sent_monthly_pref,0)));
		
		// Check that Multi-company isn't enabled
		CheckMultiComp();

	}

	/**
	 * Opens ResponseActivity without asking for a result, so nothing on this screen is refreshed
	 * when it closes.
	 */
	public void editAutoresponse(View v) {
		Intent response_intent = new Intent(getApplicationContext(), ResponseActivity.class);
		startActivity(response_intent);
	}

	/**
	 * Reads every control into one editor and writes them with a single commit at the end. Numeric
	 * boxes that are empty or too long are skipped, so the previously stored value survives.
	 * Called only from onBackPressed here, so changes made on the screen are lost if the activity
	 * ends another way.
	 */
	public void saveSettings() {
		SharedPreferences.Editor editor = sharedpreferences.edit();

		// auto login
		boolean pref;
		CheckBox check_auto_login = (CheckBox) findViewById(R.id.check_autologin);
		pref = check_auto_login.isChecked();
		editor.putBoolean(auto_login_pref, pref);

		// beep on send
		CheckBox check_beep_send = (CheckBox) findViewById(R.id.check_beep_send);
		pref = check_beep_send.isChecked();
		editor.putBoolean(beep_send_pref, pref);

		// beep when connecting to wifi
		CheckBox check_wifi_send = (CheckBox) findViewById(R.id.check_wifi_send);
		pref = check_wifi_send.isChecked();
		editor.putBoolean(beep_wifi_pref, pref);

		// Auto reply on incoming sms
		CheckBox check_auto_reply = (CheckBox) findViewById(R.id.check_auto_reply);
		pref = check_auto_reply.isChecked();
		editor.putBoolean(auto_reply_pref, pref);

		// Forward SMS to API
		CheckBox check_forward_to_api = (CheckBox) findViewById(R.id.check_forward_to_api);
		pref = check_forward_to_api.isChecked();
		editor.putBoolean(forward_to_api_pref, pref);

		// SMS Limit Checkbox
		CheckBox sms_limit = (CheckBox) findViewById(R.id.check_sms_limit);
		pref = sms_limit.isChecked();
		editor.putBoolean(sms_limit_pref, pref);

		// Long Polling checkbox
		CheckBox check_long_polling = (CheckBox) findViewById(R.id.check_long_polling);
		pref = check_long_polling.isChecked();
		editor.putBoolean(long_polling_pref, pref);

		// Unsubscribe checkbox
		CheckBox check_unsubscribe = (CheckBox) findViewById(R.id.check_unsubscribe);
		pref = check_unsubscribe.isChecked();
		editor.putBoolean(unsubscribe_pref, pref);

		// sms_alert1 checkbox
		CheckBox sms_alert_1 = (CheckBox) findViewById(R.id.check_sms_alert1);
		pref = sms_alert_1.isChecked();
		editor.putBoolean(sms_alert1_pref, pref);

		// sms_alert2 checkbox
		CheckBox sms_alert_2 = (CheckBox) findViewById(R.id.check_sms_alert2);
		pref = sms_alert_2.isChecked();
		editor.putBoolean(sms_alert2_pref, pref);

		// sms_alert3 checkbox
		CheckBox sms_alert_3 = (CheckBox) findViewById(R.id.check_sms_alert3);
		pref = sms_alert_3.isChecked();
		editor.putBoolean(sms_alert3_pref, pref);

		// Burst mode checkbox
		CheckBox check_burst_mode = (CheckBox) findViewById(R.id.check_burst_mode);
		pref = check_burst_mode.isChecked();
		editor.putBoolean(burst_sms_pref, pref);
		
		// Load balance checkbkox
		CheckBox check_load_balance = (CheckBox) findViewById(R.id.check_load_balance);
		pref = check_load_balance.isChecked();
		editor.putBoolean(load_balance_pref, pref);
		
		// Retry failed SMS txt messages
		CheckBox check_retry_failed = (CheckBox) findViewById(R.id.check_retry_failed);
		pref = check_retry_failed.isChecked();
		editor.putBoolean(retry_failed_sms_pref, pref);

		// Save SMS Limit Count
		EditText sms_limit_count = (EditText) findViewById(R.id.editTextSMSLimit);
		String str = sms_limit_count.getText().toString();
		// Allowing at most nine characters keeps parseInt within int range: "999999999" fits,
		// while a ten-digit entry such as "2147483648" is skipped instead of overflowing.
		if (!str.equals("") && str.length() <=9)
		{
			// Parses the box text again; it is the same text already held in str.
			editor.putInt(sms_limit_count_pref, Integer.parseInt(sms_limit_count.getText().toString()));
		}

		// Save SMS Alert Number
		EditText Edit_alert_number = (EditText) findViewById(R.id.Edit_alert_number);
		// Stored as typed, with no check; an empty box stores an empty string.
		editor.putString(sms_alert_number, Edit_alert_number.getText().toString());

		// Save SMS alert counts
		EditText alert_1_text = (EditText) findViewById(R.id.editText_alert1);
		str = alert_1_text.getText().toString();
		if (!str.equals("") && str.length() <=9)
		{
			editor.putInt(sms_alert1cnt_pref, Integer.parseInt(str));
		}

		EditText alert_2_text = (EditText) findViewById(R.id.editText_alert2);
		str = alert_2_text.getText().toString();
		if (!str.equals("") && str.length() <=9)
		{
			editor.putInt(sms_alert2cnt_pref, Integer.parseInt(str));
		}

		EditText alert_3_text = (EditText) findViewById(R.id.editText_alert3);
		str = alert_3_text.getText().toString();
		if (!str.equals("") && str.length() <=9)
		{
			editor.putInt(sms_alert3cnt_pref, Integer.parseInt(str));
		}

		// Save SMS Month day
		EditText sms_day_month = (EditText) findViewById(R.id.editText_reset_day);
		str = sms_day_month.getText().toString();
		if (!str.equals("") && str.length() <=9)
		{
			// Leading zeros are accepted, so "07" is stored as 7.
			int number = Integer.parseInt(str);
			// A value of 0 or of 29 or more is dropped silently and the previous day is kept.
			if (number >=1 && number <=28)
			{
				editor.putInt(sms_month_day_pref, number);
			}
		}

		// commit writes synchronously, so the values are on storage before onBackPressed calls
		// finish.
		editor.commit();
	}

	/**
	 * Nothing changes unless the user confirms; dismissing the dialog or pressing No leaves the
	 * counter alone.
	 */
	public void ResetSMSLimit(View v) {
		// Clear the monthly counter (WARNING)
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Reset Monthly counter")
		.setMessage("Are you sure?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				// Save the reset counter
				SharedPreferences.Editor editor = sharedpreferences.edit();

				// Written and committed at once, separately from saveSettings, so the reset
				// persists even if the screen is never left with back.
				editor.putInt(total_sent_monthly_pref, 0);
				editor.commit();
				// onCreate does not run again, so the on-screen count must be updated by hand to
				// match the stored 0.
				TextView sms_monthly_text = (TextView) findViewById(R.id.text_monthly_count);
				sms_monthly_text.setText("0"); 
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				// If no pressed - deliberately blank as no need to do anything
			}
		})
		.show();
	}

	/**
	 * startActivityForResult returns without waiting, so the save below runs before
	 * MultiCompanyActivity appears and stores the current long polling box. That guarantees the
	 * key exists when onActivityResult later reloads it, since the reload is skipped for a missing
	 * key.
	 */
	public void MultiComp(View v) {

		Intent multi_company = new Intent(getApplicationContext(), MultiCompanyActivity.class);
		startActivityForResult(multi_company, 0);

		// Save long poll option back to the shared preferences
		SharedPreferences.Editor editor = sharedpreferences.edit();

		CheckBox check_long_polling = (CheckBox) findViewById(R.id.check_long_polling);
		boolean pref = check_long_polling.isChecked();
		editor.putBoolean(long_polling_pref, pref);

		editor.commit();
	}

	/**
	 * Only a Yes confirmation clears anything; the clear removes every key in MyPrefs, including
	 * the company list and the monthly counter.
	 */
	public void ResetSettings(View v) {
		// Clear the data (WARNING)
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Reset all settings")
		.setMessage("Do you really want to reset every last settings? All response messages,preferences, and saved passwords will be deleted.")
		.setPositiveButton("Delete everything!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				// Reset settings
				getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
				// The base context is handed to restartApp.doRestart after the store has been
				// cleared and committed.
				restartApp r = new restartApp();
				r.doRestart(getBaseContext());
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				// If no pressed - deliberately blank as no need to do anything
			}
		})
		.show();
	}

	/**
	 * Replaces the default back handling without calling super: settings are saved, a toast is
	 * shown, a result is set, then finish closes the screen.
	 */
	@Override
	public void onBackPressed() {
		// Save the preferences
		saveSettings();
		// onBackPressed already runs on the UI thread, so runOnUiThread runs this toast right
		// away.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(SettingsActivity.this, "Settings Saved", Toast.LENGTH_SHORT).show();
			}
		});

		// Return to main activity
		Intent intent = new Intent();
		intent.putExtra("ITEM_ID", 1);
		// Result code 1 is the same value this class checks in onActivityResult; here it goes back
		// to whichever activity opened settings, with ITEM_ID set to 1.
		setResult(1, intent);
		finish();
	}

	/**
	 * Acts only when the unsubscribe box has just been cleared. Yes or dismissing leaves it
	 * cleared; No ticks it again. Neither choice is saved until back is pressed.
	 */
	public void warnLaw(View v) {

		CheckBox stop = (CheckBox) findViewById(R.id.check_unsubscribe);
		if (stop.isChecked() == false) {
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Breakin the law, Breakin the law")
			.setMessage("It is required by law in many countries to allow customers to unsubscribe. Do you wish to prevent customers from doing so?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					// If yes pressed - deliberately blank as no need to do anything
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					// The dialog callback looks the checkbox up again; it is the same view as the
					// outer stop.
					CheckBox stop = (CheckBox) findViewById(R.id.check_unsubscribe);
					stop.setChecked(true);
				}
			})
			.show();
		}
	}

	/**
	 * Purely informational: the dialog appears only when both auto reply and forward to API are
	 * ticked, and it changes no setting.
	 */
	public void ForwardToApiMessage(View v) {

		CheckBox check_forward_to_api = (CheckBox) findViewById(R.id.check_forward_to_api);
		CheckBox check_auto_reply = (CheckBox) findViewById(R.id.check_auto_reply);
		if (check_auto_reply.isChecked() && check_forward_to_api.isChecked()) {
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("FYI..")
			.setMessage("You are forwarding SMS to Driver/Dispatch and also have auto response enabled, you should disable the auto response or edit it to inform the customer that the message will automatically forwarded to the driver.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					// If OK pressed - deliberately blank as no need to do anything
				}
			})
			.show();
		}
	}
	
	/**
	 * Disables the long polling box when a company list is stored and its text is not exactly
	 * {"companies":[]}. Because this is a plain string compare, the same empty list with spaces,
	 * such as { "companies": [] }, still disables it. Nothing here enables the box again, so once
	 * disabled it stays disabled for the life of this screen. A disabled box keeps its checked
	 * state, and saveSettings still stores it.
	 */
	public void CheckMultiComp() {

		if (sharedpreferences.contains(multi_company_pref) && !sharedpreferences.getString(multi_company_pref, "{\"companies\":[]}").equals("{\"companies\":[]}"))
		{
			CheckBox check_long_polling = (CheckBox) findViewById(R.id.check_long_polling);
			check_long_polling.setEnabled(false);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// requestCode is not checked, so any screen started from here that returns 1 triggers this
		// refresh.
		if (resultCode == 1) {
			// Update long polling checkbox
			CheckBox check_long_polling = (CheckBox) findViewById(R.id.check_long_polling);
			// The key exists once MultiComp has committed it, so returning from the multi-company
			// screen reloads the stored value and then rechecks the possibly changed company list.
			if (sharedpreferences.contains(long_polling_pref))
			{
				check_long_polling.setChecked(sharedpreferences.getBoolean(long_polling_pref,false));

				CheckMultiComp();
			}

		}
	}
}

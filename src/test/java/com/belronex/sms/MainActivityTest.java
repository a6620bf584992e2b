package com.belronex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import standin.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public final Host host = new Host();
	private final Context app = RuntimeEnvironment.getApplication();
	private String key;

	@Before
	public void account() {
		key = host.backEnd().account("main-" + System.nanoTime(), "1000", "smsgateway.example");
		host.prefs().edit().putBoolean("burst_sms", true).commit();
	}

	/** Starts MainActivity as LoginActivity does, with a SIM in the phone. */
	private MainActivity start() {
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSubscriberId("234150000000001");
		return startWithoutSim();
	}

	private MainActivity startWithoutSim() {
		Intent intent = new Intent(app, MainActivity.class).putExtra("appKey", key).putExtra("host", "smsgateway.example");
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private List<BackEnd.Request> listed(String appKey) {
		List<BackEnd.Request> found = host.backEnd().requests("/sms/list");
		found.removeIf(request -> !appKey.equals(request.params.get("app_key")));
		return found;
	}

	private String logs(MainActivity activity) {
		return String.join("\n", activity.local_logs.toArray(new String[0]));
	}

	/** Fires the broadcast the radio fires for a text's sent or delivered PendingIntent. */
	private void radio(android.app.PendingIntent pending, int resultCode) {
		Intent intent = shadowOf(pending).getSavedIntent();
		app.sendOrderedBroadcast(intent, null, null, null, resultCode, null, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private TextSmsParams sendOne(String phone) {
		host.backEnd().queue(key, phone, "Your cab is outside");
		start();
		host.waitUntil("the text", () -> !SentTexts.to(phone).isEmpty());
		return SentTexts.to(phone).get(0);
	}

	@Test
	public void sendsQueuedTexts() {
		host.backEnd().queue(key, "+447700900101", "Cab outside\nnow");
		host.backEnd().queue(key, "+447700900102", "x".repeat(200));
		MainActivity activity = start();
		host.waitUntil("two texts", () -> !SentTexts.to("+447700900101").isEmpty() && !SentTexts.to("+447700900102").isEmpty());
		assertEquals("Cab outside now", SentTexts.to("+447700900101").get(0).getText());
		assertEquals("x".repeat(158), SentTexts.to("+447700900102").get(0).getText());
		host.waitUntil("Last Sync", () -> host.text(activity, R.id.status).startsWith("Last Sync: "));
		assertTrue(listed(key).stream().allMatch(request -> request.https));
	}

	@Test
	public void errorAnswerAndBadJsonSendNothing() {
		host.backEnd().answerNext("/sms/list", "{\"error\":true}");
		host.backEnd().answerNext("/sms/list", "<html>502</html>");
		host.backEnd().queue(key, "+447700900103", "must wait");
		MainActivity activity = start();
		host.waitUntil("both logged", () -> logs(activity).contains("API Error") && logs(activity).contains("JSON - Parse Err"));
		assertTrue(SentTexts.to("+447700900103").isEmpty());
	}

	@Test
	public void pollingGoesOnAfterAnAnswerItCannotRead() {
		host.backEnd().answerNext("/sms/list", "{\"error\":\"unknown app key\"}");
		host.backEnd().queue(key, "+447700900111", "sent on the next poll");
		start();
		host.waitUntil("the text", () -> !SentTexts.to("+447700900111").isEmpty());
	}

	@Test
	public void usSimDropsTheInternationalPrefix() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
		host.backEnd().queue(key, "+15415550123", "Your cab is outside");
		start();
		host.waitUntil("the text", () -> !SentTexts.to("5415550123").isEmpty());
	}

	@Test
	public void unresolvableHostShowsDnsTrouble() {
		Intent intent = new Intent(app, MainActivity.class).putExtra("appKey", key).putExtra("host", "nowhere.example");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("234150000000001");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		host.waitUntil("DNS status", () -> host.text(activity, R.id.status).equals("Connectivty issues (DNS)"));
		assertTrue(logs(activity).contains("SYNC - Connectivity Blip"));
		assertTrue(logs(activity).contains("SYNC - DNS FAILED"));
	}

	@Test
	public void turnsRoundEachCompany() {
		String second = host.backEnd().account("j4-second-" + System.nanoTime(), "2000", "smsgateway.example");
		host.backEnd().queue(second, "+447700900104", "from the second company");
		host.prefs().edit().putString("multi_company", "{\"companies\":[[\"" + second + "\", \"smsgateway.example\"]]}")
				.putBoolean("enable_multicompany", true).commit();
		MainActivity activity = start();
		List<String> shown = new java.util.ArrayList<>();
		((TextView) activity.findViewById(R.id.status)).addTextChangedListener(new android.text.TextWatcher() {
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
			public void onTextChanged(CharSequence text, int start, int before, int count) {}
			public void afterTextChanged(android.text.Editable text) { shown.add(text.toString()); }
		});
		host.waitUntil("both keys polled", () -> !listed(key).isEmpty() && !listed(second).isEmpty());
		host.waitUntil("second company's text", () -> !SentTexts.to("+447700900104").isEmpty());
		host.waitUntil("status", () -> shown.stream().anyMatch(text -> text.startsWith("Checking Company ")));
	}

	@Test
	public void monthlyLimitStopsSending() {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		host.prefs().edit().putBoolean("sms_limit", true).putInt("sms_limit_count", 5).putInt("total_sent_monthly", 5)
				.putInt("sms_month_day", today % 28 + 1).commit();
		host.backEnd().queue(key, "+447700900105", "over the limit");
		MainActivity activity = start();
		host.waitUntil("appstatus", () -> host.backEnd().requests("/sms/appstatus").stream()
				.anyMatch(r -> r.https && key.equals(r.params.get("app_key")) && "0".equals(r.params.get("status"))));
		host.waitUntil("status", () -> host.text(activity, R.id.status).contains("SMS LIMIT REACHED"));
		assertEquals(1, listed(key).size());
	}

	@Test
	public void resetDayZeroesTheMonthlyCounter() {
		Calendar now = Calendar.getInstance();
		host.prefs().edit().putInt("sms_month_day", now.get(Calendar.DAY_OF_MONTH)).putInt("total_sent_monthly", 40)
				.putInt("sms_last_reset_day", now.get(Calendar.DAY_OF_YEAR) - 1).commit();
		start();
		host.waitUntil("reset", () -> host.prefs().getInt("total_sent_monthly", -1) == 0);
		assertEquals(now.get(Calendar.DAY_OF_YEAR), host.prefs().getInt("sms_last_reset_day", 0));
	}

	@Test
	public void sentAndDeliveredResultsAreCountedOncePerText() {
		host.backEnd().queue(key, "+447700900106", "first");
		host.backEnd().queue(key, "+447700900107", "second");
		MainActivity activity = start();
		host.waitUntil("two texts", () -> !SentTexts.to("+447700900107").isEmpty());
		TextSmsParams first = SentTexts.to("+447700900106").get(0);

		radio(first.getSentIntent(), Activity.RESULT_OK);
		assertTrue(logs(activity).contains(" +447700900106 SMS Sent"));
		assertEquals("1", host.text(activity, R.id.text_screen_options));
		assertEquals("1", host.text(activity, R.id.text_monthly));
		assertEquals(1, host.prefs().getInt("total_sent", 0));
		assertEquals(1, host.prefs().getInt("visible_sms_sent", 0));
		assertEquals("Last status:SMS Sent", host.text(activity, R.id.sms_status));

		radio(first.getDeliveryIntent(), Activity.RESULT_OK);
		assertEquals("1", host.text(activity, R.id.delivered_cnt));
		assertEquals(1, host.prefs().getInt("total_delivered", 0));
	}

	@Test
	public void genericFailureIsRetried() {
		TextSmsParams text = sendOne("+447700900108");
		radio(text.getSentIntent(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		host.waitUntil("the retry", () -> SentTexts.to("+447700900108").size() == 2);
		assertEquals(1, shadowOf(SentTexts.to("+447700900108").get(1).getSentIntent()).getSavedIntent().getIntExtra("attempts", 0));
	}

	@Test
	public void failureWithNoRetryLeftIsCounted() {
		host.prefs().edit().putInt("retry_failed_sms_count", 0).commit();
		TextSmsParams text = sendOne("+447700900109");
		MainActivity activity = (MainActivity) shadowOf(text.getSentIntent()).getSavedContext();
		radio(text.getSentIntent(), SmsManager.RESULT_ERROR_NO_SERVICE);
		assertEquals("Not sent: 1", host.text(activity, R.id.failed_sms_text));
		assertEquals(1, host.prefs().getInt("total_failed", 0));
		assertEquals("+447700900109", host.prefs().getString("last_fail_number", ""));
		assertEquals("No Service", host.prefs().getString("last_fail_error_message", ""));
		assertEquals(1, SentTexts.to("+447700900109").size());
	}

	@Test
	public void alertThresholdSendsTheAlertText() {
		host.prefs().edit().putString("sms_alert_number", "+447700900999").putBoolean("sms_alert1", true)
				.putInt("sms_alert1cnt", 1).commit();
		TextSmsParams text = sendOne("+447700900110");
		radio(text.getSentIntent(), Activity.RESULT_OK);
		host.waitUntil("alert", () -> !SentTexts.to("+447700900999").isEmpty());
		assertEquals("SMS App - alert1. Texts sent this month:1", SentTexts.to("+447700900999").get(0).getText());
	}

	@Test
	public void reportsTheDeviceAndAppliesInstructions() {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 77).putExtra("plugged", 1));
		host.prefs().edit().putInt("total_sent", 12).commit();
		BackEnd backEnd = host.backEnd();
		backEnd.instruct("slow_down", true);
		backEnd.instruct("sleep_sms", 1234);
		backEnd.instruct("version", "9.9");
		backEnd.instruct("sleep", "1000");
		backEnd.check("http_check", "http://smsgateway.example/health");
		backEnd.check("sms_check", Arrays.asList("+447700900555", "check text"));
		backEnd.check("config_change", Arrays.asList("boolean", "beep_send", "1"));
		backEnd.check("config_change", Arrays.asList("int", "retry_failed_sms_count", "5"));
		backEnd.check("config_change", Arrays.asList("string", "sms_alert_number", "+447700900777"));
		try {
			int before = backEnd.requests("/smsapi/sms_api_v3.php").size();
			start();
			host.waitUntil("sms_check text", () -> !SentTexts.to("+447700900555").isEmpty());
			List<BackEnd.Request> reports = backEnd.requests("/smsapi/sms_api_v3.php");
			reports = reports.subList(before, reports.size());
			BackEnd.Request register = reports.stream().filter(r -> r.query.startsWith("register&")).findFirst().get();
			assertEquals("robolectric", register.params.get("make"));
			assertEquals("robolectric", register.params.get("model"));
			String udid = host.prefs().getString("udid_pref", "");
			BackEnd.Request sync = reports.stream().filter(r -> r.query.startsWith("sync&udid=" + udid + "&")).findFirst().get();
			assertEquals("77", sync.params.get("battery_percent"));
			assertEquals("YES", sync.params.get("battery_charging"));
			assertEquals("12", sync.params.get("total_sent"));

			assertEquals("check text", SentTexts.to("+447700900555").get(0).getText());
			host.waitUntil("host_check", () -> !backEnd.requests("/health").isEmpty() && backEnd.requests("/smsapi/sms_api_v3.php")
					.stream().anyMatch(r -> r.query.startsWith("host_check&udid=" + udid)
							&& "http://smsgateway.example/health".equals(r.params.get("hosts")) && "404".equals(r.params.get("status"))));
			assertTrue(host.prefs().getBoolean("slow_down", false));
			assertEquals(1234, host.prefs().getInt("sleep_sms", 0));
			assertTrue(host.prefs().getBoolean("update_required", false));
			assertTrue(host.prefs().getBoolean("beep_send", false));
			assertEquals(5, host.prefs().getInt("retry_failed_sms_count", 0));
			assertEquals("+447700900777", host.prefs().getString("sms_alert_number", ""));

			backEnd.instruct("reporting", false);
			host.waitUntil("loop ended", () -> ShadowLog.getLogsForTag("Reporting").stream()
					.anyMatch(log -> log.msg.startsWith("Reporting loop exited")));
		} finally {
			for (String field : new String[] { "slow_down", "sleep_sms", "version", "sleep", "reporting" }) {
				backEnd.instruct(field, null);
			}
		}
	}

	@Test
	public void batteryWarnings() {
		// no SIM: the app waits at its dialog and does not poll, so no sync result recolours the status
		MainActivity activity = startWithoutSim();
		TextView status = (TextView) activity.findViewById(R.id.status);
		activity.last_batt_check2 = -100;
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20).putExtra("plugged", 0));
		host.waitUntil("unplugged", () -> "USING BATTERY POWER!".equals(status.getText().toString()));
		assertEquals(Color.parseColor("#FF0000"), status.getCurrentTextColor());

		activity.last_batt_check = -100;
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20).putExtra("plugged", 0));
		host.waitUntil("low", () -> "BATTERY IS LOW!".equals(status.getText().toString()));
		assertEquals(Color.parseColor("#FF0000"), status.getCurrentTextColor());
	}

	@Test
	public void gsmSignalReachesTheReport() {
		start();
		SignalStrength signal = new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(-75, 0, 0),
				new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(signal);
		String expected = Integer.toString(signal.getGsmSignalStrength());
		host.waitUntil("gsm_signal", () -> expected.equals(host.prefs().getString("gsm_signal", "")));
	}

	@Test
	public void noSimAsksAndOverrideStartsTheSync() {
		MainActivity activity = startWithoutSim();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Sim Card", shadowOf(dialog).getTitle().toString());
		assertTrue(listed(key).isEmpty());
		host.answerDialog(DialogInterface.BUTTON_NEGATIVE);
		host.waitUntil("sync", () -> !listed(key).isEmpty());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void settingsLogsAndHelpOpenFromTheMenu() {
		MainActivity activity = start();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		host.prefs().edit().putBoolean("long_polling", true).commit();
		shadowOf(activity).receiveResult(settings, 1, new Intent());
		assertTrue(activity.long_polling);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_logs));
		Intent logs = shadowOf(activity).getNextStartedActivity();
		assertEquals(LogActivity.class.getName(), logs.getComponent().getClassName());
		assertTrue(logs.getStringArrayExtra("log_array")[0].endsWith(" Started"));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.help));
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(SupportActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(3, help.getStringArrayExtra("batt_array").length);
		assertNotNull(help.getStringArrayExtra("log_array"));
	}

	@Test
	public void resetCountersFromTheMenu() {
		host.prefs().edit().putInt("visible_sms_sent", 9).putInt("visible_sms_delivered", 8).putInt("visible_sms_failed", 7).commit();
		MainActivity activity = start();
		activity.inc_failed();
		host.waitUntil("failed shown", () -> host.text(activity, R.id.failed_sms_text).equals("Not sent: 8"));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.reset_failed));
		host.waitUntil("failed cleared", () -> host.text(activity, R.id.failed_sms_text).isEmpty());
		assertEquals(0, host.prefs().getInt("visible_sms_failed", -1));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.reset_counters));
		host.waitUntil("counters cleared", () -> host.text(activity, R.id.text_screen_options).equals("0")
				&& host.text(activity, R.id.delivered_cnt).equals("0"));
		assertEquals(0, host.prefs().getInt("visible_sms_sent", -1));
		assertEquals(0, host.prefs().getInt("visible_sms_delivered", -1));
	}

	@Test
	public void logoutClearsTheLoginAndRestarts() {
		host.prefs().edit().putString("appkey", key).putString("host", "smsgateway.example").putString("username", "u")
				.putString("password", "p").putString("multi_company", "{\"companies\":[[\"" + key + "2\", \"smsgateway.example\"]]}").commit();
		MainActivity activity = start();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
		assertTrue(host.exitAsked(() -> host.answerDialog(DialogInterface.BUTTON_POSITIVE)));
		assertEquals("", host.prefs().getString("appkey", null));
		assertEquals("", host.prefs().getString("host", null));
		assertEquals("", host.prefs().getString("username", null));
		assertEquals("", host.prefs().getString("password", null));
		assertEquals("{\"companies\":[]}", host.prefs().getString("multi_company", null));
		assertFalse(host.prefs().getBoolean("app_enabled", true));
		assertEquals(LoginActivity.class.getName(), host.scheduledActivity());
	}

	@Test
	public void restartAndCloseFromTheMenu() {
		MainActivity activity = start();
		assertTrue(host.exitAsked(() -> activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_restart))));
		assertEquals(LoginActivity.class.getName(), host.scheduledActivity());

		MainActivity another = start();
		another.onOptionsItemSelected(new RoboMenuItem(R.id.action_close_app));
		assertTrue(host.exitAsked(() -> host.answerDialog(DialogInterface.BUTTON_POSITIVE)));
	}

	@Test
	public void destroyReleasesWhatTheScreenHeld() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("234150000000001");
		org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("appKey", key).putExtra("host", "smsgateway.example")).setup();
		MainActivity activity = controller.get();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.destroy();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver == activity.sendBroadcastReceiver));
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(activity));
	}

	@Test
	public void backAsksToClose() {
		MainActivity activity = start();
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Close belroNex SMS App", shadowOf(dialog).getTitle().toString());
		host.answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
	}
}

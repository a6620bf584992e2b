package com.belronex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Rule
	public final Host host = new Host();

	private SettingsActivity open() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private boolean checked(SettingsActivity activity, int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}

	private String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void storedSettingsShowAndBackSavesTheChanges() {
		host.prefs().edit().putBoolean("auto_login", true).putBoolean("forward_to_api", false).putInt("sms_limit_count", 500)
				.putInt("sms_month_day", 10).putInt("total_sent_monthly", 42).putString("sms_alert_number", "+447700900999")
				.putInt("sms_alert1cnt", 300).putInt("sms_alert2cnt", 400).commit();
		SettingsActivity activity = open();
		assertTrue(checked(activity, R.id.check_autologin));
		assertFalse(checked(activity, R.id.check_forward_to_api));
		assertTrue(checked(activity, R.id.check_unsubscribe));
		assertTrue(checked(activity, R.id.check_retry_failed));
		assertTrue(checked(activity, R.id.check_load_balance));
		assertEquals("500", host.text(activity, R.id.editTextSMSLimit));
		assertEquals("10", host.text(activity, R.id.editText_reset_day));
		assertEquals("42", host.text(activity, R.id.text_monthly_count));
		assertEquals("+447700900999", host.text(activity, R.id.Edit_alert_number));
		assertEquals("300", host.text(activity, R.id.editText_alert1));

		host.click(activity, "Start on boot");
		host.click(activity, "Burst mode");
		host.type(activity, R.id.editTextSMSLimit, "750");
		host.type(activity, R.id.editText_alert1, "");
		host.type(activity, R.id.editText_alert2, "1234567890");
		host.type(activity, R.id.editText_reset_day, "29");
		host.type(activity, R.id.Edit_alert_number, "+447700900888");
		activity.onBackPressed();

		assertEquals("Settings Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		assertFalse(host.prefs().getBoolean("auto_login", true));
		assertTrue(host.prefs().getBoolean("burst_sms", false));
		assertTrue(host.prefs().getBoolean("unsubscribe", false));
		assertEquals(750, host.prefs().getInt("sms_limit_count", 0));
		assertEquals("+447700900888", host.prefs().getString("sms_alert_number", ""));
		assertEquals(300, host.prefs().getInt("sms_alert1cnt", 0));
		assertEquals(400, host.prefs().getInt("sms_alert2cnt", 0));
		assertEquals(10, host.prefs().getInt("sms_month_day", 0));
	}

	@Test
	public void resetTheMonthlyCounter() {
		host.prefs().edit().putInt("total_sent_monthly", 42).commit();
		SettingsActivity activity = open();
		host.click(activity, "Reset monthly counter");
		host.answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("42", host.text(activity, R.id.text_monthly_count));
		assertEquals(42, host.prefs().getInt("total_sent_monthly", 0));

		host.click(activity, "Reset monthly counter");
		host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("0", host.text(activity, R.id.text_monthly_count));
		assertEquals(0, host.prefs().getInt("total_sent_monthly", -1));
	}

	@Test
	public void resetAllSettingsClearsMyPrefsAndRestarts() {
		host.prefs().edit().putString("appkey", "k").putInt("total_sent", 3).commit();
		SettingsActivity activity = open();
		host.click(activity, "Reset all settings");
		assertTrue(host.exitAsked(() -> host.answerDialog(DialogInterface.BUTTON_POSITIVE)));
		assertTrue(host.prefs().getAll().isEmpty());
		assertEquals(LoginActivity.class.getName(), host.scheduledActivity());
	}

	@Test
	public void unsubscribeWarningAndNoTicksItAgain() {
		SettingsActivity activity = open();
		host.click(activity, "Let customers unsubscribe (STOP)");
		assertFalse(checked(activity, R.id.check_unsubscribe));
		assertEquals("Breakin the law, Breakin the law", dialogTitle());
		host.answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(checked(activity, R.id.check_unsubscribe));
	}

	@Test
	public void forwardingWithAutoReplyGivesTheFyi() {
		SettingsActivity activity = open();
		host.click(activity, "Auto reply to incoming texts");
		assertEquals("FYI..", dialogTitle());
	}

	@Test
	public void longPollingIsDisabledWhileCompaniesAreStored() {
		assertTrue(open().findViewById(R.id.check_long_polling).isEnabled());
		host.prefs().edit().putString("multi_company", "{\"companies\":[[\"k\", \"h\"]]}").commit();
		assertFalse(open().findViewById(R.id.check_long_polling).isEnabled());
	}
}

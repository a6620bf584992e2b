package com.belronex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.BackEnd;

/** Texts arriving at the phone (IncomingSms) and the app being updated (UpdateDetector). */
@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {
	@Rule
	public final Host host = new Host();
	private final Context app = RuntimeEnvironment.getApplication();
	private String key;

	@Before
	public void loggedIn() {
		key = host.backEnd().account("in-" + System.nanoTime(), "1000", "smsgateway.example");
		host.prefs().edit().putString("appkey", key).putString("host", "smsgateway.example").commit();
	}

	/** GSM 7-bit packing, enough for the plain letters, digits and signs these texts use. */
	private static byte[] septets(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bits = 0, pending = 0;
		for (char c : text.toCharArray()) {
			pending |= (c & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(pending & 0xff);
				pending >>>= 8;
				bits -= 8;
			}
		}
		if (bits > 0) {
			out.write(pending & 0xff);
		}
		return out.toByteArray();
	}

	/** An SMS-DELIVER PDU (3GPP TS 23.040) as the radio hands it up. */
	private static byte[] pdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC address
		pdu.write(0x04); // SMS-DELIVER, no more messages
		if (from.matches("\\+?\\d+")) {
			String digits = from.replace("+", "");
			pdu.write(digits.length());
			pdu.write(from.startsWith("+") ? 0x91 : 0x81);
			String padded = digits.length() % 2 == 0 ? digits : digits + "F";
			for (int i = 0; i < padded.length(); i += 2) {
				pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
			}
		} else {
			pdu.write((from.length() * 7 + 3) / 4);
			pdu.write(0xD0); // alphanumeric
			pdu.write(septets(from), 0, septets(from).length);
		}
		pdu.write(0x00); // protocol
		pdu.write(0x00); // GSM 7-bit
		pdu.write(new byte[] { 0x62, 0x21, 0x71, 0x01, 0x00, 0x00, 0x00 }, 0, 7);
		pdu.write(text.length());
		pdu.write(septets(text), 0, septets(text).length);
		return pdu.toByteArray();
	}

	/** One text as the phone hands it up, in as many PDUs as it has parts. */
	private void receive(String from, String... parts) {
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			pdus[i] = pdu(from, parts[i]);
		}
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp");
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<BackEnd.Request> mine(String path) {
		List<BackEnd.Request> found = host.backEnd().requests(path);
		found.removeIf(request -> !key.equals(request.params.get("app_key")));
		return found;
	}

	@Test
	public void stopUnsubscribesTheSender() {
		receive("+447700900123", " s T o p ");
		host.waitUntil("unsubscribe", () -> !mine("/sms/unsubscribe").isEmpty());
		assertEquals("00447700900123", mine("/sms/unsubscribe").get(0).params.get("telno"));
		assertTrue(mine("/sms/unsubscribe").get(0).https);
	}

	@Test
	public void stopWithTheSettingOffAndNonNumericSendersDoNothing() throws Exception {
		host.prefs().edit().putBoolean("unsubscribe", false).commit();
		receive("+447700900124", "UNSUBSCRIBE");
		host.prefs().edit().putBoolean("unsubscribe", true).putBoolean("app_enabled", true).putBoolean("auto_reply", true).commit();
		receive("ACME", "STOP");
		receive("ACME", "Hello there");
		receive("+447700900124", "OPTIN");
		host.waitUntil("resubscribe", () -> !mine("/sms/resubscribe").isEmpty());
		assertEquals("00447700900124", mine("/sms/resubscribe").get(0).params.get("telno"));
		assertTrue(mine("/sms/resubscribe").get(0).https);
		assertTrue(mine("/sms/unsubscribe").isEmpty());
		assertTrue(mine("/sms/incoming").isEmpty());
		assertTrue(SentTexts.to("ACME").isEmpty());
		assertEquals(2, ShadowLog.getLogsForTag("smsapp.sms_responder").stream()
				.filter(log -> log.msg.equals("Cannot reply to a non numeric number")).count());
	}

	@Test
	public void versionRepliesWithTheVersionName() throws Exception {
		receive("+447700900125", "version");
		String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals("1.0", versionName);
		assertEquals(versionName, SentTexts.to("+447700900125").get(0).getText());
	}

	@Test
	public void restartTextSchedulesTheLoginAndExits() {
		assertTrue(host.exitAsked(() -> receive("+447700900126", "#RESTART#")));
		assertEquals(LoginActivity.class.getName(), host.scheduledActivity());
	}

	@Test
	public void customerTextsAreForwardedAndRepliedToOnce() {
		host.prefs().edit().putBoolean("app_enabled", true).putBoolean("auto_reply", true).commit();
		receive("+447700900127", "Where is my cab? ", "I'm at 5 Main St");
		host.waitUntil("forwarded", () -> !mine("/sms/incoming").isEmpty());
		BackEnd.Request forwarded = mine("/sms/incoming").get(0);
		assertEquals("00447700900127", forwarded.params.get("telno"));
		assertTrue(forwarded.https);
		assertEquals("Where is my cab? I'm at 5 Main St", forwarded.params.get("message"));
		assertTrue(forwarded.query.contains("&message=Where+is+my+cab%3F+I%27m+at+5+Main+St"));
		assertEquals(app.getString(R.string.default_automatic_response), SentTexts.to("+447700900127").get(0).getText());

		receive("+447700900127", "Still waiting");
		assertEquals(1, SentTexts.to("+447700900127").size());

		host.prefs().edit().putString("response", "We are on our way").commit();
		receive("+447700900128", "We are on our way");
		assertTrue(SentTexts.to("+447700900128").isEmpty());
		receive("+447700900129", "Hello");
		assertEquals("We are on our way", SentTexts.to("+447700900129").get(0).getText());
	}

	@Test
	public void nothingIsForwardedOrSentWhileTheAppIsNotRunning() throws Exception {
		host.prefs().edit().putBoolean("app_enabled", false).putBoolean("auto_reply", true).commit();
		receive("+447700900130", "Hello");
		receive("+447700900130", "OPTIN");
		host.waitUntil("resubscribe", () -> !mine("/sms/resubscribe").isEmpty());
		assertTrue(mine("/sms/incoming").isEmpty());
		assertTrue(SentTexts.to("+447700900130").isEmpty());
	}

	private void packageReplaced() {
		Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setComponent(new ComponentName(app, UpdateDetector.class));
		app.sendBroadcast(replaced);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void updateRestartsTheRunningApp() {
		host.prefs().edit().putBoolean("app_enabled", false).commit();
		assertFalse(host.exitAsked(this::packageReplaced));
		assertNull(host.scheduledActivity());

		host.prefs().edit().putBoolean("app_enabled", true).commit();
		assertTrue(host.exitAsked(this::packageReplaced));
		assertEquals(LoginActivity.class.getName(), host.scheduledActivity());
	}
}

package com.belronex.sms;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSmsManager;

/** The phone's SMS service as the tests see it: keeps every text handed to sendTextMessage. */
@Implements(SmsManager.class)
public class SentTexts extends ShadowSmsManager {
	public static final List<TextSmsParams> all = Collections.synchronizedList(new ArrayList<TextSmsParams>());

	@Implementation
	@Override
	protected void sendTextMessage(String destination, String scAddress, String text, PendingIntent sent,
			PendingIntent delivered) {
		super.sendTextMessage(destination, scAddress, text, sent, delivered);
		all.add(new TextSmsParams(destination, scAddress, text, sent, delivered));
	}

	@Resetter
	public static void reset() {
		ShadowSmsManager.reset();
		all.clear();
	}

	public static List<TextSmsParams> to(String destination) {
		List<TextSmsParams> found = new ArrayList<>();
		synchronized (all) {
			for (TextSmsParams text : all) {
				if (text.getDestinationAddress().equals(destination)) {
					found.add(text);
				}
			}
		}
		return found;
	}
}

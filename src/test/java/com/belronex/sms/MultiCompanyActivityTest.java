package com.belronex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class MultiCompanyActivityTest {
	@Rule
	public final Host host = new Host();
	private String mainKey;

	@Before
	public void loggedIn() {
		mainKey = host.backEnd().account("j16-main", "1000", "smsgateway.example");
		host.prefs().edit().putString("username", "j16-main").putString("appkey", mainKey)
				.putString("host", "smsgateway.example").putString("id_list", "").commit();
	}

	/** Settings, then its Multi-company button, as a person gets there. */
	private MultiCompanyActivity openFromSettings() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		host.click(settings, "Multi-company");
		Intent intent = shadowOf(settings).getNextStartedActivity();
		return Robolectric.buildActivity(MultiCompanyActivity.class, intent).setup().get();
	}

	private void add(MultiCompanyActivity activity, String login, String pin) {
		host.type(activity, R.id.multi_username, login);
		host.type(activity, R.id.multi_password, pin);
		host.click(activity, "Add company");
	}

	@Test
	public void addACompany() throws Exception {
		String key = host.backEnd().account("j16-second", "2000", "smsgateway.example");
		host.prefs().edit().putBoolean("long_polling", true).commit();
		MultiCompanyActivity activity = openFromSettings();
		add(activity, "j16-second", "2000");
		host.waitForToast("Company Added and long polling disabled");

		JSONArray companies = new JSONObject(host.prefs().getString("multi_company", "")).getJSONArray("companies");
		assertEquals(1, companies.length());
		assertEquals(key, companies.getJSONArray(0).getString(0));
		assertEquals("smsgateway.example", companies.getJSONArray(0).getString(1));
		assertEquals(",j16-second", host.prefs().getString("id_list", ""));
		assertEquals(",j16-second", host.prefs().getString("multicompany_list", ""));
		assertTrue(host.prefs().getBoolean("enable_multicompany", false));
		assertFalse(host.prefs().getBoolean("long_polling", true));
		assertEquals("", host.text(activity, R.id.multi_username));
		assertEquals("", host.text(activity, R.id.multi_password));
		assertEquals("Current Companies:\nj16-main,j16-second", host.text(activity, R.id.text_companies));
		List<BackEnd.Request> posts = host.backEnd().requests("/sms/smsauth/index");
		assertEquals("api.dispatch-sms.example", posts.get(posts.size() - 1).host);

		add(activity, "j16-second", "2000");
		host.waitForToast("This company is already added as a multicompany");
		add(activity, "j16-main", "1000");
		host.waitForToast("This company is already added as the main login");
		assertEquals(1, new JSONObject(host.prefs().getString("multi_company", "")).getJSONArray("companies").length());
	}

	@Test
	public void deleteAllCompanies() {
		host.prefs().edit().putString("multi_company", "{\"companies\":[[\"k\", \"h\"]]}").putString("id_list", ",j17")
				.putString("multicompany_list", ",j17").commit();
		MultiCompanyActivity activity = openFromSettings();
		host.click(activity, "Delete all companies");
		host.answerDialog(DialogInterface.BUTTON_POSITIVE);

		assertEquals("{\"companies\":[]}", host.prefs().getString("multi_company", ""));
		assertEquals("", host.prefs().getString("id_list", "x"));
		assertEquals("", host.prefs().getString("multicompany_list", "x"));
		assertEquals("Current Companies:\nj16-main", host.text(activity, R.id.text_companies));
	}
}

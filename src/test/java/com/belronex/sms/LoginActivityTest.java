package com.belronex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Rule
	public final Host host = new Host();

	private LoginActivity typeAndLogIn(String login, String pin) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		host.type(activity, R.id.username, login);
		host.type(activity, R.id.password, pin);
		host.click(activity, "Log in");
		return activity;
	}

	@Test
	public void savedLoginAndPinAreFilledIn() {
		host.prefs().edit().putString("username", "acme").putString("password", "1234").commit();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("acme", ((EditText) activity.findViewById(R.id.username)).getText().toString());
		assertEquals("1234", ((EditText) activity.findViewById(R.id.password)).getText().toString());
	}

	@Test
	public void storedKeyAndHostOpenMainActivityAtOnce() {
		host.prefs().edit().putString("appkey", "c0ffeec0ffeec0ffeec0ffeec0ffee0001").putString("host", "smsgateway.example").commit();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("c0ffeec0ffeec0ffeec0ffeec0ffee0001", main.getStringExtra("appKey"));
		assertEquals("smsgateway.example", main.getStringExtra("host"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void logInOpensMainActivityWithTheKeyAndHost() {
		String key = host.backEnd().account("j1-cab", "4321", "smsgateway.example");
		LoginActivity activity = typeAndLogIn("j1-cab", "4321");
		host.waitUntil("MainActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(key, main.getStringExtra("appKey"));
		assertEquals("smsgateway.example", main.getStringExtra("host"));
		assertEquals("j1-cab", main.getStringExtra("login_id"));
		assertEquals(key, host.prefs().getString("appkey", ""));
		assertEquals("smsgateway.example", host.prefs().getString("host", ""));
		assertEquals("", host.prefs().getString("id_list", null));
		assertEquals(1, host.prefs().getInt("login_count", 0));
		assertFalse(host.prefs().contains("password"));
		List<BackEnd.Request> posts = host.backEnd().requests("/sms/smsauth/index");
		BackEnd.Request post = posts.get(posts.size() - 1);
		assertEquals("POST", post.method);
		assertEquals("j1-cab", post.params.get("company_id"));
		assertEquals("4321", post.params.get("password"));
	}

	@Test
	public void wrongPinIsInvalidCredentials() {
		host.backEnd().account("j1-wrong", "1111", "smsgateway.example");
		LoginActivity activity = typeAndLogIn("j1-wrong", "2222");
		host.waitForToast("Invalid Credentials");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void emptyLoginOrPinIsAskedFor() {
		typeAndLogIn("", "1234");
		assertEquals("Please enter your SMS Login", ShadowToast.getTextOfLatestToast());
		typeAndLogIn("acme", "");
		assertEquals("Please enter your SMS PIN", ShadowToast.getTextOfLatestToast());
		assertTrue(host.backEnd().requests("/sms/smsauth/index").stream().noneMatch(r -> r.params.get("password").isEmpty()
				|| r.params.get("company_id").isEmpty()));
	}

	@Test
	public void secondClickWhileLoggingInIsRefused() {
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		LoginActivity activity = typeAndLogIn("acme", "1234");
		host.click(activity, "Log in");
		assertEquals("login already in progress", ShadowToast.getTextOfLatestToast());
		assertEquals(1, held.size());
	}

	@Test
	public void answerThatIsNotJsonIsAParseError() {
		host.backEnd().answerNext("/sms/smsauth/index", "<html>Service Unavailable</html>");
		LoginActivity activity = typeAndLogIn("acme", "1234");
		host.waitForToast("Error Parsing Response");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void nameThatDoesNotResolveIsAConnectivityIssue() throws Exception {
		host.withoutName("api.sms-auth.example", () -> {
			typeAndLogIn("acme", "1234");
			host.waitForToast("Connectivity Issues - check your internet connection");
		});
	}
}

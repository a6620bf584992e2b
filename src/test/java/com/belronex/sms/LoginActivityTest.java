package com.belronex.sms;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void savedLoginAndPinAreFilledIn() {
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
				.putString("username", "acme").putString("password", "1234").commit();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("acme", ((EditText) activity.findViewById(R.id.username)).getText().toString());
		assertEquals("1234", ((EditText) activity.findViewById(R.id.password)).getText().toString());
	}
}

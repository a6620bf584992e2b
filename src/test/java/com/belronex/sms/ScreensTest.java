package com.belronex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.net.URLDecoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The smaller screens: auto response, logs and help. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Rule
	public final Host host = new Host();

	@Test
	public void editTheAutoResponse() {
		host.prefs().edit().putString("response", "Hello").commit();
		ResponseActivity activity = Robolectric.buildActivity(ResponseActivity.class).setup().get();
		assertEquals("Hello", host.text(activity, R.id.editText_autoresponse));
		assertEquals("Chars Left:155", host.text(activity, R.id.textView_chars_left));

		host.type(activity, R.id.editText_autoresponse, "y".repeat(170));
		assertEquals("y".repeat(160), host.text(activity, R.id.editText_autoresponse));
		assertEquals("Chars Left:0", host.text(activity, R.id.textView_chars_left));
		host.type(activity, R.id.editText_autoresponse, "We are on our way");
		assertEquals("Chars Left:143", host.text(activity, R.id.textView_chars_left));
		host.click(activity, "Save");
		assertEquals("We are on our way", host.prefs().getString("response", ""));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAfterAChangeOffersSaveAndDiscard() {
		host.prefs().edit().putString("response", "Hello").commit();
		ResponseActivity discard = Robolectric.buildActivity(ResponseActivity.class).setup().get();
		host.type(discard, R.id.editText_autoresponse, "Changed");
		discard.onBackPressed();
		host.answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Hello", host.prefs().getString("response", ""));
		assertTrue(discard.isFinishing());

		ResponseActivity save = Robolectric.buildActivity(ResponseActivity.class).setup().get();
		host.type(save, R.id.editText_autoresponse, "Changed");
		save.onBackPressed();
		host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Changed", host.prefs().getString("response", ""));
		assertTrue(save.isFinishing());
	}

	@Test
	public void logLinesShowNewestOnTop() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogActivity.class)
				.putExtra("log_array", new String[] { "first", "second", "third" });
		LogActivity activity = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
		TableLayout list = (TableLayout) activity.findViewById(R.id.list);
		assertEquals(3, list.getChildCount());
		for (int row = 0; row < 3; row++) {
			TextView line = (TextView) ((TableRow) list.getChildAt(row)).getChildAt(0);
			assertEquals(new String[] { "third", "second", "first" }[row], line.getText().toString());
		}
	}

	private SupportActivity help() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SupportActivity.class)
				.putExtra("batt_array", new String[] { "55", "300", "NO" }).putExtra("log_array", new String[] { "12-17 10:00:00 Started" });
		return Robolectric.buildActivity(SupportActivity.class, intent).setup().get();
	}

	@Test
	public void supportTicketOpensTheBrowserWithTheReport() throws Exception {
		SupportActivity activity = help();
		host.click(activity, "Submit a support ticket");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, browser).setup().get();
		android.view.ViewGroup content = (android.view.ViewGroup) page.findViewById(android.R.id.content);
		String url = shadowOf((android.webkit.WebView) content.getChildAt(0)).getLastLoadedUrl();
		assertTrue(url.startsWith("https://support.taxio.example/anonymous_requests/new?ticket[subject]=Taxio+SMS+App+1.0&ticket[description]="));
		String report = URLDecoder.decode(url.substring(url.indexOf("description=") + 12), "UTF-8");
		assertTrue(report.contains("[==== ___OS___ ====]"));
		assertTrue(report.contains("[==== NETWORK ====]"));
		assertTrue(report.contains("[==== TELEPHONY ====]"));
		assertTrue(report.contains("Battery percent: 55"));
		assertTrue(report.contains("Battery charging: NO"));
		assertTrue(report.contains("[==== STORAGE ====]"));
	}

	@Test
	public void emailLogsAsksForAnAddress() {
		SupportActivity activity = help();
		host.click(activity, "Email logs");
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("ops@example.com");
		host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("ops@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body.startsWith("[System Logs] \n12-17 10:00:00 Started\n"));
		assertTrue(body.contains("Battery temperature: 300"));

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		host.click(activity, "Email logs");
		host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void formatSizeGroupsDigits() {
		assertEquals("512", sysMethods.formatSize(512));
		assertEquals("1KB", sysMethods.formatSize(1536));
		assertEquals("5,120MB", sysMethods.formatSize(5368709120L));
		assertEquals("1,234,567MB", sysMethods.formatSize(1234567L * 1024 * 1024));
	}
}

package com.belronex.sms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Map;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.BackEnd;

/**
 * The app's host for one test: the stand-in back end, MyPrefs, waiting on the app's threads.
 * The app's sync chain and report loop never end by themselves; after each test its AsyncTasks
 * are dropped, its task threads awaited and its devices told to stop reporting, so they don't run
 * on into the next test.
 */
public class Host extends ExternalResource {
	private static int generation;
	private ExecutorService tasks;

	@Override
	protected void before() {
		final String name = "app-task-" + (++generation);
		final ExecutorService pool = Executors.newCachedThreadPool(r -> new Thread(r, name));
		tasks = pool;
		SentTexts.all.clear();
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			String caller = Thread.currentThread().getName();
			if (!caller.startsWith("app-task-") || caller.equals(name)) {
				pool.execute(command);
			}
		});
	}

	@Override
	protected void after() {
		ShadowPausedAsyncTask.overrideExecutor(command -> {});
		tasks.shutdownNow();
		try {
			tasks.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		backEnd().retireDevices();
	}

	public BackEnd backEnd() {
		try {
			return BackEnd.start("stubs");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds; fails after 30 seconds. */
	public void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Types into the EditText with this id. */
	public void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Clicks the view that shows this text, as a person would. */
	public void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		if (found.isEmpty()) {
			throw new AssertionError("nothing shows " + text);
		}
		View view = found.get(0);
		for (View each : found) {
			if (each instanceof TextView && ((TextView) each).getText().toString().equals(text)) {
				view = each;
			}
		}
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the dialog on screen with one of its buttons (DialogInterface.BUTTON_...). */
	public void answerDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the action with System.exit refused; true when the app asked to exit. */
	public boolean exitAsked(Runnable action) {
		SecurityManager old = System.getSecurityManager();
		final boolean[] asked = { false };
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkPermission(Permission permission, Object context) {
			}

			@Override
			public void checkExit(int status) {
				asked[0] = true;
				throw new SecurityException("exit refused by the test");
			}
		});
		try {
			action.run();
		} catch (RuntimeException refused) {
			if (!asked[0]) {
				throw refused;
			}
		} finally {
			System.setSecurityManager(old);
		}
		return asked[0];
	}

	/** The activity the app scheduled with AlarmManager, as restartApp and the receivers do. */
	public String scheduledActivity() {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
	}

	public String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the body while this host name does not resolve (the hosts file copy in target/). */
	public void withoutName(String name, Runnable body) throws Exception {
		Path hosts = Paths.get(System.getProperty("jdk.net.hosts.file"));
		String kept = new String(Files.readAllBytes(hosts), "UTF-8");
		Files.write(hosts, kept.replace("127.0.0.1 " + name + "\n", "").getBytes("UTF-8"));
		forgetLookups();
		try {
			body.run();
		} finally {
			Files.write(hosts, kept.getBytes("UTF-8"));
			forgetLookups();
		}
	}

	private static void forgetLookups() throws Exception {
		Field cache = InetAddress.class.getDeclaredField("cache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	public void waitForToast(String text) {
		waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}

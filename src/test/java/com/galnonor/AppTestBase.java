/*
 * Shared Robolectric harness for the app tests. Before each test it starts a new BackendServer,
 * publishes its base URL in the "galnonor.server" system property, makes AsyncTask background work
 * run inline, and resets the static Constant fields. After each test it stops the server and
 * clears the property. The helpers drive screens the way a user would: start an activity, type,
 * click, follow the activity it launched, and read the latest alert. Each helper that acts calls
 * idle(), so posted results are delivered before the test asserts.
 */
package com.galnonor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.EditText;

import com.galnonor.home.HomeActivity;
import com.galnonor.main.LoginActivity;
import com.galnonor.main.R;
import com.galnonor.stubs.BackendServer;
import com.galnonor.utility.Constant;

import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app under Robolectric against a fresh backend stand-in per test.
 * AsyncTasks run their background part at once, so idle() finishes a request.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected BackendServer server;

	@Before
	public void startBackend() throws Exception {
		// Created first because the property set next holds this instance's base URL.
		server = new BackendServer(0);
		System.setProperty("galnonor.server", server.getBaseUrl());
		// Each AsyncTask's background work now runs synchronously on the calling thread, but the
		// results are still posted to the paused main looper; that is why every acting helper ends
		// with idle().
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		// Constant fields are static and would otherwise keep one test's login and flags in the
		// next test run in the same JVM.
		Constant.userinfoModel = null;
		Constant.isCameFromSplash = false;
		Constant.SHOULD_LOGIN = false;
		// Sends log writes to Robolectric's external storage directory; RecordTest reads the log
		// file from here.
		Constant.LOG_FILE_PATH = Environment.getExternalStorageDirectory().toString();
	}

	@After
	public void stopBackend() {
		server.stop();
		System.clearProperty("galnonor.server");
	}

	/**
	 * Runs only main-looper tasks that are already due; it does not advance the clock, so delayed
	 * runnables still need ShadowLooper.idleMainLooper with a duration.
	 */
	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() carries the activity through create, start and resume; the idle after it
		// delivers requests posted from those callbacks.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Starts the activity that the given one started last. */
	protected static Activity next(Activity from) throws Exception {
		// This call removes the intent it returns, so the same launch is not seen twice.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		// The class comes from the component name, so the intent must be explicit; asSubclass
		// throws if that class is not an Activity.
		return start(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent);
	}

	/**
	 * Does not idle, so anything a text listener posts waits until the next click or idle().
	 */
	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Returns null until some AlertDialog has been shown in this test.
	 */
	protected static String lastAlert() {
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The fragment HomeActivity shows now. */
	protected static Fragment shown(HomeActivity home) {
		return home.getFragmentManager().findFragmentById(R.id.container);
	}

	protected static void goOffline() {
		// Only the connectivity report changes; the backend keeps running, so the app's own
		// offline check is what gets exercised.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Logs in through LoginActivity and opens the home screen it starts. */
	protected HomeActivity logIn(String email, String password) throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.edit_email, email);
		type(login, R.id.edit_password, password);
		click(login, R.id.btn_login);
		// The cast fails if login launches anything other than HomeActivity; next() has already
		// asserted that something was launched.
		return (HomeActivity) next(login);
	}

	protected HomeActivity logIn() throws Exception {
		return logIn(BackendServer.SEED_EMAIL, BackendServer.SEED_PASSWORD);
	}
}

/*
 * Starts the app as a device would, for the README's start command: Android is
 * Robolectric here, so this does the device's part. It starts the backend's
 * stand-in on a free loopback port, points galnonor.server at it, starts the
 * launcher activity SplashScreen, lets the splash delay pass and prints the
 * activity that opened and the texts on its screen. Not part of the test run.
 */
package com.galnonor.stubs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnonor.main.SplashScreen;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) throws Exception {
		BackendServer server = new BackendServer(0);
		System.setProperty("galnonor.server", server.getBaseUrl());
		Result result = JUnitCore.runClasses(Start.class);
		server.stop();
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		Activity opened = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("Opened: " + opened.getClass().getName() + " " + next.getExtras());
		printTexts(opened.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown()) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			System.out.println("  " + view.getClass().getSimpleName() + ": " + text
					+ (hint != null ? " [" + hint + "]" : ""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

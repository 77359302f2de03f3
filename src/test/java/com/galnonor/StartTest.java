/*
 * Robolectric tests of where launch leads: the splash screen is built, two seconds of main-looper
 * time pass, and next() gives the activity it started. A first launch shows the how-it-works video
 * and moves on to login when it completes. Later launches go to login, or to the songs tab of
 * HomeActivity once logIn has run.
 */
package com.galnonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galnonor.home.HomeActivity;
import com.galnonor.main.LoginActivity;
import com.galnonor.main.SplashScreen;
import com.galnonor.main.VideoActivity;
import com.galnonor.main.R;
import com.galnonor.songs.SongsFragment;
import com.galnonor.ui.MyVideoView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class StartTest extends AppTestBase {

	private Activity afterSplash() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Moves the main looper's clock forward two seconds so delayed splash work runs before
		// next() is read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return next(splash);
	}

	@Test
	public void firstStartPlaysTheVideoThenOpensLogin() throws Exception {
		VideoActivity video = (VideoActivity) afterSplash();
		MyVideoView view = (MyVideoView) video.findViewById(R.id.surface_view);
		assertTrue(shadowOf(view).getVideoURIString().endsWith("/raw/howitworks"));

		// The completion listener is called directly to end playback; the video activity then
		// starts login and finishes.
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		assertTrue(next(video) instanceof LoginActivity);
		assertTrue(video.isFinishing());
	}

	@Test
	public void laterStartLoggedOutOpensLogin() throws Exception {
		// The first splash in a test takes the first-launch path to the video, so the second one
		// shows the later-launch path.
		afterSplash();
		assertTrue(afterSplash() instanceof LoginActivity);
	}

	@Test
	public void laterStartLoggedInOpensSongsTab() throws Exception {
		logIn();
		Activity home = afterSplash();
		assertTrue(home instanceof HomeActivity);
		assertEquals("songs", ((HomeActivity) home).mCurrentTab);
		assertTrue(home.getFragmentManager().findFragmentByTag("songs") instanceof SongsFragment);
		// Home starts nothing further once it opens on the songs tab.
		Intent none = shadowOf(home).getNextStartedActivity();
		assertEquals(null, none);
	}
}

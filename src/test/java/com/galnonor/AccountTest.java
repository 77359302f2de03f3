/*
 * Drives the account flows through Robolectric against the BackendServer in server: sign-up,
 * login, the home tabs and their back stacks, editing the profile, logout and the offline case.
 * Each test acts through helpers that type into fields, click views, follow the next started
 * activity and read the last alert. It then checks the alert text, which activity was started, the
 * galnonor_pref preferences and the static Constant.userinfoModel. Because that static user
 * outlives a single activity, some tests clear or compare it directly.
 */
package com.galnonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.galnonor.aboutus.MyAccountActivity;
import com.galnonor.home.HomeActivity;
import com.galnonor.home.HomeFragment;
import com.galnonor.main.LoginActivity;
import com.galnonor.main.R;
import com.galnonor.main.SignupActivity;
import com.galnonor.main.SplashScreen;
import com.galnonor.main.VideoActivity;
import com.galnonor.playlists.PlaylistsFragment;
import com.galnonor.recordings.RecordingsFragment;
import com.galnonor.songs.SongsFragment;
import com.galnonor.songs.SortingFragment;
import com.galnonor.stubs.BackendServer;
import com.galnonor.utility.Constant;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class AccountTest extends AppTestBase {

	/**
	 * Reads galnonor_pref, the preferences file in which the tests expect user_id and user_info.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("galnonor_pref", Context.MODE_PRIVATE);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Reaches sign-up through the login screen's button, as a user would, and returns the activity
	 * that click started.
	 */
	private SignupActivity openSignup() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.btn_signup);
		return (SignupActivity) next(login);
	}

	private static void fill(SignupActivity signup, String first, String last, String email, String password,
			String confirm, String phone) {
		type(signup, R.id.edit_firstname, first);
		type(signup, R.id.edit_lastname, last);
		type(signup, R.id.edit_email, email);
		type(signup, R.id.edit_password, password);
		type(signup, R.id.edittext_confirmpassword, confirm);
		type(signup, R.id.edit_phone, phone);
	}

	/**
	 * Logs in, switches to the home tab and opens My Account from there.
	 */
	private MyAccountActivity openMyAccount() throws Exception {
		HomeActivity home = logIn();
		click(home, R.id.btn_home);
		click(home, R.id.btn_my_account);
		return (MyAccountActivity) next(home);
	}

	/**
	 * Idles the main looper for two seconds so that the splash's delayed start can run, then
	 * returns the class name of the activity it opened.
	 */
	private static String splashOpens() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void signUpRegistersAndOpensHomeWithTheUserSaved() throws Exception {
		SignupActivity signup = openSignup();
		fill(signup, "Jon", "Berg", "jon@example.com", "secret12", "secret12", "5550199");
		click(signup, R.id.btn_signup);

		// The seeded account has id 1, as the login test shows, so the first sign-up is expected
		// to get 2.
		String id = server.userIdOf("jon@example.com");
		assertEquals("2", id);
		assertTrue(next(signup) instanceof HomeActivity);
		assertTrue(signup.isFinishing());
		assertEquals(id, prefs().getString("user_id", null));
		assertTrue(prefs().getString("user_info", "").contains("\"firstName\":\"Jon\""));
		assertEquals(id, Constant.userinfoModel.getUserId());
		assertEquals("Berg", Constant.userinfoModel.getLastName());
	}

	@Test
	public void signUpValidationShowsEachRuleMessage() throws Exception {
		SignupActivity signup = openSignup();
		// Each case sets all six fields, overwriting the previous case, and breaks one rule; the
		// last column is the expected alert. The all-empty case expects the fill-all message,
		// while an empty first name alone expects empty_firstname.
		String[][] cases = {
				{ "", "", "", "", "", "", "Please fill all fields" },
				{ "", "Berg", "jon@example.com", "secret12", "secret12", "", string(R.string.empty_firstname) },
				{ "Jon", "Berg", "jon@example", "secret12", "secret12", "", string(R.string.invalid_email) },
				{ "Jon", "Berg", "jon@example.com", "abc", "abc", "", "Password must be 6 to 10 characters long" },
				{ "Jon", "Berg", "jon@example.com", "secret12", "secret13", "", "Password not matched" } };
		for (String[] c : cases) {
			fill(signup, c[0], c[1], c[2], c[3], c[4], c[5]);
			click(signup, R.id.btn_signup);
			assertEquals(c[6], lastAlert());
		}
		// None of the invalid forms may reach the backend or leave the screen.
		assertNull(server.userIdOf("jon@example.com"));
		assertNull(shadowOf(signup).getNextStartedActivity());
	}

	@Test
	public void signUpWithAnEmailInUseShowsTheBackendError() throws Exception {
		SignupActivity signup = openSignup();
		fill(signup, "Mara", "Other", BackendServer.SEED_EMAIL, "secret12", "secret12", "5550199");
		click(signup, R.id.btn_signup);

		assertEquals("Username already exists.", lastAlert());
		assertNull(shadowOf(signup).getNextStartedActivity());
		// A refused sign-up must store no user.
		assertFalse(prefs().contains("user_info"));
	}

	@Test
	public void logInSavesTheUserAndOpensHome() throws Exception {
		HomeActivity home = logIn();

		// Songs is the tab shown right after login.
		assertEquals("songs", home.mCurrentTab);
		assertEquals("1", prefs().getString("user_id", null));
		assertTrue(prefs().getString("user_info", "").contains("\"firstName\":\"Mara\""));
		assertEquals("Lindqvist", Constant.userinfoModel.getLastName());
	}

	@Test
	public void logInRefusesEmptyOrInvalidEmailAndAWrongPassword() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		// The first two cases fail LoginActivity's local validation. Only the third reaches the
		// backend, whose error text becomes the alert.
		String[][] cases = { { "", "sing2015", string(R.string.empty_email) },
				{ "mara@example", "sing2015", string(R.string.invalid_email) },
				{ BackendServer.SEED_EMAIL, "sing2016", "Invalid username/email and/or password." } };
		for (String[] c : cases) {
			type(login, R.id.edit_email, c[0]);
			type(login, R.id.edit_password, c[1]);
			click(login, R.id.btn_login);
			assertEquals(c[2], lastAlert());
		}
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(prefs().contains("user_info"));
	}

	@Test
	public void eachTabShowsItsScreen() throws Exception {
		HomeActivity home = logIn();
		Object[][] tabs = { { R.id.btn_home, "home", HomeFragment.class },
				{ R.id.btn_playlists, "playlists", PlaylistsFragment.class },
				{ R.id.btn_recordings, "recordings", RecordingsFragment.class },
				{ R.id.btn_songs, "songs", SongsFragment.class } };
		for (Object[] tab : tabs) {
			click(home, (Integer) tab[0]);
			assertEquals(tab[1], home.mCurrentTab);
			assertEquals(tab[2], shown(home).getClass());
			// The tab name doubles as the fragment's tag in the FragmentManager.
			assertSame(shown(home), home.getFragmentManager().findFragmentByTag((String) tab[1]));
		}
	}

	@Test
	public void aTabKeepsItsStackAndBackPopsIt() throws Exception {
		HomeActivity home = logIn();
		Fragment songs = shown(home);
		// Sort pushes a SortingFragment onto the songs tab's stack.
		click(home, R.id.btn_sort);
		Fragment sorting = shown(home);
		assertTrue(sorting instanceof SortingFragment);

		click(home, R.id.btn_home);
		click(home, R.id.btn_songs);
		// Switching away and back shows the top of the songs stack, not the tab's root.
		assertSame(sorting, shown(home));

		home.onBackPressed();
		// idle runs the pending fragment transaction from the back press before the checks.
		idle();
		assertSame(songs, shown(home));
		assertFalse(home.isFinishing());
	}

	@Test
	public void homeTabShowsTheUserAndOpensMyAccount() throws Exception {
		HomeActivity home = logIn();
		click(home, R.id.btn_home);
		assertEquals("Mara Lindqvist", text(home, R.id.text_name));

		click(home, R.id.btn_my_account);
		MyAccountActivity account = (MyAccountActivity) next(home);
		assertEquals("Mara", text(account, R.id.fma_edittext_firstname));
		assertEquals("Lindqvist", text(account, R.id.fma_edittext_lastname));
		assertEquals("5550142", text(account, R.id.fma_edittext_phone));
	}

	@Test
	public void myAccountSavesChangedNamesOnTheBackend() throws Exception {
		MyAccountActivity account = openMyAccount();
		type(account, R.id.fma_edittext_firstname, "Marta");
		type(account, R.id.fma_edittext_lastname, "Lind");
		click(account, R.id.button_done);

		assertEquals("Profile has been updated successfully", lastAlert());
		assertEquals("Marta", Constant.userinfoModel.getFirstName());
		// Clearing the static user makes the restarted HomeActivity load the user from stored
		// state. The fresh login that follows checks that the backend kept the new names.
		Constant.userinfoModel = null;
		HomeActivity restarted = start(HomeActivity.class, null);
		click(restarted, R.id.btn_home);
		assertEquals("Marta Lind", text(restarted, R.id.text_name));
		HomeActivity home = logIn();
		click(home, R.id.btn_home);
		assertEquals("Marta Lind", text(home, R.id.text_name));
	}

	@Test
	public void myAccountRefusesAnEmptyFirstName() throws Exception {
		MyAccountActivity account = openMyAccount();
		// A single space counts as an empty first name.
		type(account, R.id.fma_edittext_firstname, " ");
		click(account, R.id.button_done);

		assertEquals("please fill all the required details", lastAlert());
		assertEquals("Mara", Constant.userinfoModel.getFirstName());
	}

	@Test
	public void logoutClearsTheUserButKeepsTheFirstInstallFlag() throws Exception {
		// The first splash run goes to VideoActivity and the run after logout goes to
		// LoginActivity, so the first-install state must survive logout while user_info is
		// removed.
		assertEquals(VideoActivity.class.getName(), splashOpens());
		MyAccountActivity account = openMyAccount();
		click(account, R.id.textview_logout);

		assertTrue(next(account) instanceof LoginActivity);
		assertTrue(account.isFinishing());
		assertFalse(prefs().contains("user_info"));
		assertEquals(LoginActivity.class.getName(), splashOpens());
	}

	@Test
	public void doneWithoutNetworkShowsNoInternetConnection() throws Exception {
		MyAccountActivity account = openMyAccount();
		// With the network down, the alert is noInternetConnection and the in-memory user keeps
		// its old first name.
		goOffline();
		type(account, R.id.fma_edittext_firstname, "Marta");
		click(account, R.id.button_done);

		assertEquals(string(R.string.noInternetConnection), lastAlert());
		assertEquals("Mara", Constant.userinfoModel.getFirstName());
	}
}

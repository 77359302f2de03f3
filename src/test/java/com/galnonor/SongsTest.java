/*
 * Robolectric tests of the songs tab. Each test calls logIn first, then reads what the XListView
 * shows, taps rows or the footer, types searches or changes the sort. It then checks the titles,
 * icons, started activities, dialogs and saved preferences that result. Expected titles come from
 * the backend's songs.json, read and sorted by title here, so whole-page comparisons follow that
 * data rather than fixed lists. The helpers treat adapter position 0 as the header row and the
 * last position as the footer, so a song at list index i sits at position i + 1. Some tests change
 * the backend through the server field, buying a song before logIn or stopping the server before
 * HomeActivity starts again.
 */
package com.galnonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galnonor.home.HomeActivity;
import com.galnonor.home.HomeFragment;
import com.galnonor.main.R;
import com.galnonor.models.SongInfo;
import com.galnonor.songs.SongsFragment;
import com.galnonor.songs.SortingFragment;
import com.galnonor.songs.VideoCaptureActivity;
import com.galnonor.stubs.BackendServer;
import com.galnonor.ui.XListView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SongsTest extends AppTestBase {

	/** The stand-in's catalogue, by title as it sorts them. */
	private static List<String> catalogueTitles() throws Exception {
		List<String> titles = new ArrayList<String>();
		try (Reader in = new FileReader(BackendServer.DATA_FILE)) {
			// Takes the "title" of each entry in the file's "songs" array; a missing array or
			// field throws and fails the test.
			for (JsonElement e : new Gson().fromJson(in, JsonObject.class).getAsJsonArray("songs")) {
				titles.add(e.getAsJsonObject().get("title").getAsString());
			}
		}
		// Collections.sort is stable, so titles equal ignoring case keep their order in the file;
		// the result is the expected by-title ascending order, e.g. subList(0, 20) for the first
		// page.
		Collections.sort(titles, String.CASE_INSENSITIVE_ORDER);
		return titles;
	}

	private static XListView list(HomeActivity home, int id) {
		// The cast throws ClassCastException if the id names some other kind of view.
		return (XListView) home.findViewById(id);
	}

	/** The songs a list shows, without its header and footer rows. */
	private static List<SongInfo> songs(XListView list) {
		List<SongInfo> songs = new ArrayList<SongInfo>();
		Adapter adapter = list.getAdapter();
		// Positions run from 1 to getCount() - 2, skipping the header at 0 and the footer at the
		// end: an adapter of 22 items yields 20 songs, and one holding only header and footer
		// yields an empty list, which the tests read as nothing shown.
		for (int i = 1; i < adapter.getCount() - 1; i++) {
			songs.add((SongInfo) adapter.getItem(i));
		}
		return songs;
	}

	private static List<String> titles(XListView list) {
		List<String> titles = new ArrayList<String>();
		for (SongInfo song : songs(list)) {
			titles.add(song.getTitle());
		}
		return titles;
	}

	private static String tapFooter(XListView list) {
		// Clicks the last position, the footer, with a null view and id 0, then lets queued work
		// run before reading the result.
		list.performItemClick(null, list.getCount() - 1, 0);
		idle();
		// The count is read again after the click, since a loaded page moves the footer; a fresh
		// footer view is built and its first child is read as a TextView, e.g. "Load more" or "All
		// songs loaded".
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		return ((TextView) ((ViewGroup) footer).getChildAt(0)).getText().toString();
	}

	private static void tapSong(XListView list, String title) {
		// indexOf gives -1 for a title not shown, which becomes 0 and fails the assertion;
		// otherwise the + 1 steps over the header, so the first song is tapped at position 1.
		int position = titles(list).indexOf(title) + 1;
		assertTrue(title + " not listed", position > 0);
		list.performItemClick(null, position, position);
		idle();
	}

	private static SongInfo startedSong(HomeActivity home) {
		// getNextStartedActivity takes the intent off the shadow's queue, so a later call sees
		// only later starts; null means nothing was started.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(VideoCaptureActivity.class.getName(), intent.getComponent().getClassName());
		return (SongInfo) intent.getSerializableExtra("song");
	}

	@Test
	public void songsShowFirstPageByTitleAndFooterLoadsTheRest() throws Exception {
		XListView list = list(logIn(), R.id.listView_songs);
		// The first page holds the first 20 titles of the sorted catalogue.
		assertEquals(catalogueTitles().subList(0, 20), titles(list));

		assertEquals("Load more", tapFooter(list));
		// One footer tap brings in the rest: with 27 songs, the 7 left after the first 20, in
		// order.
		assertEquals(catalogueTitles(), titles(list));

		// A second tap adds nothing and the footer text changes, while the list still holds 27
		// songs.
		assertEquals("All songs loaded", tapFooter(list));
		assertEquals(27, songs(list).size());
	}

	@Test
	public void rowIconShowsDifficulty() throws Exception {
		XListView list = list(logIn(), R.id.listView_songs);
		// Indexed by the difficulty string parsed as an int: "0" green, "1" yellow, "2" red; any
		// other value throws while indexing.
		int[] icons = { R.drawable.green, R.drawable.yellow, R.drawable.red };
		List<String> seen = new ArrayList<String>();
		for (int i = 1; i <= 20; i++) {
			SongInfo song = (SongInfo) list.getAdapter().getItem(i);
			View row = list.getAdapter().getView(i, null, list);
			ImageView icon = (ImageView) row.findViewById(R.id.imageView2);
			assertEquals(song.getTitle(), icons[Integer.parseInt(song.getDifficultyLevel())],
					shadowOf(icon.getDrawable()).getCreatedFromResId());
			if (!seen.contains(song.getDifficultyLevel())) {
				seen.add(song.getDifficultyLevel());
			}
		}
		// All three levels must occur among the first 20 rows, so each icon is checked at least
		// once.
		assertEquals(3, seen.size());
	}

	@Test
	public void searchShowsMatchesByTitleOrArtistAndClearingRestoresAll() throws Exception {
		HomeActivity home = logIn();
		XListView list = list(home, R.id.listView_songs);
		// Mixed case checks that matching ignores case; three of the four expected titles lack
		// "velvet", so their match comes from another field.
		type(home, R.id.edit_searchBox, "velVet");
		idle();
		assertEquals(Arrays.asList("Midnight Laundromat", "Neon Sunday", "Starlight Switchboard",
				"Velvet Telephone"), titles(list));

		// Empty text returns to the unfiltered list, first page only until the footer is tapped
		// again.
		type(home, R.id.edit_searchBox, "");
		idle();
		assertEquals(catalogueTitles().subList(0, 20), titles(list));
		tapFooter(list);
		assertEquals(catalogueTitles(), titles(list));
	}

	@Test
	public void searchTypedKeyByKeyShowsTheLastSearchOnce() throws Exception {
		HomeActivity home = logIn();
		// Both texts are typed before idle() lets anything run, so the list must end with the
		// results for "velv" alone, each title once, not both answers appended.
		type(home, R.id.edit_searchBox, "vel");
		type(home, R.id.edit_searchBox, "velv");
		idle();
		assertEquals(Arrays.asList("Midnight Laundromat", "Neon Sunday", "Starlight Switchboard",
				"Velvet Telephone"), titles(list(home, R.id.listView_songs)));
	}

	@Test
	public void searchOfOneOrTwoLettersAsksNothing() throws Exception {
		HomeActivity home = logIn();
		XListView list = list(home, R.id.listView_songs);
		// With one or two letters the list stays without songs: "v" and "ve" both show nothing.
		type(home, R.id.edit_searchBox, "v");
		idle();
		assertTrue(titles(list).isEmpty());
		type(home, R.id.edit_searchBox, "ve");
		idle();
		assertTrue(titles(list).isEmpty());
		assertEquals(list.getAdapter().getCount(), list.getCount());
	}

	@Test
	public void mySongsListsTheBoughtSongAndOpensIt() throws Exception {
		// User "1" is the seeded user, since the server numbers users from 1 and adds the seed
		// first; song 9 is bought before logIn.
		server.purchase("1", 9);
		HomeActivity home = logIn();
		click(home, R.id.tv_my_songs);
		XListView mine = list(home, R.id.listView_mysongs);
		// My songs replaces the main list: one becomes VISIBLE while the other goes GONE.
		assertEquals(View.VISIBLE, mine.getVisibility());
		assertEquals(View.GONE, list(home, R.id.listView_songs).getVisibility());
		assertEquals(Arrays.asList("Slow Honey"), titles(mine));

		tapSong(mine, "Slow Honey");
		assertEquals(9, startedSong(home).getId());
	}

	@Test
	public void sortByDateDescendingIsSavedAndReloadsNewestFirst() throws Exception {
		HomeActivity home = logIn();
		click(home, R.id.btn_sort);
		// The sort screen takes the "songs" tag, the tag StartTest finds SongsFragment under, and
		// opens with title and ascending checked.
		assertTrue(home.getFragmentManager().findFragmentByTag("songs") instanceof SortingFragment);
		assertTrue(((RadioButton) home.findViewById(R.id.radio_title)).isChecked());
		assertTrue(((RadioButton) home.findViewById(R.id.radio_asc)).isChecked());
		click(home, R.id.radio_date);
		click(home, R.id.radio_desc);
		click(home, R.id.btn_done);
		assertTrue(shown(home) instanceof SongsFragment);

		// The choice is stored under "order_by" and "order" in the "galnonor_pref" preferences,
		// with values the server's song list accepts: post_date and desc.
		SharedPreferences prefs = home.getSharedPreferences("galnonor_pref", Context.MODE_PRIVATE);
		assertEquals("post_date", prefs.getString("order_by", null));
		assertEquals("desc", prefs.getString("order", null));
		List<String> titles = titles(list(home, R.id.listView_songs));
		// Still one page of 20, now newest post_date first.
		assertEquals(20, titles.size());
		assertEquals("Starlight Switchboard", titles.get(0));
		assertEquals("Lemon Tree Shuffle", titles.get(1));

		// Reopening the sort screen shows the saved choice checked.
		click(home, R.id.btn_sort);
		assertTrue(((RadioButton) home.findViewById(R.id.radio_date)).isChecked());
		assertTrue(((RadioButton) home.findViewById(R.id.radio_desc)).isChecked());
	}

	@Test
	public void tappingAUsableSongOpensItForRecording() throws Exception {
		HomeActivity home = logIn();
		// Cardboard Castle is usable by the logged-in user, so tapping it starts
		// VideoCaptureActivity carrying song 50.
		tapSong(list(home, R.id.listView_songs), "Cardboard Castle");
		SongInfo song = startedSong(home);
		assertEquals(50, song.getId());
		assertEquals("Cardboard Castle", song.getTitle());
	}

	@Test
	public void tappingALockedSongShowsPaidAlertWhoseOkGoesHome() throws Exception {
		HomeActivity home = logIn();
		tapSong(list(home, R.id.listView_songs), "Blue Hour Avenue");
		// A locked song starts no activity; the paid alert shows the paidAlertMessage string
		// instead.
		assertNull(shadowOf(home).getNextStartedActivity());
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(home.getString(R.string.paidAlertMessage),
				((TextView) alert.findViewById(R.id.di_textview_title)).getText().toString());

		// OK closes the alert and switches to the home tab.
		alert.findViewById(R.id.di_button_ok).performClick();
		idle();
		assertFalse(alert.isShowing());
		assertEquals("home", home.mCurrentTab);
		assertTrue(shown(home) instanceof HomeFragment);
	}

	@Test
	public void aFailedFirstPageTakesAwayTheLoadingDialog() throws Exception {
		logIn();
		// With the server stopped, the new HomeActivity's first page request gets no answer; no
		// ProgressDialog among all dialogs shown may still be showing.
		server.stop();
		start(HomeActivity.class, null);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}

	@Test
	public void noNetworkShowsErrorInsteadOfLoading() throws Exception {
		// Going offline before logIn makes the app show the no-connection alert and load no songs.
		goOffline();
		HomeActivity home = logIn();
		assertEquals(home.getString(R.string.noInternetConnection), lastAlert());
		assertTrue(titles(list(home, R.id.listView_songs)).isEmpty());
	}
}

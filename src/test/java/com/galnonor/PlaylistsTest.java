/*
 * End-to-end tests of the playlists tab: creating, listing, opening, searching, removing songs
 * from and adding songs to a playlist. Each test logs in as the seeded user and drives the UI
 * under Robolectric. Outcomes are checked on screen and also by calling the backend routes
 * directly through HttpConnection. Songs are put into a playlist through the API rather than the
 * UI, which keeps each test focused on one screen. RecyclerView helpers measure and lay out the
 * list by hand so that view holders exist before rows are read.
 */
package com.galnonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnonor.home.HomeActivity;
import com.galnonor.main.R;
import com.galnonor.models.SongInfo;
import com.galnonor.playlists.AddToPlaylistFragment;
import com.galnonor.playlists.PlaylistDetailFragment;
import com.galnonor.playlists.PlaylistsFragment;
import com.galnonor.songs.VideoCaptureActivity;
import com.galnonor.utility.HttpConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlaylistsTest extends AppTestBase {
	/**
	 * The user id sent with the direct backend calls; the tests assume it belongs to the seeded
	 * login.
	 */
	private static final String USER = "1";

	/**
	 * pairs is a flat key, value, key, value list, so an odd count throws
	 * ArrayIndexOutOfBoundsException. For example, route "get_playlist_post" with "user_id","1"
	 * sends one pair to the path segment after user/.
	 */
	private JSONObject api(String route, String... pairs) throws Exception {
		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		for (int i = 0; i < pairs.length; i += 2) {
			nvp.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		// A reply that is not a JSON object throws JSONException, which fails the test.
		return new JSONObject(HttpConnection.getData(nvp, "http://api-host.example/api/user/" + route + "/"));
	}

	private List<String> backendPlaylists() throws Exception {
		JSONArray a = api("get_playlist_post", "user_id", USER).getJSONArray("playlists");
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++) {
			titles.add(a.getJSONObject(i).getString("playlist_title"));
		}
		return titles;
	}

	private List<Integer> backendSongs() throws Exception {
		// Playlist id "1" is the first playlist created in a fresh backend; every caller creates
		// exactly one before reading it.
		JSONArray a = api("get_playlist_assoc_songs_post", "user_id", USER, "playlist_id", "1").getJSONArray("posts");
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < a.length(); i++) {
			ids.add(a.getJSONObject(i).getInt("ID"));
		}
		return ids;
	}

	private static View view(HomeActivity home, int id) {
		// Looks only inside the fragment in the container now, so an id from a fragment that has
		// been replaced gives null, and the caller then throws a NullPointerException.
		return shown(home).getView().findViewById(id);
	}

	private HomeActivity playlistsTab() throws Exception {
		HomeActivity home = logIn();
		click(home, R.id.btn_playlists);
		return home;
	}

	private static void create(HomeActivity home, String title) {
		((TextView) view(home, R.id.edit_playlist_title)).setText(title);
		view(home, R.id.btn_create).performClick();
		// Delivers the create request's answer, so both the list and the backend are updated
		// before the caller asserts.
		idle();
	}

	/**
	 * Inflates each row straight from the adapter, so rows can be read without laying out the
	 * ListView; a row reads as "title|subtitle", for example "Road trip|0 songs".
	 */
	private static List<String> playlistRows(HomeActivity home) {
		ListView list = (ListView) view(home, R.id.listView_playlists);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + "|"
					+ ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		return rows;
	}

	/** A playlist "Road trip" holding the given songs ("4,7,"), opened from the list. */
	private HomeActivity openPlaylist(String songIds) throws Exception {
		HomeActivity home = playlistsTab();
		create(home, "Road trip");
		// The id list is comma-separated with a trailing comma; "4,7," adds songs 4 and 7. They
		// are added before the tap, so the detail screen loads them on open.
		api("add_playlist_assoc_songs_post", "user_id", USER, "playlist_id", "1", "song_id", songIds);
		((ListView) view(home, R.id.listView_playlists)).performItemClick(null, 0, 0);
		idle();
		return home;
	}

	/**
	 * The RecyclerView gets holders only for rows that fit in the height it is laid out with.
	 * 20000 fits every row; 600 keeps the tail of a long list out of view, which the paging tests
	 * rely on.
	 */
	private static RecyclerView recycler(HomeActivity home, int height) {
		RecyclerView rv = (RecyclerView) view(home, R.id.recyclerView);
		rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1080, height);
		// Finishes pending item animations so rows just removed do not linger as holders.
		rv.getItemAnimator().endAnimations();
		return rv;
	}

	private static View row(HomeActivity home, int position) {
		// findViewHolderForAdapterPosition gives null for a position that was not laid out, and
		// that becomes a NullPointerException here.
		return recycler(home, 20000).findViewHolderForAdapterPosition(position).itemView;
	}

	/** The titles in the current fragment's RecyclerView; null for a progress row. */
	private static List<String> titles(HomeActivity home) {
		RecyclerView rv = recycler(home, 20000);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
			TextView title = (TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text_title);
			// A row with no text_title view, such as the progress row, is recorded as null.
			titles.add(title == null ? null : title.getText().toString());
		}
		return titles;
	}

	private static void search(HomeActivity home, String text) {
		((TextView) view(home, R.id.edit_searchBox)).setText(text);
		// Runs whatever the search box's listener posted, so the filtered rows are in place before
		// they are read.
		idle();
	}

	/**
	 * A long press opens the confirmation dialog, and button picks the answer. The tests below
	 * show that di_button_ok keeps the song and di_button_upgrade removes it.
	 */
	private static void answerDelete(HomeActivity home, int position, int button) {
		row(home, position).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idle();
	}

	@Test
	public void createdPlaylistIsListedAndStored() throws Exception {
		HomeActivity home = playlistsTab();
		// The padded title is stored and shown trimmed, and the title box is emptied after
		// creation.
		create(home, " Road trip ");

		assertEquals(Arrays.asList("Road trip|0 songs"), playlistRows(home));
		assertEquals(Arrays.asList("Road trip"), backendPlaylists());
		assertEquals("", ((TextView) view(home, R.id.edit_playlist_title)).getText().toString());
	}

	@Test
	public void emptyTitleOrNoAnswerCreatesNothing() throws Exception {
		HomeActivity home = playlistsTab();
		// A whitespace-only title is rejected with an alert, and no playlist reaches the backend.
		create(home, "   ");
		assertEquals("Please enter a playlist title", lastAlert());
		assertEquals(0, backendPlaylists().size());

		// With the server down, the create request gets no answer, so the common error alert is
		// shown and no row is added; stopBackend stops the server again afterwards.
		server.stop();
		create(home, "Road trip");
		assertEquals(home.getString(R.string.common_error_message), lastAlert());
		assertEquals(0, playlistRows(home).size());
	}

	@Test
	public void earlierPlaylistsAreListedWhenTheTabOpensAgain() throws Exception {
		create(playlistsTab(), "Road trip");
		api("add_playlist_assoc_songs_post", "user_id", USER, "playlist_id", "1", "song_id", "4,7,");
		// A second login opens a new HomeActivity, so the "2 songs" row must come from the backend
		// and not from screen state left over from the first session.
		HomeActivity home = logIn();
		click(home, R.id.btn_playlists);

		assertEquals(Arrays.asList("Road trip|2 songs"), playlistRows(home));
	}

	@Test
	public void tappingAPlaylistOpensItsDetailOnThePlaylistsStack() throws Exception {
		HomeActivity home = openPlaylist("4,");

		assertTrue(shown(home) instanceof PlaylistDetailFragment);
		assertEquals("Road trip", ((TextView) view(home, R.id.textView_header)).getText().toString());
		// Back returns to the list, which shows that the detail fragment was pushed onto the back
		// stack.
		home.onBackPressed();
		idle();
		assertTrue(shown(home) instanceof PlaylistsFragment);
	}

	@Test
	public void detailListsThePlaylistSongs() throws Exception {
		HomeActivity home = openPlaylist("4,21,7,");

		// Rows follow the order in which the ids were added: 4, 21, 7.
		assertEquals(Arrays.asList("Paper Boats on the River", "Lighthouse Keeper", "Neon Sunday"), titles(home));
	}

	@Test
	public void detailSearchFiltersByTitleOrArtist() throws Exception {
		HomeActivity home = openPlaylist("4,21,7,");
		// Matching ignores case. "juniper" appears in neither of the two titles it returns, so the
		// assertion relies on the artist of songs 4 and 21 matching.
		search(home, "NEON");
		assertEquals(Arrays.asList("Neon Sunday"), titles(home));
		search(home, "juniper");
		assertEquals(Arrays.asList("Paper Boats on the River", "Lighthouse Keeper"), titles(home));
		search(home, "");
		assertEquals(3, titles(home).size());
	}

	@Test
	public void longPressRemovesASongOnYesAndKeepsItOnNo() throws Exception {
		HomeActivity home = openPlaylist("4,21,7,");
		// Answering with di_button_ok leaves both the list and the backend unchanged. Answering
		// with di_button_upgrade on row 1 (song 21) removes that song from both.
		answerDelete(home, 0, R.id.di_button_ok);
		assertEquals(3, titles(home).size());
		assertEquals(Arrays.asList(4, 21, 7), backendSongs());

		answerDelete(home, 1, R.id.di_button_upgrade);
		assertEquals(Arrays.asList("Paper Boats on the River", "Neon Sunday"), titles(home));
		assertEquals(Arrays.asList(4, 7), backendSongs());
	}

	@Test
	public void removingFromAFilteredListRemovesThatSong() throws Exception {
		// Songs are added as 4, 7, 21. After filtering, the rows are 4 and 21, so position 1 is
		// song 21: the position refers to the filtered rows, not to the full playlist.
		HomeActivity home = openPlaylist("4,7,21,");
		search(home, "juniper");
		answerDelete(home, 1, R.id.di_button_upgrade);
		assertEquals(Arrays.asList(4, 7), backendSongs());
		search(home, "");
		assertEquals(Arrays.asList("Paper Boats on the River", "Neon Sunday"), titles(home));
	}

	@Test
	public void tappingAUsableSongOpensVideoCapture() throws Exception {
		HomeActivity home = openPlaylist("4,");
		// Song 4 is usable under the seeded access, so the tap launches capture with the SongInfo
		// as the serializable "song" extra.
		row(home, 0).performClick();

		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(VideoCaptureActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(4, ((SongInfo) intent.getSerializableExtra("song")).getId());
	}

	@Test
	public void songAboveTheMembershipShowsThePaidAlert() throws Exception {
		openPlaylist("7,");
		// Access changes after the playlist exists, and the test logs in again, so the new level
		// is the one in force when song 7 is tapped.
		server.setMemberAccess(USER, "0");
		HomeActivity home = logIn();
		click(home, R.id.btn_playlists);
		((ListView) view(home, R.id.listView_playlists)).performItemClick(null, 0, 0);
		idle();
		row(home, 0).performClick();

		// No activity is started; the paid alert is shown in the app's own dialog, not in an
		// AlertDialog.
		assertNull(shadowOf(home).getNextStartedActivity());
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.paidAlertMessage),
				((TextView) alert.findViewById(R.id.di_textview_title)).getText().toString());
	}

	private HomeActivity addToPlaylist(String songIds) throws Exception {
		HomeActivity home = openPlaylist(songIds);
		// The add icon on the detail screen replaces it with AddToPlaylistFragment for the same
		// playlist.
		view(home, R.id.btn_add_icon).performClick();
		idle();
		return home;
	}

	@Test
	public void addListsUsableSongsNotInThePlaylist() throws Exception {
		HomeActivity home = addToPlaylist("4,");

		assertTrue(shown(home) instanceof AddToPlaylistFragment);
		assertEquals("Add to Road trip", ((TextView) view(home, R.id.textView_header)).getText().toString());
		List<String> titles = titles(home);
		// The count follows the seeded catalogue. Song 4, already in the playlist, and the locked
		// "Slow Honey" are both absent.
		assertEquals(18, titles.size());
		assertEquals("Cardboard Castle", titles.get(0));
		assertTrue(!titles.contains("Paper Boats on the River") && !titles.contains("Slow Honey"));
	}

	@Test
	public void addListsMoreThanAPageWithAProgressRowThenTheNextPage() throws Exception {
		// This access level exposes more songs than one page holds, so the first load leaves a
		// trailing extra row.
		server.setMemberAccess(USER, "2");
		HomeActivity home = addToPlaylist("4,");
		RecyclerView rv = recycler(home, 600);
		// 21 items: a page of 20 songs plus one row of view type 0, the progress row in the test
		// name.
		assertEquals(21, rv.getAdapter().getItemCount());
		assertEquals(0, rv.getAdapter().getItemViewType(20));

		// Laying out at full height brings the last row into view, which starts the next page
		// load; idle() delivers it, and the progress row is then gone.
		recycler(home, 20000);
		idle();
		List<String> all = titles(home);
		assertEquals(26, all.size());
		assertTrue(!all.contains(null) && all.contains("Starlight Switchboard"));
	}

	@Test
	public void addSearchNarrowsFromThreeLetters() throws Exception {
		HomeActivity home = addToPlaylist("4,");
		RecyclerView rv = recycler(home, 600);
		// With two letters the list is empty, and the scroll below does not refill it. From "jun"
		// on, the list shows matches.
		search(home, "ju");
		rv.scrollBy(0, 600);
		assertEquals(0, titles(home).size());
		search(home, "jun");
		assertEquals(Arrays.asList("Lighthouse Keeper"), titles(home));
		search(home, "neon");
		assertEquals(Arrays.asList("Neon Sunday"), titles(home));
		search(home, "");
		// Clearing the query brings back the unfiltered 18 rows.
		assertEquals(18, titles(home).size());
	}

	@Test
	public void addSearchTypedWhileLoadsArePendingShowsOnlyTheLastSearch() throws Exception {
		server.setMemberAccess(USER, "2");
		HomeActivity home = addToPlaylist("4,");
		recycler(home, 20000);
		((TextView) view(home, R.id.edit_searchBox)).setText("jun");
		search(home, "juni");
		assertEquals(Arrays.asList("Lighthouse Keeper"), titles(home));
	}

	@Test
	public void checkedSongsAreAddedAndTheDetailListsThem() throws Exception {
		HomeActivity home = addToPlaylist("4,");
		((CheckBox) row(home, 0).findViewById(R.id.chk_box)).performClick();
		((CheckBox) row(home, 1).findViewById(R.id.chk_box)).performClick();
		view(home, R.id.imageView_ok).performClick();
		idle();

		assertEquals(Arrays.asList(4, 50, 58), backendSongs());
		assertTrue(shown(home) instanceof PlaylistDetailFragment);
		assertEquals(Arrays.asList("Paper Boats on the River", "Cardboard Castle", "Copper Kettle Blues"),
				titles(home));
	}

	@Test
	public void okWithNothingCheckedAddsNothing() throws Exception {
		HomeActivity home = addToPlaylist("4,");
		// With nothing checked, a toast is shown, the backend stays at song 4, and the screen
		// stays on the add list.
		view(home, R.id.imageView_ok).performClick();
		idle();

		assertEquals("No Song Selected", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(4), backendSongs());
		assertTrue(shown(home) instanceof AddToPlaylistFragment);
	}
}

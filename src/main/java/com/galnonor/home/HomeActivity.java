/*
 * Hosts four bottom tabs, songs, recordings, playlists and home, each keeping its own stack of
 * fragments in mStack keyed by the tab's tag string. onCreate loads the saved user into
 * Constant.userinfoModel. It then opens the recordings tab when launched with extra id
 * "notification", and the songs tab otherwise. A tab click either creates that tab's first
 * fragment or shows its top one again. A back press goes first to the top fragment's own handler,
 * then pops within the current tab, and at the last fragment leaves through the default handler.
 * updateTab recolours all four tabs and highlights the chosen one.
 */
package com.galnonor.home;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galnonor.main.R;
import com.galnonor.models.UserInfo;
import com.galnonor.playlists.PlaylistsFragment;
import com.galnonor.recordings.RecordingsFragment;
import com.galnonor.songs.SongsFragment;
import com.galnonor.utility.Constant;

import java.util.HashMap;
import java.util.Stack;

public class HomeActivity extends Activity {
	RelativeLayout btn_songs, btn_recordings, btn_playlists, btn_home;
	TextView txt_songs, txt_recordings, txt_playlists, txt_home;
	ImageView img_songs, img_recordings, img_playlists, img_home;

	/**
	 * Keys must match the view tags set in setListeners and the tags passed to pushFragment; a
	 * lookup before createStack runs, or with any other key, gets null.
	 */
	private HashMap<String, Stack<Fragment>> mStack;
	public static final int ID_HOME = R.drawable.home_select;
	public static final int ID_SONG = R.drawable.music;
	public static final int ID_PLAYLIST = R.drawable.playlist_select;
	public static final int ID_ABOUT = R.drawable.about;
	public static final int ID_DECAL = R.drawable.decall;
	public static final int ID_RECORDING = R.drawable.mic;
	/**
	 * Tag of the visible tab; popFragment and onBackPressed use it to choose which stack to work
	 * on.
	 */
	public String mCurrentTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homelayout);
		initView();
		initData();
		setListeners();
		// createStack sets mCurrentTab to "songs"; the notification branch then overrides it.
		createStack();
		if (getIntent() != null) {
			Intent notificationIntent = getIntent();
			if (notificationIntent.getExtras() != null) {
				String id = notificationIntent.getStringExtra("id");
				if (id != null && id.equals("notification")) {
					RecordingsFragment fragment = new RecordingsFragment();
					// shouldAdd is true, so this fragment becomes the bottom of the recordings
					// stack; the return skips the default songs setup.
					pushFragment("recordings", fragment, false, true);
					updateTab(btn_recordings, img_recordings, R.drawable.mic,
							txt_recordings);
					mCurrentTab = "recordings";
					return;
				}
			}
		}
		SongsFragment fr = new SongsFragment();
		pushFragment("songs", fr, false, true);
		updateTab(btn_songs, img_songs, R.drawable.music, txt_songs);
	}

	private void initView() {
		btn_songs = (RelativeLayout) findViewById(R.id.btn_songs);
		btn_recordings = (RelativeLayout) findViewById(R.id.btn_recordings);
		btn_playlists = (RelativeLayout) findViewById(R.id.btn_playlists);
		btn_home = (RelativeLayout) findViewById(R.id.btn_home);
		txt_songs = (TextView) findViewById(R.id.text_songs);
		txt_recordings = (TextView) findViewById(R.id.text_recordings);
		txt_playlists = (TextView) findViewById(R.id.text_playlists);
		txt_home = (TextView) findViewById(R.id.text_home);
		img_songs = (ImageView) findViewById(R.id.image_songs);
		img_recordings = (ImageView) findViewById(R.id.image_mic);
		img_playlists = (ImageView) findViewById(R.id.image_playlists);
		img_home = (ImageView) findViewById(R.id.image_home);
	}

	/**
	 * A missing key yields "", for which Gson returns null, so the shared model can be null;
	 * MyAccountActivity's initData checks for that.
	 */
	private void initData() {
		SharedPreferences sf = getSharedPreferences("galnonor_pref",
				Context.MODE_PRIVATE);
		Gson gson = new Gson();
		String json = sf.getString("user_info", "");
		UserInfo info = gson.fromJson(json, UserInfo.class);
		Constant.userinfoModel = info;
	}

	private void setListeners() {
		btn_recordings.setOnClickListener(m_click);
		btn_songs.setOnClickListener(m_click);
		btn_playlists.setOnClickListener(m_click);
		btn_home.setOnClickListener(m_click);
		btn_recordings.setTag("recordings");
		btn_songs.setTag("songs");
		btn_playlists.setTag("playlists");
		btn_home.setTag("home");

	}

	public void createStack() {
		mStack = new HashMap<String, Stack<Fragment>>();
		mStack.put("songs", new Stack<Fragment>());
		mStack.put("recordings", new Stack<Fragment>());
		mStack.put("playlists", new Stack<Fragment>());
		mStack.put("home", new Stack<Fragment>());
		mCurrentTab = "songs";
	}

	/**
	 * shouldAdd false re-shows a fragment already on a stack without pushing it twice. The
	 * transaction is never added to the FragmentManager back stack, so back navigation depends
	 * only on mStack.
	 */
	public void pushFragment(String tag, Fragment fragment,
			boolean shouldAnimate, boolean shouldAdd) {
		if (shouldAdd)
			mStack.get(tag).push(fragment);
		FragmentManager manager = getFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		if (shouldAnimate)
			ft.setCustomAnimations(android.R.animator.fade_in,
					android.R.animator.fade_out);
		ft.replace(R.id.container, fragment, tag);
		ft.commit();
	}

	/**
	 * Needs at least two fragments in the current stack, and reads the second from the top before
	 * popping. For example, a stack [A, B] shows A and is left as [A]. onBackPressed calls this
	 * only when the size is neither 0 nor 1.
	 */
	public void popFragment() {
		Fragment fragment = mStack.get(mCurrentTab).elementAt(
				mStack.get(mCurrentTab).size() - 2);
		mStack.get(mCurrentTab).pop();
		FragmentManager manager = getFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		ft.setCustomAnimations(android.R.animator.fade_in,
				android.R.animator.fade_out);
		ft.replace(R.id.container, fragment);
		ft.commit();
	}

	View.OnClickListener m_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// String.valueOf turns the view tag set in setListeners into the matching mStack key.
			if (mStack.get(String.valueOf(v.getTag())).size() == 0) {
				/* The tab has no fragments yet: push its first fragment */
				switch (v.getId()) {
				case R.id.btn_songs:
					updateTab(btn_songs, img_songs, R.drawable.music, txt_songs);
					mCurrentTab = String.valueOf(v.getTag());
					SongsFragment songsFragment = new SongsFragment();
					pushFragment("songs", songsFragment, false, true);
					break;
				case R.id.btn_playlists:
					updateTab(btn_playlists, img_playlists,
							R.drawable.playlist_select, txt_playlists);
					mCurrentTab = String.valueOf(v.getTag());
					PlaylistsFragment playlistsFragment = new PlaylistsFragment();
					// Playlists is the only tab whose switch uses the fade animation.
					pushFragment("playlists", playlistsFragment, true, true);
					break;
				case R.id.btn_recordings:
					updateTab(btn_recordings, img_recordings, R.drawable.mic,
							txt_recordings);
					mCurrentTab = String.valueOf(v.getTag());
					RecordingsFragment recordingFragment = new RecordingsFragment();
					pushFragment("recordings", recordingFragment, false, true);
					break;
				case R.id.btn_home:
					updateTab(btn_home, img_home, R.drawable.home_select,
							txt_home);
					mCurrentTab = String.valueOf(v.getTag());
					HomeFragment homeFragment = new HomeFragment();
					pushFragment("home", homeFragment, false, true);
					break;
				}
			} else {
				/* The tab already has fragments: show its topmost one again */
				switch (v.getId()) {
				case R.id.btn_songs:
					updateTab(btn_songs, img_songs, R.drawable.music, txt_songs);
					mCurrentTab = String.valueOf(v.getTag());
					pushFragment("songs", mStack.get("songs").lastElement(),
							false, false);
					break;
				case R.id.btn_playlists:
					updateTab(btn_playlists, img_playlists,
							R.drawable.playlist_select, txt_playlists);
					mCurrentTab = String.valueOf(v.getTag());
					pushFragment("playlists", mStack.get("playlists")
							.lastElement(), true, false);
					break;
				case R.id.btn_recordings:
					updateTab(btn_recordings, img_recordings, R.drawable.mic,
							txt_recordings);
					mCurrentTab = String.valueOf(v.getTag());
					pushFragment("recordings", mStack.get("recordings")
							.lastElement(), false, false);
					break;
				case R.id.btn_home:
					updateTab(btn_home, img_home, R.drawable.home_select,
							txt_home);
					mCurrentTab = String.valueOf(v.getTag());
					pushFragment("home", mStack.get("home").lastElement(),
							false, false);
					break;
				}
			}
		}
	};

	/**
	 * First resets every tab to its unselected colours and icons, then highlights the given one,
	 * so exactly one tab looks selected.
	 */
	private void updateTab(RelativeLayout btn, ImageView imageview,
			int drawableId, TextView textView) {
		btn_recordings.setBackgroundColor(Color.parseColor("#844E99"));
		btn_songs.setBackgroundColor(Color.parseColor("#844E99"));
		btn_playlists.setBackgroundColor(Color.parseColor("#844E99"));
		btn_home.setBackgroundColor(Color.parseColor("#844E99"));
		img_songs.setImageResource(R.drawable.music_white);
		img_recordings.setImageResource(R.drawable.mic_white);
		img_playlists.setImageResource(R.drawable.playlist_unselect);
		img_home.setImageResource(R.drawable.home_unselect);
		txt_songs.setTextColor(Color.WHITE);
		txt_recordings.setTextColor(Color.WHITE);
		btn.setBackgroundColor(Color.WHITE);
		txt_playlists.setTextColor(Color.WHITE);
		txt_home.setTextColor(Color.WHITE);
		imageview.setImageResource(drawableId);
		textView.setTextColor(Color.parseColor("#844E99"));
	}

	@Override
	public void onBackPressed() {

		// The top fragment is cast to BaseFragment, so every pushed fragment must extend it. A
		// true return means the fragment handled the back press itself; with one fragment left,
		// the press goes to the default handler.
		if (mStack.get(mCurrentTab).size() == 0)
			finish();
		else {
			if (!((BaseFragment) mStack.get(mCurrentTab).lastElement())
					.onBackPressed()) {
				if (mStack.get(mCurrentTab).size() == 1) {
					super.onBackPressed();
				} else {
					popFragment();
				}
			}

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Always pushes a new HomeFragment, even if the home stack already holds one; for example,
	 * [H1] becomes [H1, H2].
	 */
	public void setHometab() {
		updateTab(btn_home, img_home, R.drawable.home_select, txt_home);
		mCurrentTab = "home";
		HomeFragment homeFragment = new HomeFragment();
		pushFragment("home", homeFragment, false, true);
	}

}

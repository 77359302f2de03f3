/*
 * Shows a song catalogue as two switchable lists: a paged, server-searchable list of all songs and
 * a list of the user's own songs. Each list is filled by background AsyncTasks that post form
 * parameters, parse the JSON reply into SongInfo objects and append them to lists the adapters
 * read. initData loads the stored user from shared preferences, builds both adapters and starts
 * the first fetch of each list. After that, typing in the search box re-queries through
 * SongsAdapter.filter, and the list's load-more callback picks which task fetches the next page.
 * One pageIndex field is shared by all three tasks: it is raised before a load-more fetch and
 * lowered again when that fetch fails or the server reports an error.
 */
package com.galnonor.songs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.galnonor.home.BaseFragment;
import com.galnonor.home.HomeActivity;
import com.galnonor.main.GalnonorApplication;
import com.galnonor.main.R;
import com.galnonor.models.SongInfo;
import com.galnonor.models.UserInfo;
import com.galnonor.ui.XListView;
import com.galnonor.utility.ConnectionDetector;
import com.galnonor.utility.Constant;
import com.galnonor.utility.HttpConnection;
import com.galnonor.utility.PreferenceUtils;
import com.galnonor.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the XListView listener so the list's pull-up gesture reaches onLoadMore;
 * pull-to-refresh is switched off in initViews, so onRefresh only logs.
 */
public class SongsFragment extends BaseFragment implements AbsListView.OnScrollListener,
		XListView.IXListViewListener {
	View view;
	XListView mListView, mysongsListView;

	/**
	 * Written only by onScroll, as the last visible position when the end of the list is reached
	 * while more posts remain on the server.
	 */
	int preLast;
	SongsAdapter adapter;
	MySongsAdapter mysongs_adapter;

	/**
	 * Set to true by initData and cleared by onScroll the first time the last visible row is not
	 * the end of the list.
	 */
	boolean isFirsttime;
	/**
	 * filteredList is what SongsAdapter shows, either the full listing or search results.
	 * completeList gathers every page of the unsearched listing, and its size drives the load-more
	 * check. mysongsList keeps every fetched own song, and mysongs_filteredList is what
	 * MySongsAdapter shows.
	 */
	private ArrayList<SongInfo> filteredList, completeList, mysongsList,
			mysongs_filteredList;
	EditText edit_searchBox;
	private UserInfo userInfo;
	private SharedPreferences preferences;
	/**
	 * These are the request types passed to the tasks. On a failed fetch, LOAD_NEXT undoes a page
	 * step with -1 and LOAD_PREVIOUS with +1; only LOAD_NEXT is passed anywhere in this class.
	 */
	public static final int LOAD_NEXT = 10;
	public static final int LOAD_PREVIOUS = 20;
	/**
	 * Running count of posts received by LOAD_NEXT fetches; for example, two full pages give 20 +
	 * 20 = 40. onScroll compares it with totalNumberCount.
	 */
	private int itemloaded = 0;
	/**
	 * Size of the most recent LOAD_NEXT page, subtracted from itemloaded on a LOAD_PREVIOUS reply.
	 */
	private int previous_loaded = 0;
	/**
	 * Zero-based page sent as page_index. While it is 0, the listing and search tasks show a
	 * blocking progress dialog and replace filteredList instead of appending to it.
	 */
	private int pageIndex = 0;
	/**
	 * totalNumberCount holds total_post from the latest listing or search reply, and
	 * mySongsTotalCount holds it from the own-songs reply. onLoadMore compares them with list
	 * sizes to decide whether to fetch again.
	 */
	public int totalNumberCount = 0, mySongsTotalCount=0;
	private LinearLayout songsSwitchTab;
	private TextView mAllSongsTabButton;
	private TextView mMySongsTabButton;
	private ImageView img_sort;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.songslist_fragment, container, false);
		// Resets paging so that, when the view is recreated, the first fetch asks for page 0 and
		// replaces the list.
		pageIndex = 0;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sends an analytics screen view each time the fragment resumes, not only on first
		// creation.
		Tracker t = ((GalnonorApplication) getActivity().getApplication())
				.getTracker(GalnonorApplication.TrackerName.APP_TRACKER);
		t.setScreenName("Songs listing");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The order matters: initData and setListeners both use views found by initViews, and
		// initData must set up the lists and adapters before any listener can fire.
		initViews();
		initData();
		setListeners();
	}

	private void initViews() {
		songsSwitchTab = (LinearLayout) view
				.findViewById(R.id.ll_tab_switch_song);
		mAllSongsTabButton = (TextView) view.findViewById(R.id.tv_all_songs);
		mMySongsTabButton = (TextView) view.findViewById(R.id.tv_my_songs);
		mListView = (XListView) view.findViewById(R.id.listView_songs);
		mysongsListView = (XListView) view.findViewById(R.id.listView_mysongs);
		img_sort = (ImageView) view.findViewById(R.id.btn_sort);
		// Only pull-up loading is enabled, so new pages arrive through onLoadMore alone.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		edit_searchBox = (EditText) view.findViewById(R.id.edit_searchBox);
		// Each edit runs filterList with the whole current text, so every keystroke can start a
		// new fetch once the text is longer than two characters.
		edit_searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				filterList(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	private void initData() {
		// Needs edit_searchBox, so it can only run after initViews. It starts the screen on the
		// all-songs list.
		changeTab(mAllSongsTabButton);
		preferences = getActivity().getSharedPreferences("galnonor_pref",
				Context.MODE_PRIVATE);
		isFirsttime = true;
		filteredList = new ArrayList<SongInfo>();
		completeList = new ArrayList<SongInfo>();
		mysongsList = new ArrayList<SongInfo>();
		mysongs_filteredList = new ArrayList<SongInfo>();
		adapter = new SongsAdapter();
		mListView.setAdapter(adapter);
		mysongs_adapter = new MySongsAdapter();
		mysongsListView.setAdapter(mysongs_adapter);
		// The user is stored as Gson JSON. When that entry is missing, userInfo stays null and the
		// item-click access check always falls through to the paid alert.
		String infoInString = preferences.getString("user_info", null);
		if (infoInString != null) {
			userInfo = new Gson().fromJson(infoInString, UserInfo.class);
			// A member access of "4" hides both tab buttons, leaving the all-songs list selected
			// by changeTab above as the only list reachable.
			if (userInfo.getMemberAccess().equals("4")) {
				mAllSongsTabButton.setVisibility(View.GONE);
				mMySongsTabButton.setVisibility(View.GONE);
			}
		}
		// Both lists are fetched at the same time on start. Without a connection, neither fetch is
		// started and only an error message appears.
		if (ConnectionDetector.isConnectingToInternet(getActivity())) {
			new SongListASyncTask().execute(LOAD_NEXT);
			new MySongsTask().execute(LOAD_NEXT);
		} else {
			Utility.showErrorMessage(getActivity(), "No internet Connection",
					getString(R.string.noInternetConnection));
		}
	}

	private void setListeners() {
		mAllSongsTabButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeTab(mAllSongsTabButton);
			}
		});
		mMySongsTabButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeTab(mMySongsTabButton);
			}
		});
		img_sort.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SortingFragment sortingFragment = new SortingFragment();
				((HomeActivity) getActivity()).pushFragment("songs",
						sortingFragment, false, true);
				// The order and order_by values sent by the listing and search fetches are read
				// through PreferenceUtils at request time, so they take effect on the next fetch.
				Constant.isSortOpen = true;

			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions are offset by one, so row 1 maps to filteredList index 0.
				final SongInfo song = filteredList.get(position - 1);
				// Compares the song's numeric access level with the member's access string parsed
				// as an int. For example, song access 2 with member "3" opens the capture screen,
				// while song access 3 with member "1" shows the paid alert.
				if (userInfo != null && song.getAccessLevel() <= Integer
						.parseInt(userInfo.getMemberAccess())) {
					Intent intent = new Intent(getActivity(),
							VideoCaptureActivity.class);
					intent.putExtra("song", song);
					startActivity(intent);
				} else {

					final Dialog dialog = Utility.getGalnonorAlert(
							getActivity(),
							getString(R.string.paidAlertMessage));
					Button okButton = (Button) dialog
							.findViewById(R.id.di_button_ok);
					okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							((HomeActivity) getActivity()).setHometab();
							// Clearing the search text triggers the TextWatcher, which resets the
							// list to the unsearched listing through filterList.
							edit_searchBox.setText("");
							dialog.cancel();
						}
					});
					dialog.show();
				}
			}
		});

		mysongsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Own songs open without any access check, using the same one-row offset as the
				// all-songs list.
				SongInfo song = mysongs_filteredList.get(position - 1);
				Intent intent = new Intent(getActivity(),
						VideoCaptureActivity.class);
				intent.putExtra("song", song);
				startActivity(intent);
			}
		});
	}

	/**
	 * First resets both tabs to their unselected left and right shapes, then paints only the
	 * chosen tab white with pink text. This lets one method serve both tabs.
	 */
	private void changeTab(TextView selectedTab) {
		mAllSongsTabButton
				.setBackgroundResource(R.drawable.rounded_bg_single_left_tab);
		mAllSongsTabButton.setTextColor(getResources().getColor(R.color.white));
		mMySongsTabButton
				.setBackgroundResource(R.drawable.rounded_bg_single_right_tab);
		mMySongsTabButton.setTextColor(getResources().getColor(R.color.white));

		selectedTab.setBackgroundColor(getResources().getColor(R.color.white));
		selectedTab.setTextColor(getResources().getColor(R.color.pink));

		// Searching only runs against the all-songs endpoint, so the search box is disabled while
		// the own-songs list is showing.
		if (selectedTab == mMySongsTabButton) {
			edit_searchBox.setEnabled(false);
			mysongsListView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
		if (selectedTab == mAllSongsTabButton) {
			edit_searchBox.setEnabled(true);
			mListView.setVisibility(View.VISIBLE);
			mysongsListView.setVisibility(View.GONE);
		}

	}

	/**
	 * Resets paging so that the search, or the reload of the listing, starts at page 0 and
	 * replaces rows instead of appending them.
	 */
	protected void filterList(CharSequence s) {
		pageIndex = 0;
		adapter.filter(s.toString());
		// filter clears filteredList before any fetch can finish, so at this point the list is
		// empty and onFirstLoad is the branch taken.
		if (filteredList.size() == 0) {
			mListView.onFirstLoad();
		} else if (filteredList.size() > 0) {
			mListView.setPullLoadEnable(true);
		}
	}
	/**
	 * The text argument is not read. This only updates the own-songs load-more state from the list
	 * size and the server total.
	 */
	protected void mysongsfilterList(CharSequence s) {

		if (mysongs_filteredList.size() == 0) {
			mysongsListView.onFirstLoad();
		} else if (mysongs_filteredList.size() > 0&&mysongs_filteredList.size()<mySongsTotalCount) {
			// Load-more is enabled only while fewer songs are shown than the server total. For
			// example, 15 of 40 enables it, while 40 of 40 matches neither branch and leaves the
			// state as it was.
			mysongsListView.setPullLoadEnable(true);
		}
	}

	/**
	 * Adapter for the all-songs list; it reads filteredList directly, so changes to that list need
	 * notifyDataSetChanged to show.
	 */
	public class SongsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return filteredList.size();
		}

		@Override
		public SongInfo getItem(int position) {
			return filteredList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses row views through a ViewHolder stored as the view tag, so findViewById runs only
		 * when a row is first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.songs_list_item, null);
				holder = new ViewHolder();
				holder.txt_title = (TextView) convertView
						.findViewById(R.id.text_title);
				holder.txt_artist = (TextView) convertView
						.findViewById(R.id.text_artist);
				holder.txt_genre = (TextView) convertView
						.findViewById(R.id.text_genre);
				holder.img = (ImageView) convertView
						.findViewById(R.id.imageView2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SongInfo song = getItem(position);
			String difficultyLevel = song.getDifficultyLevel();

			// Difficulty "2" shows red, "1" yellow and "0" green. A null value or any other value
			// leaves the image view as it was.
			if (difficultyLevel != null) {
				if (difficultyLevel.equalsIgnoreCase("2")) {
					holder.img.setImageResource(R.drawable.red);
				} else if (difficultyLevel.equalsIgnoreCase("1")) {
					holder.img.setImageResource(R.drawable.yellow);
				} else if (difficultyLevel.equalsIgnoreCase("0")) {
					holder.img.setImageResource(R.drawable.green);
				}
			}
			holder.txt_title.setText(song.getTitle());
			holder.txt_artist.setText(song.getArtist());
			holder.txt_genre.setText(song.getGenre());
			return convertView;
		}

		private class ViewHolder {
			private ImageView img;
			private TextView txt_title, txt_artist, txt_genre;
		}

		/**
		 * Lowercases the text and clears the shown list at once, then picks an action by length.
		 * Empty text refetches the listing from page 0, but only when completeList already holds
		 * songs. One or two characters leave the list empty and fetch nothing. Three or more run a
		 * server search; for example, "ab" shows nothing, while "abc" starts FilterSongASyncTask.
		 */
		public void filter(String charText) {
			charText = charText.toLowerCase(Locale.getDefault());
			filteredList.clear();
			notifyDataSetChanged();
			// completeList is emptied before the refetch so that the listing task does not add the
			// same songs again.
			if (charText.length() == 0) {
				if (completeList != null && completeList.size() > 0) {
					completeList.clear();
					new SongListASyncTask().execute(LOAD_NEXT);
					notifyDataSetChanged();
				}
			} else if (charText.length() > 2) {
				new FilterSongASyncTask(LOAD_NEXT, charText).execute();
				
			}
		}
	}

	/**
	 * Mirrors SongsAdapter over mysongs_filteredList, with its own row layout and the same
	 * difficulty colours.
	 */
	public class MySongsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mysongs_filteredList.size();
		}

		@Override
		public SongInfo getItem(int position) {
			return mysongs_filteredList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.mysongs_list_item, null);
				holder = new ViewHolder();
				holder.txt_title = (TextView) convertView
						.findViewById(R.id.text_title);
				holder.txt_artist = (TextView) convertView
						.findViewById(R.id.text_artist);
				holder.txt_genre = (TextView) convertView
						.findViewById(R.id.text_genre);
				holder.img = (ImageView) convertView
						.findViewById(R.id.imageView2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SongInfo song = getItem(position);
			String difficultyLevel = song.getDifficultyLevel();

			if (difficultyLevel != null) {
				if (difficultyLevel.equalsIgnoreCase("2")) {
					holder.img.setImageResource(R.drawable.red);
				} else if (difficultyLevel.equalsIgnoreCase("1")) {
					holder.img.setImageResource(R.drawable.yellow);
				} else if (difficultyLevel.equalsIgnoreCase("0")) {
					holder.img.setImageResource(R.drawable.green);
				}
			}
			holder.txt_title.setText(song.getTitle());
			holder.txt_artist.setText(song.getArtist());
			holder.txt_genre.setText(song.getGenre());
			return convertView;
		}

		private class ViewHolder {
			private ImageView img;
			private TextView txt_title, txt_artist, txt_genre;
		}

		/**
		 * Empty text refills the shown own songs from mysongsList. Text of one or two characters,
		 * or longer, leaves the list cleared.
		 */
		public void filter(String charText) {
			charText = charText.toLowerCase(Locale.getDefault());
			mysongs_filteredList.clear();
			if (charText.length() == 0) {

				mysongs_filteredList.addAll(mysongsList);
			}

			else if (charText.length() > 2) {
			}
		}
	} 

	
	/**
	 * Fetches one page of the all-songs listing. params[0] gives the request type, which decides
	 * how pageIndex is rolled back if the fetch fails.
	 */
	public class SongListASyncTask extends AsyncTask<Integer, Void, String> {
		int requestType;
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A blocking dialog is shown only for the first page; later pages rely on the list's
			// own load-more footer.
			if (pageIndex == 0) {
				 dialog = new ProgressDialog(getActivity());
				dialog.setMessage("Loading...");
				dialog.show();
				mListView.onFirstLoad();
			}
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Builds the request from the stored user, the current page, a fixed page size of 20
			// and the sort order saved in preferences.
			requestType = params[0];
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("post_type", "song"));
			nvp.add(new BasicNameValuePair("user_id", userInfo.getUserId()));
			nvp.add(new BasicNameValuePair("page_index", pageIndex + ""));
			nvp.add(new BasicNameValuePair("page_size", "20"));
			nvp.add(new BasicNameValuePair("order", PreferenceUtils
					.getOrder(getActivity())));
			nvp.add(new BasicNameValuePair("order_by", PreferenceUtils
					.getOrderBy(getActivity())));

			String response = null;
			try {
				response = HttpConnection.getData(nvp,
						"http://songsapp.example/api/user/get_song_post/");
			} catch (IOException e) {
				// Rolls the page back so the next load-more asks for the same page again. A
				// connect timeout also posts a toast and dismisses the dialog on the UI thread,
				// because doInBackground runs off it. The response stays null, so onPostExecute
				// does nothing more.
				e.printStackTrace();
				if (requestType == LOAD_NEXT) {
					pageIndex = pageIndex - 1;
				} else if (requestType == LOAD_PREVIOUS) {
					pageIndex = pageIndex + 1;
				}
				if (e instanceof ConnectTimeoutException) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getActivity(),
									"Connection Timeout!", Toast.LENGTH_LONG)
									.show();
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					});
				}

			}
			return response;
		}

		/**
		 * Runs on the UI thread. It dismisses the dialog, then reads status, total_post and the
		 * posts array. Malformed JSON, or a missing required key, rolls the page back without
		 * changing the list.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result != null) {
				try {
					JSONObject obj = new JSONObject(result);
					String status = obj.getString("status");
					if (status.equalsIgnoreCase("ok")) {
						// total_post arrives as a string and is parsed to an int. A non-numeric
						// value would throw NumberFormatException, which the JSONException handler
						// below does not catch.
						totalNumberCount = Integer.parseInt(obj
								.getString("total_post"));
						JSONArray jsonArray = obj.getJSONArray("posts");
						if (jsonArray != null && jsonArray.length() > 0) {
							List<SongInfo> tempList = new ArrayList<SongInfo>();
							// For LOAD_NEXT, this stops the footer's loading state and records the
							// page size; for example, itemloaded 20 plus a page of 20 gives 40.
							if (requestType == LOAD_NEXT) {
								mListView.stopLoadMore();
								previous_loaded = jsonArray.length();
								itemloaded = itemloaded + jsonArray.length();
							} else if (requestType == LOAD_PREVIOUS) {
								if (filteredList != null) {
									itemloaded = itemloaded - previous_loaded;
								}
							}
							// Builds one SongInfo per non-null post. artist, difficulty and genre
							// must each be present as arrays, because getJSONArray throws
							// JSONException otherwise and drops the whole reply. Only the first
							// element of each array is used, and genre is HTML-decoded. A
							// non-blank access string is parsed as an int, while ID and post_title
							// are required.
							for (int i = 0; i < jsonArray.length(); i++) {
								SongInfo song = new SongInfo();
								if (!jsonArray.isNull(i)) {
									JSONObject temp = jsonArray
											.getJSONObject(i);
									if (temp != null) {
										if (temp.getJSONArray("artist") != null
												&& temp.getJSONArray("artist")
														.length() > 0
												&& temp.getJSONArray("artist")
														.getString(0) != null) {
											song.setArtist(temp.getJSONArray(
													"artist").getString(0));
										}
										song.setDate(temp.getString("post_date"));
										if (temp.getJSONArray("difficulty") != null
												&& temp.getJSONArray(
														"difficulty").length() > 0
												&& temp.getJSONArray(
														"difficulty")
														.getString(0) != null) {
											song.setDifficultyLevel(temp
													.getJSONArray("difficulty")
													.getString(0));
										}
										if (temp.getJSONArray("genre") != null
												&& temp.getJSONArray("genre")
														.length() > 0
												&& temp.getJSONArray("genre")
														.getString(0) != null) {
											song.setGenre(Html.fromHtml(
													temp.getJSONArray("genre")
															.getString(0))
													.toString());
										}
										if (temp.has("access")
												&& temp.getString("access") != null
												&& !temp.getString("access")
														.trim().equals("")) {
											song.setAccessLevel(Integer
													.parseInt(temp
															.getString("access")));
										}
										song.setId(temp.getInt("ID"));
										song.setTitle(temp
												.getString("post_title"));
										tempList.add(song);
									}
								}
							}
							// Page 0 replaces the shown rows and later pages append to them.
							// completeList is always appended, so its size tracks how much of the
							// listing has been fetched.
							if (pageIndex == 0) {
								filteredList.clear();
							}
							filteredList.addAll(tempList);
							completeList.addAll(tempList);
							adapter.notifyDataSetChanged();
							if (filteredList.size() == 0) {
								mListView.onFirstLoad();
							} else if (filteredList.size() > 0) {
								mListView.setPullLoadEnable(true);
							}
						}
					} else if (status.equalsIgnoreCase("error")) {
						String error = obj.getString("error");
						// A server error rolls the page back like a network failure and shows the
						// server's message.
						if (requestType == LOAD_NEXT) {
							pageIndex = pageIndex - 1;
						} else if (requestType == LOAD_PREVIOUS) {
							pageIndex = pageIndex + 1;
						}
						Utility.showErrorMessage(getActivity(),
								"Uknown error", error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (requestType == LOAD_NEXT) {
						pageIndex = pageIndex - 1;
					} else if (requestType == LOAD_PREVIOUS) {
						pageIndex = pageIndex + 1;
					}
				}
			}
		}
	}
	
	/**
	 * Fetches the user's own songs. It uses the same post parsing as the listing task but adds
	 * songs to the own-songs lists.
	 */
	public class MySongsTask extends AsyncTask<Integer, Void, String> {

		int requestType;
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reads the shared pageIndex, which the other tasks also change, to decide whether to
			// mark the list's first load.
			if (pageIndex == 0) {
				mysongsListView.onFirstLoad();
			}
		}

		@Override
		protected String doInBackground(Integer... params) {
			requestType = params[0];
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			// Sends only user_id and post_type, with no page or sort fields, so each call asks the
			// endpoint for the same result.
			nvp.add(new BasicNameValuePair("user_id", userInfo.getUserId()));
			nvp.add(new BasicNameValuePair("post_type", "song"));

			String response = null;
			try {
				response = HttpConnection.getData(nvp,
						"http://songsapp.example/api/user/get_orderedsong_post/");
			} catch (IOException e) {
				e.printStackTrace();
				if (requestType == LOAD_NEXT) {
					pageIndex = pageIndex - 1;
				} else if (requestType == LOAD_PREVIOUS) {
					pageIndex = pageIndex + 1;
				}
				if (e instanceof ConnectTimeoutException) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getActivity(),
									"Connection Timeout!", Toast.LENGTH_LONG)
									.show();
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					});
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					JSONObject obj = new JSONObject(result);
					String status = obj.getString("status");
					if (status.equalsIgnoreCase("ok")) {
						// Stores the own-songs total, which mysongsFilterList and onLoadMore
						// compare with the number of songs shown.
						mySongsTotalCount= Integer
								.parseInt(obj.getString("total_post"));
						JSONArray jsonArray = obj.getJSONArray("posts");
						if (jsonArray != null && jsonArray.length() > 0) {
							List<SongInfo> tempList = new ArrayList<SongInfo>();
							// Updates the same itemloaded and previous_loaded counters that the
							// listing and search tasks use.
							if (requestType == LOAD_NEXT) {
								mysongsListView.stopLoadMore();
								previous_loaded = jsonArray.length();
								itemloaded = itemloaded + jsonArray.length();
							} else if (requestType == LOAD_PREVIOUS) {
								if (filteredList != null) {
									itemloaded = itemloaded - previous_loaded;
								}
							}
							for (int i = 0; i < jsonArray.length(); i++) {
								SongInfo song = new SongInfo();
								if (!jsonArray.isNull(i)) {
									JSONObject temp = jsonArray
											.getJSONObject(i);
									if (temp != null) {
										if (temp.getJSONArray("artist") != null
												&& temp.getJSONArray("artist")
														.length() > 0
												&& temp.getJSONArray("artist")
														.getString(0) != null) {
											song.setArtist(temp.getJSONArray(
													"artist").getString(0));
										}
										song.setDate(temp.getString("post_date"));
										if (temp.getJSONArray("difficulty") != null
												&& temp.getJSONArray(
														"difficulty").length() > 0
												&& temp.getJSONArray(
														"difficulty")
														.getString(0) != null) {
											song.setDifficultyLevel(temp
													.getJSONArray("difficulty")
													.getString(0));
										}
										if (temp.getJSONArray("genre") != null
												&& temp.getJSONArray("genre")
														.length() > 0
												&& temp.getJSONArray("genre")
														.getString(0) != null) {
											song.setGenre(Html.fromHtml(
													temp.getJSONArray("genre")
															.getString(0))
													.toString());
										}
										if (temp.has("access")
												&& temp.getString("access") != null
												&& !temp.getString("access")
														.trim().equals("")) {
											song.setAccessLevel(Integer
													.parseInt(temp
															.getString("access")));
										}
										song.setId(temp.getInt("ID"));
										song.setTitle(temp
												.getString("post_title"));
										tempList.add(song);
									}
								}
							}
							// Appends to both own-songs lists, then refreshes the list and
							// recomputes its load-more state from the new size.
							mysongs_filteredList.addAll(tempList);
							mysongsList.addAll(tempList);
							mysongs_adapter.notifyDataSetChanged();
							mysongsfilterList(edit_searchBox.getText());
						}
					} else if (status.equalsIgnoreCase("error")) {
						String error = obj.getString("error");

						if (requestType == LOAD_NEXT) {
							pageIndex = pageIndex - 1;
						} else if (requestType == LOAD_PREVIOUS) {
							pageIndex = pageIndex + 1;
						}
						Utility.showErrorMessage(getActivity(),
								"Uknown error", error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (requestType == LOAD_NEXT) {
						pageIndex = pageIndex - 1;
					} else if (requestType == LOAD_PREVIOUS) {
						pageIndex = pageIndex + 1;
					}

				}

			}
		}
	}
	
	/**
	 * Appends a locally built song, with no id or access level set, to the shown all-songs list.
	 * The adapter is not notified here, so a caller must do it for the row to appear.
	 */
	public void addSong(String title, String artist, String genre,
			String difficultyLevel) {
		SongInfo song = new SongInfo();
		song.setTitle(title);
		song.setArtist(artist);
		song.setGenre(genre);
		song.setDifficultyLevel(difficultyLevel);
		filteredList.add(song);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Steps to the next page before fetching; a failure in the task steps back so the same page is
	 * requested again.
	 */
	protected void loadMoreItemsInTheList() {
		pageIndex++;
		new SongListASyncTask().execute(LOAD_NEXT);
	}

	/**
	 * Steps to the next page of search results and repeats the search with the current box text.
	 */
	protected void loadMoreItemsInTheFilteredList() {
		pageIndex++;
		String txt = edit_searchBox.getText().toString();
		new FilterSongASyncTask(LOAD_NEXT, txt).execute();
		
	}

	/**
	 * Runs the same request as the listing task plus search_text, against the same endpoint.
	 * Results go only to filteredList, so completeList keeps describing the unsearched listing.
	 */
	public class FilterSongASyncTask extends AsyncTask<String, Void, String> {
		int requestType;
		String search_text;
		ProgressDialog dialog;

		public FilterSongASyncTask(int loadNext, String charText) {
			requestType = loadNext;
			search_text = charText;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the first page of a search shows the blocking dialog.
			if (pageIndex == 0) {
				dialog = new ProgressDialog(getActivity());
				dialog.setMessage("Loading...");
				dialog.show();
				mListView.onFirstLoad();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("post_type", "song"));
			nvp.add(new BasicNameValuePair("user_id", userInfo.getUserId()));
			nvp.add(new BasicNameValuePair("search_text", search_text));
			nvp.add(new BasicNameValuePair("page_index", pageIndex + ""));
			nvp.add(new BasicNameValuePair("page_size", "20"));
			nvp.add(new BasicNameValuePair("order", PreferenceUtils
					.getOrder(getActivity())));
			nvp.add(new BasicNameValuePair("order_by", PreferenceUtils
					.getOrderBy(getActivity())));

			String response = null;
			try {
				response = HttpConnection.getData(nvp,
						"http://songsapp.example/api/user/get_song_post/");
			} catch (IOException e) {
				e.printStackTrace();
				if (requestType == LOAD_NEXT) {
					pageIndex = pageIndex - 1;
				} else if (requestType == LOAD_PREVIOUS) {
					pageIndex = pageIndex + 1;
				}
				if (e instanceof ConnectTimeoutException) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getActivity(),
									"Connection Timeout!", Toast.LENGTH_LONG)
									.show();
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					});
				}

			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result != null) {
				try {
					JSONObject obj = new JSONObject(result);
					String status = obj.getString("status");
					if (status.equalsIgnoreCase("ok")) {
						totalNumberCount = Integer.parseInt(obj
								.getString("total_post"));
						JSONArray jsonArray = obj.getJSONArray("posts");
						if (jsonArray != null && jsonArray.length() > 0) {
							List<SongInfo> tempList = new ArrayList<SongInfo>();
							if (requestType == LOAD_NEXT) {
								mListView.stopLoadMore();
								previous_loaded = jsonArray.length();
								itemloaded = itemloaded + jsonArray.length();
							} else if (requestType == LOAD_PREVIOUS) {
								if (filteredList != null) {
									itemloaded = itemloaded - previous_loaded;
								}
							}
							for (int i = 0; i < jsonArray.length(); i++) {
								SongInfo song = new SongInfo();
								if (!jsonArray.isNull(i)) {
									JSONObject temp = jsonArray
											.getJSONObject(i);
									if (temp != null) {
										if (temp.getJSONArray("artist") != null
												&& temp.getJSONArray("artist")
														.length() > 0
												&& temp.getJSONArray("artist")
														.getString(0) != null) {
											song.setArtist(temp.getJSONArray(
													"artist").getString(0));
										}
										song.setDate(temp.getString("post_date"));
										if (temp.getJSONArray("difficulty") != null
												&& temp.getJSONArray(
														"difficulty").length() > 0
												&& temp.getJSONArray(
														"difficulty")
														.getString(0) != null) {
											song.setDifficultyLevel(temp
													.getJSONArray("difficulty")
													.getString(0));
										}
										if (temp.getJSONArray("genre") != null
												&& temp.getJSONArray("genre")
														.length() > 0
												&& temp.getJSONArray("genre")
														.getString(0) != null) {
											song.setGenre(Html.fromHtml(
													temp.getJSONArray("genre")
															.getString(0))
													.toString());
										}
										if (temp.has("access")
												&& temp.getString("access") != null
												&& !temp.getString("access")
														.trim().equals("")) {
											if (temp.optString("access") != null
													&& !temp.optString(
															"access").equals(
															"")) {
												// A non-numeric access value is caught and ignored
												// here, so that post keeps its access level
												// unchanged instead of failing the whole page.
												try {
													song.setAccessLevel(Integer
															.parseInt(temp
																	.optString("access")));
												} catch (NumberFormatException e) {
												} catch (Exception e) {
												}
											}

										}
										song.setId(temp.getInt("ID"));
										song.setTitle(temp
												.getString("post_title"));
										tempList.add(song);
									}
								}
							}
							// A new search, at page 0, replaces the shown rows; later search pages
							// append to them.
							if (pageIndex == 0) {
								filteredList.clear();
							}
							filteredList.addAll(tempList);
							adapter.notifyDataSetChanged();
						}
					} else if (status.equalsIgnoreCase("error")) {
						String error = obj.getString("error");

						if (requestType == LOAD_NEXT) {
							pageIndex = pageIndex - 1;
						} else if (requestType == LOAD_PREVIOUS) {
							pageIndex = pageIndex + 1;
						}
						Utility.showErrorMessage(getActivity(),
								"Uknown error", error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (requestType == LOAD_NEXT) {
						pageIndex = pageIndex - 1;
					} else if (requestType == LOAD_PREVIOUS) {
						pageIndex = pageIndex + 1;
					}
				}

			}
			
		}
	}

	/**
	 * Advances the shared pageIndex before fetching more own songs.
	 */
	protected void loadMoreItemsInMySongsList() {
		pageIndex++;
	
		new MySongsTask().execute(LOAD_NEXT);
		
	
}

	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (pageIndex > 0) {
			if (firstVisibleItem == 0) {

			}
		}
		// lastItem equals totalItemCount when the final row is visible. For example, first visible
		// 15 plus 5 visible rows in a list of 20 is the end.
		final int lastItem = firstVisibleItem + visibleItemCount;
		if (lastItem == totalItemCount && !isFirsttime
				&& totalNumberCount > itemloaded) {
			if (totalNumberCount >= 20) {
				preLast = lastItem;
			}
		} else {
			// Any scroll position that isn't the end clears the first-time flag, so only later
			// arrivals at the end are recorded in preLast.
			isFirsttime = false;
		}
	}

	@Override
	public void onRefresh() {
		Log.v("TAG", "onRefresh method called");

	}

	/**
	 * Called when the user pulls up at the end of a list; it decides which list to extend and
	 * whether the server has more.
	 */
	@Override
	public void onLoadMore() {
		Log.v("TAG", "Load More Items Now");

		// Search text longer than two characters means the shown rows are search results, so
		// paging continues the search while the server total exceeds what is shown.
		if (edit_searchBox.getText() != null
				&& edit_searchBox.getText().toString().length() > 2) {
			// For example, a total of 45 with 40 shown fetches another page, while 45 shown tells
			// the list that all items are loaded.
			if (totalNumberCount > filteredList.size()) {
				loadMoreItemsInTheFilteredList();
			} else {
				mListView.onAllItemsLoaded();
			}
		} else {
			if(mListView.getVisibility() == View.VISIBLE){
				// With no search active, the visible list decides: the all-songs list is checked
				// against completeList's size, not the shown rows.
				if (totalNumberCount > completeList.size()) {
					loadMoreItemsInTheList();
				} else {
					mListView.onAllItemsLoaded();
				}
			}else if(mysongsListView.getVisibility() == View.VISIBLE){
				// The own-songs list keeps fetching while its server total exceeds the number of
				// songs shown; otherwise it is told that all items are loaded.
				if(mySongsTotalCount > mysongs_filteredList.size()){
					loadMoreItemsInMySongsList();
				}else{
					mysongsListView.onAllItemsLoaded();
				}
			}
			
		}
	}
}

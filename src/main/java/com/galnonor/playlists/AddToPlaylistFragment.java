/*
 * Lets the user tick songs from a paged, searchable server list and add the ticked ones to the
 * playlist passed in the fragment arguments. After the activity is created, the fragment binds its
 * views, reads the user id from shared preferences and the playlist from the arguments, then
 * starts the first SongListASyncTask; typing in the search box and scrolling to the bottom start
 * further loads. filteredList, current_page, loading and totalNumberCount are shared by the
 * adapter, the scroll listener and both tasks. The OK button gathers the ticked song ids and sends
 * them through AddSongInPlaylistTask, which goes back when the server answers "ok".
 */
package com.galnonor.playlists;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galnonor.home.BaseFragment;
import com.galnonor.home.HomeActivity;
import com.galnonor.main.R;
import com.galnonor.models.PlaylistInfo;
import com.galnonor.models.SongInfo;
import com.galnonor.models.UserInfo;
import com.galnonor.ui.DividerItemDecoration;
import com.galnonor.utility.HttpConnection;
import com.galnonor.utility.PreferenceUtils;
import com.galnonor.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddToPlaylistFragment extends BaseFragment {
	View view;
	private ImageView mCancelButton;
	private ImageView mOkButton;
	private RecyclerView recyclerView;
	private TextView mHeader;
	private EditText edit_searchBox;
	private LinearLayoutManager mLinearLayoutManager;
	private ArrayList<SongInfo> filteredList;
	private String userID;
	/**
	 * Total post count from the last successful song-list response; another page is requested only
	 * while it exceeds the size of filteredList.
	 */
	public int totalNumberCount = 0;
	/**
	 * Read from the "playlist_item" argument; both tasks call its getPlaylist_id(), so the
	 * argument has to be supplied before any request runs.
	 */
	PlaylistInfo mPlaylistInfo;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_add_to_playlist, container, false);
		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: initView binds the views that initData fills, and setListeners relies on
		// the layout manager and list that initData creates.
		initView();
		initData();
		setListeners();
	}
	private void initView() {
		mCancelButton = (ImageView) view.findViewById(R.id.imageView_x);
		mOkButton = (ImageView) view.findViewById(R.id.imageView_ok);
		mHeader = (TextView) view.findViewById(R.id.textView_header);
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		edit_searchBox = (EditText) view.findViewById(R.id.edit_searchBox);
	}
	private void initData() {
		filteredList = new ArrayList<SongInfo>();
		SharedPreferences prefs = getActivity().getSharedPreferences("galnonor_pref", Context.MODE_PRIVATE);
		String userInfo = prefs.getString("user_info", null);
		if (userInfo != null) {
			Gson gson = new Gson();
			UserInfo user_info = gson.fromJson(userInfo, UserInfo.class);
			// When no "user_info" is stored, userID stays null and is still passed as user_id to
			// both requests.
			userID = user_info.getUserId();
		}
		if(getArguments() != null){
			mPlaylistInfo = (PlaylistInfo) getArguments().getSerializable("playlist_item");
			if(mPlaylistInfo != null){
				mHeader.setText("Add to " + mPlaylistInfo.getPlaylist_title() );
			}
		}
		mLinearLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(mLinearLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
		// The adapter reads filteredList directly, which is why the list is created at the top of
		// initData.
		mAdapter = new SongsAdapter(getActivity());
		recyclerView.setAdapter(mAdapter);
		// First load: current_page is 0 and there is no search text, so the blocking dialog is
		// shown.
		new SongListASyncTask().execute();
	}
	private void setListeners() {
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeActivity)getActivity()).popFragment();
			}
		});
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<Integer> songIdsList = new ArrayList<Integer>();
				for(int i= 0; i<filteredList.size(); i++){
					// The null check skips the trailing progress row, which is stored as a null
					// entry.
					if( filteredList.get(i)!= null &&  ( filteredList.get(i).isChecked() )){
						songIdsList.add(filteredList.get(i).getId() );
					}
				}	
				if(songIdsList != null && songIdsList.size() >0){
					// The user id and playlist id become params[0] and params[1] of the task.
					new AddSongInPlaylistTask(songIdsList).execute(userID, mPlaylistInfo.getPlaylist_id());
				}
				else{
					Toast.makeText(getActivity(), "No Song Selected", Toast.LENGTH_SHORT).show();
				}
			}
		});
		edit_searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every text change clears the list and may start a new request through the
				// adapter's filter.
				filterList(s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// The rest of this block runs only once the list cannot scroll any further down.
				if (!recyclerView.canScrollVertically(1)) {
					super.onScrolled(recyclerView, dx, dy);
					int visibleItemCount = recyclerView.getChildCount();
					int totalItemCount = mLinearLayoutManager.getItemCount();
					int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
					// Example: first visible 15 with 6 children and 21 items gives 15 + 6 >= 21,
					// so the end is reached.
					boolean endHasBeenReached = (firstVisibleItem + visibleItemCount) >= totalItemCount;
					// loading blocks duplicate page requests until onPostExecute clears it.
					if (!loading && endHasBeenReached && totalNumberCount > filteredList.size()) {
						loading = true;
						current_page++;
						// The current search text is resent so the next page continues the same
						// search instead of the full list.
						if (edit_searchBox != null && edit_searchBox.getText() != null && !edit_searchBox.getText().toString().equals("")) {
							new SongListASyncTask().execute(edit_searchBox.getText().toString());
						} else {
							new SongListASyncTask().execute();
						}
					}
				}

			}
		});
	}
	private SongsAdapter mAdapter;
	public class SongsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private Context context;
		/**
		 * View type for a song row; VIEW_PROG marks the null progress-row entry.
		 */
		private final int VIEW_ITEM = 1;
		private final int VIEW_PROG = 0;

		public class ProgressViewHolder extends RecyclerView.ViewHolder {
			public ProgressBar progressBar;

			public ProgressViewHolder(View v) {
				super(v);
				progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
			}
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {
			TextView txt_title;
			TextView txt_artist;
			CheckBox mCheckBox;

			public ItemViewHolder(View itemView) {
				super(itemView);
				txt_title = (TextView) itemView.findViewById(R.id.text_title);
				txt_artist = (TextView) itemView.findViewById(R.id.text_artist);
				mCheckBox = (CheckBox) itemView.findViewById(R.id.chk_box);

				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
			}
		}

		public SongsAdapter(Context context) {
			this.context = context;
		}

		// a null entry stands for the load-more progress row
		@Override
		public int getItemViewType(int position) {
			return filteredList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder viewHolder;
			if (viewType == VIEW_ITEM) {
				View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_select_list_item, parent, false);
				viewHolder = new ItemViewHolder(v1);
			} else {
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recylerview_loadmore_progress_item, parent, false);
				viewHolder = new ProgressViewHolder(v);
			}
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
			if (viewHolder instanceof ItemViewHolder) {
				((ItemViewHolder) viewHolder).txt_title.setText(filteredList.get(position).getTitle());
				((ItemViewHolder) viewHolder).txt_artist.setText(filteredList.get(position).getArtist());
				((ItemViewHolder) viewHolder).mCheckBox.setTag(position);
				// Checked state is restored from the model because holders are reused for other
				// positions.
				if(filteredList.get(position).isChecked()){
					((ItemViewHolder)viewHolder).mCheckBox.setChecked(true);
				}
				else{
					((ItemViewHolder)viewHolder).mCheckBox.setChecked(false);
				}
				((ItemViewHolder) viewHolder).mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Storing the state in SongInfo keeps it across scrolling, and the OK
						// button reads it from there.
						int getPosition = (Integer) buttonView.getTag();
						if (isChecked) {
							filteredList.get(getPosition).setChecked(true);
						} else {
							filteredList.get(getPosition).setChecked(false);
						}
					}
				});
			} else {
				((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
			}
		}
		
		/**
		 * Lowercases the text and empties the list. An empty text reloads the first unfiltered
		 * page, and three or more characters search from page 0. With one or two characters no
		 * request is sent, so the list stays empty. Example: "ab" leaves it empty, "abc" requests
		 * page 0 with search "abc".
		 */
		public void filter(String text) {
			String s = text.toLowerCase(Locale.getDefault());
			filteredList.clear();
			notifyDataSetChanged();
			if (s.length() == 0) {
				current_page =0;
				new SongListASyncTask().execute();
			} else if (s.length()>2) {
				current_page =0;
				new SongListASyncTask().execute(s);
			}
		}

		@Override
		public int getItemCount() {
			return filteredList.size();
		}
	}
	
	protected void filterList(String s) {
		mAdapter.filter(s);
	}
	
	/**
	 * Loads one page of songs into filteredList; the optional first parameter is the search text.
	 */
	public class SongListASyncTask extends AsyncTask<String, Void, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the first page gets a blocking dialog; later pages show the progress row at the
			// list's end instead.
			if(current_page ==0){
				dialog = new ProgressDialog(getActivity());
				dialog.setMessage("Loading...");
				dialog.show();
			}	
		}
		@Override
		protected String doInBackground(String... params) {
			String search_text = "";
			if (params != null && params.length > 0) {
				search_text = params[0];
			}
			String response = null;
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("user_id", userID));
			nvp.add(new BasicNameValuePair("post_type", "song"));
			// Pages are zero-based with 20 songs each.
			nvp.add(new BasicNameValuePair("page_index", current_page + ""));
			nvp.add(new BasicNameValuePair("page_size", 20 + ""));
			nvp.add(new BasicNameValuePair("playlist_id", mPlaylistInfo.getPlaylist_id()));
			nvp.add(new BasicNameValuePair("order", PreferenceUtils.getOrder(getActivity())));
			nvp.add(new BasicNameValuePair("order_by", PreferenceUtils.getOrderBy(getActivity())));
			if (search_text != null && !search_text.equals("")) {
				nvp.add(new BasicNameValuePair("search_text", search_text));
			}
			try {
				// If an IOException is thrown, response stays null and onPostExecute treats it as
				// an empty result.
				response = HttpConnection.getData(nvp, "http://songs.example/api/user/get_purchasedfreesong_post/");
			} catch (IOException e) {
				e.printStackTrace();
				// Only a timeout gets a toast; it is posted to the UI thread because
				// doInBackground runs off it, and the dialog is closed there as well.
				if (e instanceof ConnectTimeoutException) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), "Connection Timeout!", Toast.LENGTH_LONG).show();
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
			// Cleared on every outcome so scrolling can request again.
			loading = false;
			if(dialog != null && dialog.isShowing())
				dialog.dismiss();
				// Only the dismiss belongs to the preceding if; this check runs whether or not a
				// dialog was shown.
				if (result != null) {
					try {
						JSONObject obj = new JSONObject(result);
						String status = obj.getString("status");
						if (status.equalsIgnoreCase("ok")) {
							// For later pages the trailing null progress row added by the previous
							// load is removed before new songs are appended; page 0 replaces the
							// whole list.
							if (current_page != 0) {
								loading = false;
								filteredList.remove(filteredList.size() - 1);
								mAdapter.notifyItemRemoved(filteredList.size());
							} else {
								filteredList.clear();
							}
							totalNumberCount = Integer.parseInt(obj.getString("total_post"));
							JSONArray jsonArray = obj.getJSONArray("posts");
							if (jsonArray != null && jsonArray.length()>0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									SongInfo song = new SongInfo();
									if(jsonArray.isNull(i)){
										continue;
									}
									JSONObject temp = jsonArray.getJSONObject(i);
									if(temp!=null){
										// Artist, difficulty and genre come from the first element
										// of their arrays; getJSONArray throws JSONException when
										// a key is missing, which lands in the catch below and
										// empties the list.
										if (temp.getJSONArray("artist") != null && temp.getJSONArray("artist").length() > 0 && temp.getJSONArray("artist").getString(0) != null) {
											song.setArtist(temp.getJSONArray("artist").getString(0));
										}
										song.setDate(temp.getString("post_date"));
										if (temp.getJSONArray("difficulty") != null && temp.getJSONArray("difficulty").length() > 0	&& temp.getJSONArray("difficulty").getString(0) != null) {
											song.setDifficultyLevel(temp.getJSONArray("difficulty").getString(0));
										}
										if (temp.getJSONArray("genre") != null && temp.getJSONArray("genre").length() > 0 && temp.getJSONArray("genre").getString(0) != null) 
											song.setGenre(Html.fromHtml(temp.getJSONArray("genre").getString(0)).toString());
										// access is optional and is parsed only when present and
										// not blank.
										if(temp.has("access")&& temp.getString("access") != null && !temp.getString("access").trim().equals(""))
											song.setAccessLevel(Integer.parseInt(temp.getString("access")));	
										
										song.setId(temp.getInt("ID"));
										song.setTitle(temp.getString("post_title"));
										filteredList.add(song);
									}
								}
								mAdapter.notifyDataSetChanged();
								// A null progress row is added only while more songs remain.
								// Example: total 45 with 40 loaded adds it, and after the third
								// page brings 45 none is added.
								if (totalNumberCount > filteredList.size()) {
									filteredList.add(null);
									mAdapter.notifyItemInserted(filteredList.size() - 1);
								}
							} 
						} 
						else if (status.equalsIgnoreCase("error")) {
							// An "error" status shows the server's error text; any other status
							// changes nothing.
							String error = obj.getString("error");
							Utility.showErrorMessage(getActivity(), "Uknown error", error);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A response that cannot be parsed empties the list.
						filteredList.clear();
						mAdapter.notifyDataSetChanged();
					}
				} else {
					// A null response, such as after a network failure, also empties the list.
					filteredList.clear();
					mAdapter.notifyDataSetChanged();
				}
		}
	}
	/**
	 * Set by the scroll listener and cleared in SongListASyncTask.onPostExecute.
	 */
	private boolean loading = false;
	/**
	 * Reset to 0 by filter, increased by the scroll listener, and read by SongListASyncTask to
	 * choose the page, whether to show the dialog and whether to append or replace.
	 */
	private int current_page = 0;

	/**
	 * Sends the ticked song ids to the server and closes the screen when the answer's status is
	 * "ok".
	 */
	private class AddSongInPlaylistTask extends AsyncTask<String, Void, String>{
		ProgressDialog dialog;
		ArrayList<Integer> songList;
		
		public AddSongInPlaylistTask(ArrayList<Integer> songList) {
			this.songList = songList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Loading...");
			dialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			String response = null;
			String user_id = params[0];
			String playlist_id = params[1];
			// Ids are joined with a trailing comma, e.g. [3, 7] becomes "3,7,".
			StringBuilder result = new StringBuilder();
			for(Integer songId : songList){
				result.append(songId);
				result.append(",");
			}
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("user_id", user_id));
			nvp.add(new BasicNameValuePair("playlist_id", playlist_id));
			nvp.add(new BasicNameValuePair("song_id", result.toString()));

			try {
				response = HttpConnection.getData(nvp, "http://songs.example/api/user/add_playlist_assoc_songs_post/");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog always exists here because onPreExecute created it.
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			if(result != null){
				try {
					JSONObject obj = new JSONObject(result);
					// Only an "ok" status leaves the screen; any other status keeps it open with
					// no message.
					if(obj!=null && obj.optString("status").equalsIgnoreCase("ok")){
						getActivity().onBackPressed();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// A null response, such as after an IOException, shows the generic error message.
				Utility.showErrorMessage(getActivity(), "Error", getString(R.string.common_error_message));
			}
		}
		
	}
}

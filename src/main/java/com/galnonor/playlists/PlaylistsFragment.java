/*
 * Lists the logged-in user's playlists and creates new ones. Loading and creating both run a
 * PlaylistTask with the user id from Constant.userinfoModel. The reply's keys decide what happens:
 * a playlists array replaces the list, and a single playlist object is appended to it. mPlaylists
 * holds the models and mRows holds the adapter's rows, rebuilt in the same order. That shared
 * order lets a tapped row open the matching playlist in PlaylistDetailFragment on the playlists
 * tab's stack.
 */
package com.galnonor.playlists;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.gson.Gson;
import com.galnonor.asynctask.BackgroundTask;
import com.galnonor.home.BaseFragment;
import com.galnonor.home.HomeActivity;
import com.galnonor.main.R;
import com.galnonor.models.PlaylistInfo;
import com.galnonor.utility.Constant;
import com.galnonor.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's playlists, and a new one made by its title
 */
public class PlaylistsFragment extends BaseFragment {
	/**
	 * Kept from onCreateView so that initView can look up child views after the activity is
	 * created.
	 */
	View view;
	private ListView mListView;
	private EditText edit_title;
	private Button btn_create;
	/**
	 * mPlaylists and mRows stay in the same order, row i being built from playlist i, which lets a
	 * tapped position index mPlaylists.
	 */
	private ArrayList<PlaylistInfo> mPlaylists;
	private ArrayList<HashMap<String, String>> mRows;
	private SimpleAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.playlists_fragment, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView must run first, because initData sets the adapter on mListView and setListeners
		// uses the looked-up views.
		initView();
		initData();
		setListeners();
	}

	private void initView() {
		mListView = (ListView) view.findViewById(R.id.listView_playlists);
		edit_title = (EditText) view.findViewById(R.id.edit_playlist_title);
		btn_create = (Button) view.findViewById(R.id.btn_create);
	}

	private void initData() {
		mPlaylists = new ArrayList<PlaylistInfo>();
		mRows = new ArrayList<HashMap<String, String>>();
		// The adapter is bound to mRows itself, so changes to that list show only after
		// notifyDataSetChanged.
		mAdapter = new SimpleAdapter(getActivity(), mRows,
				android.R.layout.simple_list_item_2, new String[] { "title",
						"count" }, new int[] { android.R.id.text1,
						android.R.id.text2 });
		mListView.setAdapter(mAdapter);
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		// Requires Constant.userinfoModel to be set, as login does, before this fragment is shown.
		nvp.add(new BasicNameValuePair("user_id", Constant.userinfoModel
				.getUserId()));
		new PlaylistTask(nvp)
				.execute("http://api-host.example/api/user/get_playlist_post/");
	}

	private void setListeners() {
		btn_create.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String title = edit_title.getText().toString().trim();
				// A blank or whitespace-only title shows an error and sends no request.
				if (title.length() == 0) {
					Utility.showErrorMessage(getActivity(), "Error",
							"Please enter a playlist title");
				} else {
					ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
					nvp.add(new BasicNameValuePair("user_id",
							Constant.userinfoModel.getUserId()));
					nvp.add(new BasicNameValuePair("playlist_title", title));
					new PlaylistTask(nvp)
							.execute("http://api-host.example/api/user/add_playlist_post/");
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PlaylistDetailFragment fragment = new PlaylistDetailFragment();
				Bundle b = new Bundle();
				// position matches mPlaylists because showPlaylists rebuilds mRows from it in
				// order. The playlist reaches the detail screen as a Serializable argument, and
				// the detail is pushed onto the playlists tab's stack.
				b.putSerializable("playlist_item", mPlaylists.get(position));
				fragment.setArguments(b);
				((HomeActivity) getActivity()).pushFragment("playlists",
						fragment, true, true);
			}
		});
	}

	private void showPlaylists() {
		// Rebuilds every row from scratch: with 3 playlists mRows ends with 3 maps, and a playlist
		// of 12 tracks shows "12 songs" on its second line.
		mRows.clear();
		for (PlaylistInfo info : mPlaylists) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("title", info.getPlaylist_title());
			row.put("count", info.getTracksCount() + " songs");
			mRows.add(row);
		}
		mAdapter.notifyDataSetChanged();
	}

	/* Gets the playlists, or adds one, and shows them */
	private class PlaylistTask extends BackgroundTask {
		ProgressDialog dialog;

		public PlaylistTask(ArrayList<NameValuePair> nvp) {
			super(nvp);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// A null result means the request gave no response; the list is left as it was.
			if (result == null) {
				Utility.showErrorMessage(getActivity(), "Error",
						getString(R.string.common_error_message));
				return;
			}
			try {
				JSONObject obj = new JSONObject(result);
				Gson gson = new Gson();
				// A missing status or error key throws JSONException, which is handled below with
				// the common message.
				if (!obj.getString("status").equalsIgnoreCase("ok")) {
					Utility.showErrorMessage(getActivity(), "Error",
							obj.getString("error"));
				} else if (obj.has("playlists")) {
					mPlaylists.clear();
					mPlaylists.addAll(Arrays.asList(gson.fromJson(obj
							.getJSONArray("playlists").toString(),
							PlaylistInfo[].class)));
				} else {
					// The new playlist is appended at the end. The title box is cleared only on
					// success, so a failed create keeps the typed title.
					mPlaylists.add(gson.fromJson(obj.getJSONObject("playlist")
							.toString(), PlaylistInfo.class));
					edit_title.setText("");
				}
				showPlaylists();
			} catch (JSONException e) {
				e.printStackTrace();
				Utility.showErrorMessage(getActivity(), "Error",
						getString(R.string.common_error_message));
			}
		}
	}
}

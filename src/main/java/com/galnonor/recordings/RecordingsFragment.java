/*
 * Shows the logged-in user's recordings in a two-line list, with the title above and the formatted
 * post date below. Once the activity exists, it sets up the adapter over mRows and runs a
 * BackgroundTask with the user id from Constant.userinfoModel under a progress dialog. A null
 * result shows the common error. Otherwise showRecordings parses the JSON and adds one row per
 * post, in the order the server sent them.
 */
package com.galnonor.recordings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galnonor.asynctask.BackgroundTask;
import com.galnonor.home.BaseFragment;
import com.galnonor.main.R;
import com.galnonor.utility.Constant;
import com.galnonor.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's uploaded recordings, newest first
 */
public class RecordingsFragment extends BaseFragment {
	View view;
	private ListView mListView;
	private ArrayList<HashMap<String, String>> mRows;
	private SimpleAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.recordings_fragment, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// view was inflated in onCreateView, which runs before this callback, so the list can be
		// found here.
		mListView = (ListView) view.findViewById(R.id.listView_recordings);
		mRows = new ArrayList<HashMap<String, String>>();
		// The adapter keeps mRows itself; rows added later appear after notifyDataSetChanged.
		mAdapter = new SimpleAdapter(getActivity(), mRows,
				android.R.layout.simple_list_item_2, new String[] { "title",
						"date" }, new int[] { android.R.id.text1,
						android.R.id.text2 });
		mListView.setAdapter(mAdapter);

		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		// Requires Constant.userinfoModel to be set before this tab is shown.
		nvp.add(new BasicNameValuePair("user_id", Constant.userinfoModel
				.getUserId()));
		new BackgroundTask(nvp) {
			ProgressDialog dialog;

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
				// A null result means the request gave no response; JSON is only parsed in
				// showRecordings.
				if (result != null) {
					showRecordings(result);
				} else {
					Utility.showErrorMessage(getActivity(), "Error",
							getString(R.string.common_error_message));
				}
			}
		}.execute("http://songsapp.example/api/user/get_recordings_post/");
	}

	private void showRecordings(String result) {
		try {
			JSONObject obj = new JSONObject(result);
			// A status other than ok, in any letter case, shows the server's error text and adds
			// no rows.
			if (!obj.getString("status").equalsIgnoreCase("ok")) {
				Utility.showErrorMessage(getActivity(), "Error",
						obj.getString("error"));
				return;
			}
			// A missing posts array, or a post without post_title or post_date, throws
			// JSONException and ends in the common error; rows already added for earlier posts are
			// not removed.
			JSONArray posts = obj.getJSONArray("posts");
			for (int i = 0; i < posts.length(); i++) {
				JSONObject post = posts.getJSONObject(i);
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("title", post.getString("post_title"));
				// post_date passes through Utility.dateFormat before it is shown.
				row.put("date", Utility.dateFormat(post.getString("post_date")));
				mRows.add(row);
			}
			// Called once after the loop, so the list redraws a single time for all posts.
			mAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
			Utility.showErrorMessage(getActivity(), "Error",
					getString(R.string.common_error_message));
		}
	}
}

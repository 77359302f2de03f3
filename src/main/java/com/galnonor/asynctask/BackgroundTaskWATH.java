/*
 * Picks an HttpConnection call by the request type fixed at construction. For "post" it sends data
 * together with the SongInfo; for "get" and "put" it sends data only. Each call goes to the stored
 * url, and execute arguments are ignored.
 */
package com.galnonor.asynctask;

import android.os.AsyncTask;

import com.galnonor.models.SongInfo;
import com.galnonor.utility.HttpConnection;

public class BackgroundTaskWATH extends AsyncTask<String, Void, String> {
	protected String data;
	private String url;
	private String requestType;
	private SongInfo songsModel;

	public BackgroundTaskWATH(String data, String url, String request_type,
			SongInfo model) {
		this.data = data;
		this.url = url;
		this.requestType = request_type;
		this.songsModel = model;
	}

	@Override
	protected String doInBackground(String... params) {
		String result = null;
		// The match is exact and case-sensitive, so "POST" or any other string leaves the result
		// null.
		if (requestType.equals("post")) {
			result = HttpConnection.postDataWATH(data, url, songsModel);
		} else if (requestType.equals("get")) {
			result = HttpConnection.getDataWATH(data, url);
		} else if (requestType.equals("put")) {
			result = HttpConnection.putDataWATH(data, url);
		}
		return result;
	}

}

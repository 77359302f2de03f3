/*
 * Runs HttpConnection.getData on a worker thread, sending the name-value pairs given at
 * construction to the URL passed as the first execute argument. It returns the response text, or
 * null on IOException; callers subclass it to add UI callbacks.
 */
package com.galnonor.asynctask;

import android.os.AsyncTask;

import com.galnonor.utility.HttpConnection;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class BackgroundTask extends AsyncTask<String, Void, String> {
	private ArrayList<NameValuePair> nvp;
	public BackgroundTask(ArrayList<NameValuePair> nvp) {
		this.nvp = nvp;
	}
	@Override
	protected String doInBackground(String... params) {
		String result = null;
		try {
			result = HttpConnection.getData(nvp, params[0]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
}

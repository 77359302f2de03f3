/*
 * Fetches a nonce off the main thread and passes it to the calling BaseActivity through
 * onGettingNonce; execute needs the method name as its first argument.
 */
package com.galnonor.main;

import android.os.AsyncTask;

import com.galnonor.utility.HttpConnection;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the backend for a nonce of the user controller's method and hands it to
 * the activity
 */
public class GetNonceAsync extends AsyncTask<String, Void, String> {
	private BaseActivity activity;

	public GetNonceAsync(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... params) {
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("controller", "user"));
		// params[0] is required; calling execute with no arguments throws here.
		nvp.add(new BasicNameValuePair("method", params[0]));
		try {
			String response = HttpConnection.getData(nvp,
					"https://app.example/api/get_nonce/");
			JSONObject obj = new JSONObject(response);
			// A missing status or nonce key throws JSONException and ends as null, as does an
			// error body that isn't JSON.
			if (obj.getString("status").equalsIgnoreCase("ok")) {
				return obj.getString("nonce");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String nonce) {
		super.onPostExecute(nonce);
		// Runs on the main thread, so the activity may touch its views; it must handle a null
		// nonce.
		activity.onGettingNonce(nonce);
	}
}

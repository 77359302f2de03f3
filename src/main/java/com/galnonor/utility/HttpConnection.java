/*
 * Sends HTTP requests and returns the response body as a UTF-8 string. Each public method builds a
 * connection with open, sets its headers and passes it with an optional body to send, which
 * writes, reads and disconnects. getData lets IOException reach the caller; the three WATH methods
 * print it and return null instead.
 */
package com.galnonor.utility;

import android.util.Base64;

import com.galnonor.models.SongInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;

public class HttpConnection {

	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * Posts the pairs as a form and returns the answer's body
	 * 
	 * @param nvp
	 * @param url
	 * @return
	 * @throws IOException
	 */
	public static String getData(List<NameValuePair> nvp, String url)
			throws IOException {
		HttpURLConnection connection = open(url, "POST");
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		// Form encoding, e.g. controller=user and method=x become controller=user&method=x.
		return send(connection, URLEncodedUtils.format(nvp, "UTF-8"));
	}

	/**
	 * Posts the JSON data to WATH with the song's WATH login
	 */
	public static String postDataWATH(String data, String url, SongInfo song) {
		try {
			HttpURLConnection connection = open(url, "POST");
			connection.setRequestProperty("Content-Type", "application/json");
			String login = song.getWathUserName() + ":"
					+ song.getWathPassword();
			// NO_WRAP keeps the Base64 text on one line, as a header value cannot hold a line
			// break.
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString(login.getBytes("UTF-8"),
							Base64.NO_WRAP));
			return send(connection, data);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getDataWATH(String data, String url) {
		try {
			if (data != null && data.length() > 0) {
				// data must already be URL-encoded; null or empty leaves the URL as is.
				url = url + "?" + data;
			}
			return send(open(url, "GET"), null);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String putDataWATH(String data, String url) {
		try {
			HttpURLConnection connection = open(url, "PUT");
			connection.setRequestProperty("Content-Type", "application/json");
			return send(connection, data);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Opens the URL, or the same path on the server that the system property
	 * galnonor.server names when it is set
	 */
	private static HttpURLConnection open(String url, String method)
			throws IOException {
		URL target = new URL(url);
		String server = System.getProperty("galnonor.server");
		if (server != null && server.length() > 0) {
			// getFile keeps path and query, so a URL with path /api/x?q=1 and a property value S
			// is opened as S/api/x?q=1.
			target = new URL(server + target.getFile());
		}
		HttpURLConnection connection = (HttpURLConnection) target
				.openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// Only requests that send a body enable output; GET sends none.
		connection.setDoOutput(!method.equals("GET"));
		return connection;
	}

	private static String send(HttpURLConnection connection, String body)
			throws IOException {
		try {
			try {
				connection.connect();
			} catch (SocketTimeoutException e) {
				// Rethrown as ConnectTimeoutException, an IOException subtype, so callers'
				// IOException handlers still catch it.
				throw new ConnectTimeoutException(e.getMessage());
			}
			if (body != null) {
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Codes 400 and above are read from the error stream, so error bodies come back as
			// text instead of throwing; a null error stream gives an empty string.
			InputStream in = connection.getResponseCode() < 400 ? connection
					.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString("UTF-8");
		} finally {
			// Runs whether send returns or throws, so the connection is released either way.
			connection.disconnect();
		}
	}
}

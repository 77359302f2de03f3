/*
 * Reports whether the device currently has a connected active network.
 */
package com.galnonor.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {

	/**
	 * Checks whether the active network is connected
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			// No active network, as in airplane mode, gives null and so false; a missing
			// ConnectivityManager also gives false.
			return info != null && info.isConnected();
		}
		return false;
	}
}

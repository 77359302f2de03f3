package com.galnonor.main.pushnotifications;

import android.content.Context;
import android.content.Intent;

public class CommonUtilities {

	// give your server registration url here
	static final String SERVER_URL = "http://10.0.2.2/gcm_server_php/register.php";

	// Google project id
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "AndroidHive GCM";

	static final String DISPLAY_MESSAGE_ACTION = "com.app.cogentsea.DISPLAY_MESSAGE";

	static final String EXTRA_MESSAGE = "message";

	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	static void displayMessage(Context context, String message) {
		// Receivers must filter on DISPLAY_MESSAGE_ACTION and read the text under EXTRA_MESSAGE,
		// so changing either constant changes what they receive.
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}

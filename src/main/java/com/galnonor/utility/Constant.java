package com.galnonor.utility;

import android.os.Environment;

import com.galnonor.models.UserInfo;

public class Constant {

	/* The logged in user, set at login, sign up and on entering home */
	public static UserInfo userinfoModel;

	/* The video screen plays the first start's how-it-works video */
	public static boolean isCameFromSplash;

	/* A first start has no account yet: log in after the first video */
	public static boolean SHOULD_LOGIN;

	public static boolean isSortOpen;

	/* Description of the uploaded videos, from the lyrics answer */
	public static String YOUTUBE_DESCRIPTION = "";

	public static String LOG_FILE_PATH = Environment
			.getExternalStorageDirectory().toString();
}

package com.galnonor.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

	/* Kept apart from galnonor_pref, which logout clears */
	private static final String INSTALL_PREF = "galnonor_install";

	public static boolean isFirstInstall(Context context) {
		return context.getSharedPreferences(INSTALL_PREF,
				Context.MODE_PRIVATE).getBoolean("first_install", true);
	}

	public static void setFirstInstall(boolean firstInstall, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				INSTALL_PREF, Context.MODE_PRIVATE).edit();
		editor.putBoolean("first_install", firstInstall);
		editor.commit();
	}

	/**
	 * Songs order: asc or desc, as SplashScreen first sets it
	 */
	public static String getOrder(Context context) {
		return getPref(context).getString("order", "asc");
	}

	/**
	 * Songs ordered by: post_title or post_date
	 */
	public static String getOrderBy(Context context) {
		return getPref(context).getString("order_by", "post_title");
	}

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences("galnonor_pref",
				Context.MODE_PRIVATE);
	}
}

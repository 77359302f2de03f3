package com.galnonor.main;

import android.app.Activity;

public class BaseActivity extends Activity {

	/**
	 * Called by GetNonceAsync with the nonce, null when none could be had
	 * 
	 * @param nonce
	 */
	public void onGettingNonce(String nonce) {
	}
}

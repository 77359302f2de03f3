/*
 * Shows a splash layout for two seconds, then routes the user. It first fills default sort
 * preferences, reads the saved user_info, and posts a delayed runnable. With no saved user info it
 * plays the bundled how-it-works video on the first install, setting the Constant flags
 * VideoActivity uses to pick the next screen, or opens LoginActivity otherwise. With saved info it
 * opens HomeActivity.
 */
package com.galnonor.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.galnonor.home.HomeActivity;
import com.galnonor.utility.Constant;
import com.galnonor.utility.PreferenceUtils;

public class SplashScreen extends Activity {
	/**
	 * Splash delay in milliseconds.
	 */
	private	static long SPLASH_TIME = 2000;
	private Handler handler = new Handler();
	String userInfo,confirmation,invitaion;
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// An empty string, the default read in onCreate, means no user info has been saved.
			if(userInfo.equals("")){
				if (PreferenceUtils.isFirstInstall(SplashScreen.this)) {
					PreferenceUtils.setFirstInstall(false, SplashScreen.this);
					Constant.isCameFromSplash=true ;
					Constant.SHOULD_LOGIN =true;
					Intent intent = new Intent(SplashScreen.this,
							VideoActivity.class);
					intent.putExtra("path", "android.resource://" + getPackageName() + "/raw/howitworks");
					startActivity(intent);
					finish();
				}else{
					Intent intent = new Intent(SplashScreen.this,
							LoginActivity.class);
					startActivity(intent);
					finish();		
				}
			  }else{


				Intent intent = new Intent(SplashScreen.this,
						HomeActivity.class);
				startActivity(intent);
				finish();

			}
		}
	};


	SharedPreferences mPref;
	SharedPreferences.Editor editor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash_screen);
		mPref = getSharedPreferences("galnonor_pref", MODE_PRIVATE);
		initData();
		// Must come before postDelayed, since run() calls equals on this field.
		userInfo=mPref.getString("user_info", "");
		handler.postDelayed(runnable, SPLASH_TIME);
	}

	/**
	 * Writes "asc" for order and "post_title" for order_by only when no value is stored, so
	 * choices saved earlier are kept; both edits go out in one commit.
	 */
	private void initData(){
		SharedPreferences.Editor editor = mPref.edit();
		String order = mPref.getString("order", "");
		if(order.equalsIgnoreCase("")){
			editor.putString("order", "asc");
		}

		String orderby = mPref.getString("order_by", "");
		if(orderby.equalsIgnoreCase("")){
			editor.putString("order_by", "post_title");
		}
		editor.commit();
	}
	@Override
	public void finish() {
		// Dropping the pending runnable stops it from launching another screen after this one was
		// closed early, for example by back.
		if(handler != null && runnable != null){
			handler.removeCallbacks(runnable);
		}
		super.finish();
	}
}

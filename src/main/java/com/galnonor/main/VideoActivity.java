/*
 * Plays the video at the "path" extra full screen with media controls, and behaves according to
 * the shared Constant.isCameFromSplash flag. When the flag is false the activity acts as a
 * preview: it reads a song extra, and pausing opens a non-cancelable dialog whose buttons discard
 * (result 11), resume playback, or upload (result 12). When it is true, as after the first-install
 * splash, no dialog is wired, and the end of playback opens LoginActivity or HomeActivity
 * according to Constant.SHOULD_LOGIN.
 */
package com.galnonor.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;

import com.galnonor.home.HomeActivity;
import com.galnonor.models.SongInfo;
import com.galnonor.ui.MyVideoView;
import com.galnonor.utility.Constant;

public class VideoActivity extends Activity implements View.OnClickListener {

	MyVideoView video_view;
	String path = "";
	SongInfo songInfo;
	private Button buttonUpload, buttonPreview, buttonDiscard;
	private AlertDialog dialog;
	String subcategoryId;
	String temp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_layout);

		  // With the splash flag set no song extra is read, so songInfo stays null.
		  if (Constant.isCameFromSplash == false) { songInfo = (SongInfo)
		  getIntent() .getSerializableExtra("song"); }

		path = getIntent().getStringExtra("path");
		subcategoryId = getIntent().getStringExtra("subcategory_id");
		video_view = ((MyVideoView) findViewById(R.id.surface_view));

		// Clearing the force-not-fullscreen flag before setting FLAG_FULLSCREEN makes playback
		// fill the screen.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		startVideo();
	}

	private void startVideo() {
		
		  if (Constant.isCameFromSplash == false) {
			  // The listener's onPause opens the preview dialog, while onPlay does nothing.
			  video_view.setPlayPauseListener(new MyVideoView.PlayPauseListener() {
	  
	  @Override public void onPlay() {
	  
	  }
	  
	  @Override public void onPause() {
	  
	  showDialog(); } }); }
		 

		// The path is a URI string, such as the android.resource address SplashScreen passes.
		video_view.setVideoURI(Uri.parse(path));

		video_view.setMediaController(new MediaController(this));
		video_view.requestFocus();
		video_view.start();
		// In preview mode completion just closes without setting a result; after the splash it
		// moves on to the next screen.
		video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if(!Constant.isCameFromSplash){
					finish();
				}else{
					Intent intent = new Intent(VideoActivity.this,Constant.SHOULD_LOGIN ? LoginActivity.class : HomeActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});

		video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {

			}
		});
	}

	/**
	 * Builds a fresh dialog on each call and relabels the preview button "Continue Preview".
	 * Because it is not cancelable, the user must pick one of the three buttons.
	 */
	protected void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.layout_dialog_name,
				null);

		dialog = builder.create();

		dialog.setView(view, 0, 0, 0,0);
		dialog.setCancelable(false);

		buttonUpload = (Button) view.findViewById(R.id.dialog_btn_upload);

		buttonPreview = (Button) view.findViewById(R.id.dialog_btn_preview);
		buttonPreview.setText("Continue Preview");

		buttonDiscard = (Button) view.findViewById(R.id.btn_discard);
		buttonDiscard.setOnClickListener(this);

		buttonPreview.setOnClickListener(this);
		buttonUpload.setOnClickListener(this);

		dialog.show();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onClick(View v) {
		// This listener is attached only to the dialog's buttons, which are created in showDialog
		// after dialog is assigned. Closing the dialog first means every branch, resume included,
		// leaves no dialog on screen.
		if (dialog.isShowing()) {
			dialog.cancel();
		}
		if (v == buttonDiscard) {
			// The caller tells discard from upload by the result codes 11 and 12.
			setResult(11);
			finish();
		} else if (v == buttonPreview) {
			video_view.start();
		} else if (v == buttonUpload) {
			setResult(12);
			finish();
		}
	}


}

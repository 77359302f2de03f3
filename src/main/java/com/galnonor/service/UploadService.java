/*
 * Started by an intent carrying the file name, the song and a composition id, this service uploads
 * one recorded video per start. In the background it reads the file from external storage and
 * Base64-encodes it into a JSON body with the song title and Constant.YOUTUBE_DESCRIPTION. It then
 * hands over to BackgroundTaskWATH, which was built with the song. Back on the main thread, the
 * reply's status decides whether a success or a failure notification is posted. The tap on that
 * notification opens HomeActivity, and the service then stops for that start id.
 */
package com.galnonor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Base64;

import com.galnonor.asynctask.BackgroundTaskWATH;
import com.galnonor.home.HomeActivity;
import com.galnonor.main.R;
import com.galnonor.models.SongInfo;
import com.galnonor.utility.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a recorded video to WATH with the song's WATH login, then tells the
 * user by a notification that opens the recordings
 */
public class UploadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound, only started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String fileName = intent.getStringExtra("file_name");
		final SongInfo song = (SongInfo) intent.getSerializableExtra("song");
		final String compositionId = intent.getStringExtra("composition_id");
		// The request data is null here; it is built later in doInBackground, off the main thread.
		new BackgroundTaskWATH(null, "https://wath.example/wath/upload/",
				"post", song) {
			@Override
			protected String doInBackground(String... params) {
				// the video is read and encoded here, off the main thread
				try {
					JSONObject body = new JSONObject();
					body.put("composition_id", compositionId);
					body.put("title", song.getTitle());
					body.put("description", Constant.YOUTUBE_DESCRIPTION);
					body.put("file_name", fileName);
					body.put("video", Base64.encodeToString(readFile(new File(
							Environment.getExternalStorageDirectory(), fileName)),
							Base64.NO_WRAP));
					// Assigns the inherited data field and then delegates to super.doInBackground.
					// On an IOException or JSONException it returns null without delegating, and
					// onPostExecute reports that as a failed upload.
					data = body.toString();
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					return null;
				}
				return super.doInBackground(params);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				boolean uploaded = false;
				try {
					// Counts as uploaded only when a reply came back and its status is ok in any
					// case; unparsable JSON leaves uploaded false.
					uploaded = result != null
							&& new JSONObject(result).optString("status")
									.equalsIgnoreCase("ok");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				notifyUser(song, uploaded);
				// stopSelf(startId) stops the service only if no later start has arrived, so one
				// finished upload does not end another still running.
				stopSelf(startId);
			}
		}.execute();
		// START_NOT_STICKY: if the process is killed, the system does not restart the service to
		// redo the upload.
		return START_NOT_STICKY;
	}

	/**
	 * Reads the whole file into memory in 8 KB chunks; the stream is closed in finally even when a
	 * read throws.
	 */
	private byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}

	private void notifyUser(SongInfo song, boolean uploaded) {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra("id", "notification");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent
		// whose extras are refreshed.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.mic)
				.setContentTitle(song.getTitle())
				.setContentText(uploaded ? "Your video has been uploaded"
								: "Your video upload failed")
				.setContentIntent(pendingIntent).setAutoCancel(true).build();
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The song id is the notification id, so a later result for the same song replaces the
		// earlier notification.
		manager.notify(song.getId(), notification);
	}
}

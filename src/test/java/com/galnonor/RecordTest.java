/*
 * Tests for the recording flow and the code around it. VideoCaptureActivity loads lyrics into a
 * WebView, records with MediaRecorder while scrolling them, and on stop offers Upload, Preview and
 * Discard. VideoActivity plays the preview and returns result 11 or 12. UploadService sends the
 * file to the backend and posts a notification. The recordings tab and
 * CameraUtils.getOptimalPreviewSize are also covered. The shadow recorder writes no file, so tests
 * create the video file themselves before stopping, and LyricsHeight sets how tall the lyrics are,
 * which decides when scrolling reaches the end.
 */
package com.galnonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnonor.home.HomeActivity;
import com.galnonor.main.R;
import com.galnonor.main.VideoActivity;
import com.galnonor.models.SongInfo;
import com.galnonor.recordings.RecordingsFragment;
import com.galnonor.service.UploadService;
import com.galnonor.songs.VideoCaptureActivity;
import com.galnonor.stubs.BackendServer;
import com.galnonor.stubs.BackendServer.Recording;
import com.galnonor.ui.MyVideoView;
import com.galnonor.utility.CameraUtils;
import com.galnonor.utility.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Applies the LyricsHeight shadow to every WebView in these tests.
 */
@Config(shadows = RecordTest.LyricsHeight.class)
public class RecordTest extends AppTestBase {
	private static final String TITLE = "Paper Boats on the River";
	/**
	 * Size of the zero-filled video file; the upload test checks that the backend stored exactly
	 * this many bytes.
	 */
	private static final int VIDEO_BYTES = 3000;

	/** Lyrics with a height, as a real WebView lays them out (Robolectric's has none). */
	@Implements(WebView.class)
	public static class LyricsHeight extends ShadowWebView {
		/**
		 * Static so a test can set it before the activity lays out the lyrics; frontCamera resets
		 * it before each test.
		 */
		static int height;

		@Implementation
		protected int getContentHeight() {
			return height;
		}

		@Implementation
		protected float getScale() {
			// Fixed at 1, so any height worked out as content height times scale equals the
			// content height.
			return 1f;
		}
	}

	@Before
	public void frontCamera() {
		// Reset because the auto-stop test changes it.
		LyricsHeight.height = 10000;
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Registers one camera, id 0, facing front, so the capture screen finds a front-facing
		// camera.
		ShadowCamera.addCameraInfo(0, info);
	}

	/**
	 * Only the id and title are set; all other fields keep their defaults.
	 */
	private static SongInfo song(int id, String title) {
		SongInfo song = new SongInfo();
		song.setId(id);
		song.setTitle(title);
		return song;
	}

	private VideoCaptureActivity open(int id, String title) throws Exception {
		// Logs in first, as the real app would; the HomeActivity it opens is not used.
		logIn();
		return start(VideoCaptureActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				VideoCaptureActivity.class).putExtra("song", song(id, title)));
	}

	private static File video() {
		// The path the recorder is given, as asserted in the first test: the title plus ".mp4" in
		// external storage.
		return new File(Environment.getExternalStorageDirectory(), TITLE + ".mp4");
	}

	private static void writeVideo() throws Exception {
		FileOutputStream out = new FileOutputStream(video());
		out.write(new byte[VIDEO_BYTES]);
		out.close();
	}

	private static File logFile() {
		return new File(Constant.LOG_FILE_PATH, "Lyricam_log.txt");
	}

	private static String logged() throws Exception {
		return new String(Files.readAllBytes(logFile().toPath()));
	}

	private static MediaRecorder recorder(VideoCaptureActivity activity) {
		// Reads the private field by name, so renaming it in the activity breaks these tests.
		return ReflectionHelpers.getField(activity, "mediaRecorder");
	}

	/** Records (the video file appears) and stops: the dialog is showing. */
	private VideoCaptureActivity recorded() throws Exception {
		VideoCaptureActivity activity = open(4, TITLE);
		click(activity, R.id.mybutton);
		// Written between the two clicks so the file exists when the stop handling and the dialog
		// act on it.
		writeVideo();
		click(activity, R.id.mybutton);
		return activity;
	}

	private static void clickInDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	private String userId() {
		return server.userIdOf(BackendServer.SEED_EMAIL);
	}

	/**
	 * Builds the same intent the capture screen sends. wathPassword is a parameter so that one
	 * test can pass a wrong value.
	 */
	private Intent uploadIntent(String wathPassword) throws Exception {
		writeVideo();
		SongInfo song = song(4, TITLE);
		// wathLoginOf returns the user name at index 0 and the matching password at index 1, which
		// the recordings test passes.
		song.setWathUserName(server.wathLoginOf(userId())[0]);
		song.setWathPassword(wathPassword);
		return new Intent(RuntimeEnvironment.getApplication(), UploadService.class)
				.putExtra("file_name", TITLE + ".mp4").putExtra("song", song)
				.putExtra("composition_id", "cmp-4");
	}

	private static Notification upload(Intent intent) {
		// Creates the service, delivers one start command with flags 0 and start id 1, then idles
		// so the upload result is posted.
		Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
		idle();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// Exactly one notification is expected, carrying the outcome of the upload.
		assertEquals(1, all.size());
		return all.get(0);
	}

	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void recordScrollsTheLyricsAndStopOffersUploadPreviewDiscard() throws Exception {
		VideoCaptureActivity activity = open(4, TITLE);
		WebView lyrics = (WebView) activity.findViewById(R.id.WebView_lyrics);
		// The lyrics arrive through loadDataWithBaseURL as HTML markup.
		assertTrue(shadowOf(lyrics).getLastLoadDataWithBaseURL().data
				.contains("<i>sail on, sail on,</i> little paper fleet"));

		click(activity, R.id.mybutton);
		MediaRecorder recorder = recorder(activity);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		assertEquals(video().getPath(), shadowOf(recorder).getOutputPath());
		// Advancing the clock 900 ms runs the delayed scroll steps, which is why scrollY is then
		// above 0.
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		assertTrue(lyrics.getScrollY() > 0);

		writeVideo();
		click(activity, R.id.mybutton);
		// Stopping releases the recorder, not just stops it.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		int[] ids = { R.id.dialog_btn_upload, R.id.dialog_btn_preview, R.id.btn_discard };
		String[] labels = { "Upload", "Preview", "Discard" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(labels[i], ((TextView) dialog.findViewById(ids[i])).getText().toString());
		}

		// Discard closes the dialog and deletes the video file.
		clickInDialog(R.id.btn_discard);
		assertFalse(dialog.isShowing());
		assertFalse(video().exists());
	}

	@Test
	public void recordingStopsByItselfAtTheEndOfTheLyricsOrAfter210Seconds() throws Exception {
		// A height of 8 ends the lyrics within the first second, so recording stops and the dialog
		// opens without a click.
		LyricsHeight.height = 8;
		VideoCaptureActivity activity = open(4, TITLE);
		click(activity, R.id.mybutton);
		MediaRecorder recorder = recorder(activity);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// With lyrics too tall to end, only the time cap applies: still recording at 209 s and
		// released by 211 s.
		LyricsHeight.height = 1000000;
		// A new activity from the same intent gets its own recorder, which is why it is read again
		// below.
		activity = start(VideoCaptureActivity.class, activity.getIntent());
		click(activity, R.id.mybutton);
		recorder = recorder(activity);
		ShadowLooper.idleMainLooper(209, TimeUnit.SECONDS);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void emailLogOffersTheLogFileOnlyOnceSomethingWasLogged() throws Exception {
		VideoCaptureActivity activity = open(4, TITLE);
		click(activity, R.id.vca_button_emaillog);
		// No log file exists yet, so a toast is shown and no chooser starts.
		assertEquals("please record  to generate a file", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		click(activity, R.id.mybutton);
		// A short recording writes the log, including the "Webview scrolling" line. Email log then
		// opens a chooser that wraps an ACTION_SEND carrying the log file's Uri as EXTRA_STREAM.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		click(activity, R.id.mybutton);
		click(activity, R.id.vca_button_emaillog);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(logFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(logged().contains("Webview scrolling"));
	}

	@Test
	public void lockedSongShowsTheBackendsRefusal() throws Exception {
		VideoCaptureActivity activity = open(9, "Slow Honey");
		// Song 9 is refused by the backend, whose message is shown with the title quoted; no
		// lyrics are loaded.
		assertEquals("'Slow Honey' is not part of your membership: buy it to sing it.", lastAlert());
		WebView lyrics = (WebView) activity.findViewById(R.id.WebView_lyrics);
		assertNull(shadowOf(lyrics).getLastLoadDataWithBaseURL());
	}

	@Test
	public void lyricsThatCannotBeHadShowTheCommonError() throws Exception {
		logIn();
		// Stopped after login, so only the lyrics request fails.
		server.stop();
		start(VideoCaptureActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				VideoCaptureActivity.class).putExtra("song", song(4, TITLE)));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.common_error_message), lastAlert());
	}

	@Test
	public void theCameraIsTakenAgainWhenTheScreenComesBack() throws Exception {
		logIn();
		ActivityController<VideoCaptureActivity> controller = Robolectric.buildActivity(
				VideoCaptureActivity.class, new Intent(RuntimeEnvironment.getApplication(),
						VideoCaptureActivity.class).putExtra("song", song(4, TITLE))).setup();
		// After pause and resume, the camera held in the field must be open again and previewing.
		controller.pause().resume();
		Camera camera = ReflectionHelpers.getField(controller.get(), "myCamera");
		assertFalse(shadowOf(camera).isReleased());
		assertTrue(shadowOf(camera).isPreviewing());
	}

	/**
	 * Plays the recording, pauses it, answers the preview dialog with button, and returns the
	 * finished activity so its result code can be read.
	 */
	private VideoActivity preview(Intent request, int button) {
		VideoActivity video = start(VideoActivity.class, request);
		MyVideoView view = (MyVideoView) video.findViewById(R.id.surface_view);
		assertEquals(video().getPath(), shadowOf(view).getVideoURIString());
		view.pause();
		clickInDialog(button);
		assertTrue(video.isFinishing());
		return video;
	}

	@Test
	public void previewPlaysTheRecordingAndItsDiscardOrUploadComeBack() throws Exception {
		VideoCaptureActivity activity = recorded();
		Dialog dialog = ShadowDialog.getLatestDialog();
		clickInDialog(R.id.dialog_btn_preview);
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), request.getComponent().getClassName());

		assertEquals(11, shadowOf(preview(request, R.id.btn_discard)).getResultCode());
		// Result 11 from the preview closes the stop dialog and starts no upload.
		shadowOf(activity).receiveResult(request, 11, null);
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedService());

		assertEquals(12, shadowOf(preview(request, R.id.dialog_btn_upload)).getResultCode());
		// Result 12 starts UploadService for the same file name.
		shadowOf(activity).receiveResult(request, 12, null);
		Intent upload = shadowOf(activity).getNextStartedService();
		assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
		assertEquals(TITLE + ".mp4", upload.getStringExtra("file_name"));
	}

	@Test
	public void uploadKeepsTheVideoForTheUserAndItsNotificationOpensRecordings() throws Exception {
		VideoCaptureActivity activity = recorded();
		clickInDialog(R.id.dialog_btn_upload);
		assertEquals("Upload started", ShadowToast.getTextOfLatestToast());
		Notification notification = upload(shadowOf(activity).getNextStartedService());

		assertEquals("Your video has been uploaded", text(notification));
		Recording recording = server.recordingsOf(userId()).get(0);
		assertEquals(TITLE, recording.title);
		assertEquals("cmp-4", recording.compositionId);
		assertEquals(VIDEO_BYTES, recording.videoBytes);

		// The notification's saved intent opens HomeActivity with the fragment tagged
		// "recordings".
		HomeActivity home = start(HomeActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
		assertTrue(home.getFragmentManager().findFragmentByTag("recordings") instanceof RecordingsFragment);
	}

	@Test
	public void uploadWithoutANetworkAsksToConnectAndStartsNothing() throws Exception {
		VideoCaptureActivity activity = recorded();
		// The network goes away only after recording, so the offline check at upload time is what
		// gets tested.
		goOffline();
		clickInDialog(R.id.dialog_btn_upload);
		assertEquals("Please connect to internet", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void uploadWithAWrongWathLoginFailsAndNothingIsKept() throws Exception {
		// A wrong wath password gives the failure notification, and the backend keeps no
		// recording.
		Notification notification = upload(uploadIntent("wrong"));
		assertEquals("Your video upload failed", text(notification));
		assertEquals(Collections.emptyList(), server.recordingsOf(userId()));
	}

	@Test
	public void recordingsTabListsTheUploadWithTitleAndDate() throws Exception {
		HomeActivity home = logIn();
		upload(uploadIntent(server.wathLoginOf(userId())[1]));
		// A fixed post date makes the displayed date predictable: abbreviated month, two-digit
		// day, a comma with no space, the year, then 12-hour time with AM/PM.
		server.recordingsOf(userId()).get(0).postDate = "2015-06-01 14:30:00";

		click(home, R.id.btn_recordings);
		ListView list = (ListView) home.findViewById(R.id.listView_recordings);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(TITLE, ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Jun 01,2015 02:30 PM", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
	}

	private static String optimal(int w, int h, Camera.Size... sizes) {
		Camera.Size size = CameraUtils.getOptimalPreviewSize(Arrays.asList(sizes), w, h);
		// Formats the chosen size as "WxH", or returns null when the method returns none.
		return size == null ? null : size.width + "x" + size.height;
	}

	@Test
	public void optimalPreviewSizePrefersTheRatioThenTheClosestHeight() {
		// A Camera instance is needed only to construct Camera.Size objects.
		Camera camera = Camera.open();
		Camera.Size vga = camera.new Size(640, 480);
		Camera.Size hd = camera.new Size(1280, 720);
		Camera.Size fullHd = camera.new Size(1920, 1080);
		// An empty list of sizes gives null.
		assertNull(optimal(1280, 720));
		// The 1280x720 target has ratio 1.78. 640x480 has 1.33 and is passed over; 1920x1080 has
		// 1.78 and is chosen despite its larger height.
		assertEquals("1920x1080", optimal(1280, 720, vga, fullHd));
		// The 1280x800 target has ratio 1.6, and both sizes have 1.78. Heights decide: 720 is 80
		// away from 800, while 1080 is 280 away, so 1280x720 wins.
		assertEquals("1280x720", optimal(1280, 800, fullHd, hd));
		// With width and height swapped, the expected pick is the size whose height 1080 is nearer
		// to 1280 than 720 is.
		assertEquals("1920x1080", optimal(720, 1280, hd, fullHd));
	}
}

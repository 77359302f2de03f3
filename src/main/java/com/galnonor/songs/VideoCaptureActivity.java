/*
 * Records a video of the user singing along to a song's lyrics. The activity fetches the lyrics
 * for the song passed in its intent and shows them in a web view that scrolls by itself at an
 * adjustable pace. It records camera video to external storage while the lyrics scroll. A tap on
 * the record button releases the preview camera, sets up and starts the recorder, and starts a
 * 210-second countdown; the countdown ending, the lyrics reaching their end or a second tap stops
 * it and opens an upload, preview or discard dialog. The camera, recorder, scroll offset and the
 * recording and isStopped flags are shared by these paths and by the lifecycle callbacks, and most
 * steps are appended to a log file that can be emailed.
 */
package com.galnonor.songs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.galnonor.main.GalnonorApplication;
import com.galnonor.main.GalnonorApplication.TrackerName;
import com.galnonor.main.R;
import com.galnonor.main.VideoActivity;
import com.galnonor.models.SongInfo;
import com.galnonor.service.UploadService;
import com.galnonor.utility.CameraUtils;
import com.galnonor.utility.ConnectionDetector;
import com.galnonor.utility.Constant;
import com.galnonor.utility.HttpConnection;
import com.galnonor.utility.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoCaptureActivity extends Activity
{
    /**
     * Holds the preview camera first, then a fresh instance opened for recording; it is null
     * between releaseCamera and the next acquisition.
     */
    private Camera myCamera;
    private MyCameraSurfaceView myCameraSurfaceView;
    /**
     * Non-null only from prepareMediaRecorder until releaseMediaRecorder, which is what the null
     * checks elsewhere rely on.
     */
    private MediaRecorder mediaRecorder;

    private Button myButton;
    WebView webView;
    /**
     * Current vertical scroll offset of the lyrics in pixels; it grows by 4 per step and goes back
     * to 4 in stopScrolling.
     */
    int y = 4;

    /**
     * Delay in milliseconds between scroll steps, so a smaller value scrolls faster; the speed
     * seek bar sets it to MAX_SPEED minus the bar's progress.
     */
    int sleep_time = 400;
    protected static final int REQUEST_CODE_PREVIEW = 100;
    private static final int MAX_SPEED = 400;

    /**
     * True while no scroll step should reschedule itself; it starts true so the lyrics stay still
     * until play or record is pressed.
     */
    private boolean isScrollingPaused = true;
    /**
     * recording is true only while the recorder is running; isStopped stops surfaceCreated from
     * restarting the preview after a recording ends.
     */
    boolean recording, isStopped;
    TextView txt_title;
    protected Context context;
    private RelativeLayout videoRecordingLayout;
    private RelativeLayout.LayoutParams landscapeLayoutParams;
    private RelativeLayout.LayoutParams portraitLayoutParams;
    private String compositionId;
    /**
     * Screen size in pixels, used as the target when the recording size is picked from the
     * camera's supported video sizes.
     */
    private int desiredwidth;
    private int desiredheight;
    private FileWriter logFileWriter;
    private Button emailLogButton;
    private SeekBar seekBar_speed;
    private Button button_playPauseScrolling, button_stopScrolling;

    static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
    static final int REQUEST_AUTHORIZATION = 1;
    static final int REQUEST_ACCOUNT_PICKER = 2;
    private File logFile;

    private AlertDialog mDialog;

    /**
     * Order matters: initView finds the widgets that initData and initListeners use, and initData
     * opens the log writer that later steps append to.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_video_layout);
        // Keeps the screen on so it does not go dark partway through a recording or while the
        // lyrics scroll.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;

        initView();
        initData();
        initListeners();
        recording = false;
        initDeviceSize();
        // Runs after initDeviceSize so the screen size is set before any recording is prepared.
        startPreview();

        myButton = (Button) findViewById(R.id.mybutton);
        myButton.setOnClickListener(myButtonOnClickListener);
    }

    private void initDeviceSize()
    {
        desiredwidth = getResources().getDisplayMetrics().widthPixels;
        desiredheight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (myCamera == null && myCameraSurfaceView != null)
        {
            // onPause released the camera: take it again for the preview
            myCamera = CameraUtils.getCameraInstance();
            myCameraSurfaceView.mCamera = myCamera;
            isStopped = false;
            // surfaceCreated is called directly because the surface may still exist, so the system
            // need not call it again; isStopped is cleared first so the call really starts the
            // preview.
            myCameraSurfaceView.surfaceCreated(myCameraSurfaceView.getHolder());
        }
        Tracker tracker = ((GalnonorApplication) getApplication()).getTracker(TrackerName.APP_TRACKER);
        tracker.setScreenName("Video Recording");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    private void initListeners()
    {
        // Moving the bar changes the delay used by the next scroll step; a step already posted
        // keeps its old delay.
        seekBar_speed.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int newSpeed, boolean fromUser)
            {
                changeSpeed(newSpeed);
            }
        });

        // The play/pause button only toggles scrolling and has no effect on the recorder.
        button_playPauseScrolling.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                pauseScrolling();
            }
        });

        button_stopScrolling.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                stopScrolling();
            }
        });

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                Log.v("Lyricam", "onPageFinished");
                // Sets the background again once the page has loaded so the view stays black
                // behind the lyrics.
                webView.setBackgroundColor(Color.BLACK);
            }
        });

        emailLogButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                emailLogFile(v);
            }

        });
    }

    /**
     * Flushes buffered log text first so the file length checked below and the attached file
     * include everything written so far.
     */
    protected void emailLogFile(View v)
    {
        if (logFileWriter != null)
        {
            try
            {
                logFileWriter.flush();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // A missing writer, a missing file and an empty file all give the same prompt to record
        // first, since a recording is what fills the log.
        if (logFile != null)
        {
            if (logFile.exists())
            {
                if (logFile.length() > 0)
                {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Lyricam log file");

                    // With an attachment...
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
                    startActivity(Intent.createChooser(emailIntent, "Email log file"));
                } else
                {
                    Toast.makeText(VideoCaptureActivity.this, "please record  to generate a file", Toast.LENGTH_SHORT).show();
                }
            } else
            {
                Toast.makeText(VideoCaptureActivity.this, "please record  to generate a file", Toast.LENGTH_SHORT).show();
            }
        } else
        {
            Toast.makeText(VideoCaptureActivity.this, "please record  to generate a file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pauses scrolling, jumps back to the top and resets the offset to 4, so the next play or
     * record starts from the beginning of the lyrics.
     */
    protected void stopScrolling()
    {
        button_playPauseScrolling.setBackgroundResource(R.drawable.play);
        isScrollingPaused = true;
        webView.scrollTo(0, 0);
        y = 4;
        try
        {
            logFileWriter.append("\n" + Utility.getDateTime() + "     :  Webview Scrolling Stopped");
            logFileWriter.flush();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Toggles scrolling; when resuming it calls scrollWebView, which posts a new chain of scroll
     * steps from the current offset.
     */
    protected void pauseScrolling()
    {
        if (isScrollingPaused)
        {
            isScrollingPaused = false;
            button_playPauseScrolling.setBackgroundResource(R.drawable.pause);
            scrollWebView();
        } else
        {
            isScrollingPaused = true;
            button_playPauseScrolling.setBackgroundResource(R.drawable.play);
        }
    }

    /**
     * Example: progress 100 gives 400 - 100 = 300 ms between steps, and progress 0 gives the
     * slowest pace of 400 ms.
     */
    protected void changeSpeed(int newSpeed)
    {
        sleep_time = MAX_SPEED - newSpeed;
    }

    /**
     * Opens the camera and puts a preview surface into the videoview frame; if no camera is
     * available, an error is shown and no preview view is created.
     */
    private void startPreview()
    {
        myCamera = CameraUtils.getCameraInstance();
        if (myCamera == null)
        {
            Utility.showErrorMessage(this, "Error", "Unable to connect to Camera");
        } else
        {
            myCameraSurfaceView = new MyCameraSurfaceView(this, myCamera);
            FrameLayout myCameraPreview = (FrameLayout) findViewById(R.id.videoview);
            myCameraPreview.addView(myCameraSurfaceView);
        }
    }

    /**
     * Builds two sets of layout params for the small preview box pinned to the bottom-right
     * corner, 110 x 160 dp for portrait and 160 x 120 dp for landscape, and starts in portrait.
     */
    private void initView() throws ClassCastException
    {
        emailLogButton = (Button) findViewById(R.id.vca_button_emaillog);
        landscapeLayoutParams = new RelativeLayout.LayoutParams(dpToPx(160), dpToPx(120));
        landscapeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        landscapeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        portraitLayoutParams = new RelativeLayout.LayoutParams(dpToPx(110), dpToPx(160));
        portraitLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        portraitLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        videoRecordingLayout = (RelativeLayout) findViewById(R.id.vca_layout_video_view);
        videoRecordingLayout.setLayoutParams(portraitLayoutParams);
        webView = (WebView) findViewById(R.id.WebView_lyrics);

        webView.setScrollbarFadingEnabled(true);
        // Consume drag gestures so the user cannot scroll the lyrics manually
        webView.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                boolean consumed = false;
                switch (event.getAction())
                {
                // Only move events are consumed; taps and other events return false and still
                // reach the web view.
                case MotionEvent.ACTION_MOVE:
                    consumed = true;
                    break;
                }
                return consumed;
            }
        });

        txt_title = (TextView) findViewById(R.id.textView_songname);
        button_playPauseScrolling = (Button) findViewById(R.id.button_play_pause);
        button_stopScrolling = (Button) findViewById(R.id.button_stop);
        seekBar_speed = (SeekBar) findViewById(R.id.vca_seekbar_speed);

    }

    SongInfo song;

    /**
     * Opens the log file, reads the song from the intent and starts the lyrics request; the "song"
     * extra must be present because its title is read at once.
     */
    private void initData()
    {
        File dir = new File(Constant.LOG_FILE_PATH + "/");
        logFile = new File(dir, "Lyricam_log.txt");

        try
        {
            logFile.createNewFile();
        } catch (IOException e1)
        {
            e1.printStackTrace();
        }

        try
        {
            // A FileWriter built without the append flag empties the file, so each launch of the
            // activity starts a new log.
            logFileWriter = new FileWriter(logFile);
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        song = (SongInfo) getIntent().getSerializableExtra("song");
        txt_title.setText(song.getTitle());
        // The lyrics are requested only when a logged-in user id is known; otherwise the user is
        // told to restart and the web view stays empty.
        if (Constant.userinfoModel != null && Constant.userinfoModel.getUserId() != null)
        {
            String userId = Constant.userinfoModel.getUserId();
            new GetLyricsAsyncTask().execute(song.getId() + "", userId);
        } else
        {
            Toast.makeText(this, "something went wrong. please restart the app", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the song id and user id to the lyrics service off the main thread, then fills the web
     * view and copies the returned upload settings onto the song on the main thread.
     */
    public class GetLyricsAsyncTask extends AsyncTask<String, Void, String>
    {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            dialog = new ProgressDialog(VideoCaptureActivity.this);
            dialog.setMessage("Loading...");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            String response = null;
            ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
            // params[0] is the song id and params[1] is the user id, in the order that initData
            // passes them to execute.
            nvp.add(new BasicNameValuePair("post_id", params[0]));
            nvp.add(new BasicNameValuePair("user_id", params[1]));
            nvp.add(new BasicNameValuePair("source", "android"));
            try
            {
                // On an IOException the response stays null, which onPostExecute treats as a
                // general error.
                response = HttpConnection.getData(nvp, "https://lyrics-service.example/api/user/get_song_lyrics");
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            return response;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        protected void onPostExecute(String result)
        {
            // The progress dialog is dismissed before parsing, so it goes away whether parsing
            // succeeds or fails.
            if (dialog.isShowing())
            {
                dialog.dismiss();
            }
            try
            {
                if (result != null)
                {
                    JSONObject obj = new JSONObject(result);
                    String status = obj.getString("status");
                    // Only "ok" and "error" are handled; any other status closes the progress
                    // dialog and changes nothing else.
                    if (status.equalsIgnoreCase("ok"))
                    {
                        String youtubeDescription = obj.optString("youtube_description");
                        // The shared description is replaced only when the value is not blank and
                        // not the text "null", so a missing or empty field keeps whatever was set
                        // before.
                        if (youtubeDescription != null && !youtubeDescription.trim().equals("") && !youtubeDescription.equals("null"))
                        {
                            Constant.YOUTUBE_DESCRIPTION = youtubeDescription;
                        }

                        String data = obj.getString("content");
                        // Wraps the lyrics in a body with a black background and an onload script
                        // that centers the text, which is why JavaScript is enabled before
                        // loading.
                        data = "<script type=\"text/javascript\">" + "function alignBody()" + "{" + "document.getElementsByTagName('body')[0].style.textAlign = 'center';" + "}" + "</script>" + "<body onload=\"alignBody();\"" + " style=\"background-color:#000000;\">" + data + "</body>";
                        // getString throws if recording_status is absent, and the catch below
                        // turns that into the general error message.
                        String recordingStatus = obj.getString("recording_status");

                        if (recordingStatus != null)
                        {
                            // A status of "0" hides the camera preview box, and any other value
                            // shows it.
                            if (recordingStatus.equals("0"))
                            {
                                videoRecordingLayout.setVisibility(View.GONE);
                            } else
                            {
                                videoRecordingLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        // The network block is optional; its composition id is kept for the upload
                        // service and its account values are stored on the song.
                        JSONObject networkObj = obj.optJSONObject("network");
                        if (networkObj != null)
                        {
                            compositionId = networkObj.optString("composition_id");
                            String wathUsername = networkObj.optString("wath_user");
                            String wathPassword = networkObj.optString("wath_pass");
                            song.setWathPassword(wathPassword);
                            song.setWathUserName(wathUsername);
                        }
                        String youTubeUserName = obj.optString("youtube_user");
                        String youTubePassword = obj.optString("youtube_pass");
                        song.setYoutube_Password(youTubePassword);
                        song.setYoutube_UserName(youTubeUserName);
                        webView.getSettings().setJavaScriptEnabled(true);
                        // An empty base URL is passed because the page is built from a string and
                        // not loaded from a URL.
                        webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
                        webView.setBackgroundColor(Color.BLACK);
                    } else if (status.equalsIgnoreCase("error"))
                    {
                        String error = obj.getString("error");
                        Utility.showErrorMessage(VideoCaptureActivity.this, "Uknown error", error);
                    }
                } else
                {
                    someErrorOccured();
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
                // Malformed JSON, or a required field missing from it, ends up here and shows the
                // same message as a failed request.
                someErrorOccured();
            }
        }
    }

    /**
     * Closes the log writer; catching Exception also covers a writer that was never opened.
     */
    @Override
    protected void onDestroy()
    {
        try
        {
            logFileWriter.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Opens a fresh camera and configures a recorder for it, returning true only when prepare
     * succeeds; on failure the recorder has already been released.
     */
    private boolean prepareMediaRecorder()
    {
        myCamera = CameraUtils.getCameraInstance();
        if (myCamera == null)
        {
            return false;
        }

        try
        {
            logFileWriter.append("\n\n\n" + Utility.getDateTime() + "     :  getting camera Instance");
            logFileWriter.flush();
        } catch (IOException e1)
        {
            e1.printStackTrace();
        }

        // The camera orientation is set before unlock, while this process still holds the camera
        // lock.
        CameraUtils.setCameraDisplayOrientation(this, CameraUtils.getCameraId(), myCamera, logFileWriter);

        Camera.Parameters parameters = myCamera.getParameters();
        List<Camera.Size> videosizes = parameters.getSupportedVideoSizes();

        try
        {
            logFileWriter.append("\n" + Utility.getDateTime() + "     :  Supported Video Sizes");
            logFileWriter.flush();
            if (videosizes != null)
            {
                for (int i = 0; i < videosizes.size(); i++)
                {
                    logFileWriter
                    .append("\n" + Utility.getDateTime() + "     :   Video Sizes - " + videosizes.get(i).width + " x " + videosizes.get(i).height);
                    logFileWriter.flush();
                }
            }
        } catch (IOException e1)
        {
            e1.printStackTrace();
        }
        // Picks the supported size closest to the screen size found in initDeviceSize; the result
        // is used only when both it and the size list are non-null.
        Camera.Size optimalVideoSize = CameraUtils.getOptimalPreviewSize(videosizes, desiredwidth, desiredheight);

        mediaRecorder = new MediaRecorder();
        // The camera must be unlocked before it is handed to the recorder; releaseMediaRecorder
        // locks it again afterwards.
        myCamera.unlock();
        mediaRecorder.setCamera(myCamera);
        // Audio and video sources must be set before setProfile, which then sets the format,
        // encoders and a default size.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        // Profiles are tried in the order 480p, CIF, high and 720p, so 480p wins whenever the
        // device has it; if none is present, no profile is set.
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
        {
            mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF))
        {
            mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_CIF));
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH))
        {
            mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P))
        {
            mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_720P));
        }
        // The file is the song title plus ".mp4" in the external storage root; preview, discard
        // and upload build the same name, so they all refer to this file.
        String outputFile = Environment.getExternalStorageDirectory().toString() + "/" + song.getTitle() + ".mp4";
        mediaRecorder.setOutputFile(outputFile);

        try
        {
            logFileWriter.append("\n" + Utility.getDateTime() + "     :  Output File set to ----> " + outputFile);
            logFileWriter.flush();
        } catch (IOException e1)
        {
            e1.printStackTrace();
        }

        if (videosizes != null && optimalVideoSize != null)
        {
            // Called after setProfile so that this size replaces the one the profile set.
            mediaRecorder.setVideoSize(optimalVideoSize.width, optimalVideoSize.height);
            try
            {
                logFileWriter.append("\n" + Utility.getDateTime() + "     :  Optimal Video Size" + optimalVideoSize.width + " x " + optimalVideoSize.height);
                logFileWriter.flush();
            } catch (IOException e1)
            {
                e1.printStackTrace();
            }
        }

        // 210 000 ms is 3.5 minutes, the same length as the countdown Timer started with the
        // recording.
        mediaRecorder.setMaxDuration(210000); // Set max duration manually

        // The recorder draws its preview on the same surface the activity's preview used.
        mediaRecorder.setPreviewDisplay(myCameraSurfaceView.getHolder().getSurface());

        CameraUtils.setMediaRecorderOrientation(this, mediaRecorder, logFileWriter);

        boolean prepared;
        try
        {
            mediaRecorder.prepare();
            prepared = true;
        } catch (IllegalStateException e)
        {
            try
            {
                logFileWriter.append("\n" + Utility.getDateTime() + "     :  Error Prepairing Media Recorder, IllegalStateException: " + e.getMessage());
                logFileWriter.flush();
            } catch (IOException e1)
            {
                e1.printStackTrace();
            }
            releaseMediaRecorder();
            prepared = false;
        } catch (IOException e)
        {
            try
            {
                logFileWriter.append("\n" + Utility.getDateTime() + "     :  Error Prepairing Media Recorder, IOException: " + e.getMessage());
                logFileWriter.flush();
            } catch (IOException e1)
            {
                e1.printStackTrace();
            }
            releaseMediaRecorder();
            prepared = false;
        }
        return prepared;
    }

    /**
     * Stops and releases the recorder, then resets the button and enables log emailing; a
     * RuntimeException from stop is logged but does not stop the release.
     */
    protected void stopRecording()
    {
        recording = false;
        try
        {
            mediaRecorder.stop();
            try
            {
                logFileWriter.append("\n" + Utility.getDateTime() + "     :  Media Recorder Stopped ");
                logFileWriter.flush();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        } catch (RuntimeException exception)
        {
            try
            {
                logFileWriter.append("\n" + Utility.getDateTime() + "     :  RuntimeException: Error stopping Media Recorder: " + exception.getMessage());
                logFileWriter.flush();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        releaseMediaRecorder();
        // Setting isStopped keeps a later surfaceCreated from starting a preview on the camera
        // used for recording.
        isStopped = true;
        myButton.setBackgroundResource(R.drawable.record);
        emailLogButton.setEnabled(true);
    }

    /**
     * Toggles recording: a tap while recording stops everything and opens the result dialog;
     * otherwise it starts the lyrics scrolling and then the recorder.
     */
    View.OnClickListener myButtonOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            if (recording)
            {
                stopRecording();
                stopScrolling();
                showDialog();
                // The countdown is cancelled and dropped so its onFinish cannot stop a later
                // recording.
                if (timer != null)
                {
                    timer.cancel();
                    timer = null;
                }
                emailLogButton.setEnabled(true);
            } else
            {
                // Scrolling is started only when paused, so a chain of scroll steps that is
                // already running is not doubled.
                if (isScrollingPaused)
                {
                    isScrollingPaused = false;
                    scrollWebView();
                }

                try
                {
                    logFileWriter.append("\n" + Utility.getDateTime() + "     :  Webview started scrolling");
                    logFileWriter.flush();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }

                // The preview camera has to be freed because prepareMediaRecorder opens the camera
                // again for the recorder.
                releaseCamera();// Release the preview camera before recording
                if (!prepareMediaRecorder())
                {
                    // When prepare fails, the activity ends instead of staying on screen without a
                    // usable camera.
                    Toast.makeText(VideoCaptureActivity.this, "Fail in prepareMediaRecorder()!\n - Ended -", Toast.LENGTH_LONG).show();
                    finish();
                } else if (mediaRecorder != null)
                {
                    isStopped = false;
                    try
                    {
                        mediaRecorder.start();// Start recording
                        try
                        {
                            logFileWriter.append(Utility.getDateTime() + "     :  Media Recorder Started");
                            logFileWriter.flush();
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                    } catch (Exception exception)
                    {
                        try
                        {
                            logFileWriter.append(Utility.getDateTime() + "     :  Error Starting Media Recorder, " + exception.getMessage());
                            logFileWriter.flush();
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        exception.printStackTrace();
                        // If start fails, the same stop path as a user stop is run and scrolling
                        // is reset, but no result dialog is shown because no file was recorded.
                        stopRecording();
                        stopScrolling();
                        return;
                    }
                    // These updates come after start returns, so recording becomes true only when
                    // the recorder is really running.
                    recording = true;
                    isScrollingPaused = false;
                    myButton.setBackgroundResource(R.drawable.stop);

                    // The countdown matches the recorder's 210-second maximum; its onFinish stops
                    // the recording and opens the dialog if it is still running.
                    timer = new Timer(210 * 1000, 1000);
                    timer.start();
                    emailLogButton.setEnabled(false);
                }
            }
        }
    };

    View.OnClickListener m_click = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == button_playPauseScrolling)
            {
                if (sleep_time > 30)
                {
                    sleep_time = sleep_time - 30;
                }
            } else if (v == button_stopScrolling)
            {
                sleep_time = sleep_time + 30;
            }
        }
    };

    /**
     * The recorder is released before the camera because releaseMediaRecorder locks the camera
     * again; the timer is cancelled so it cannot fire in the background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        releaseMediaRecorder(); // if you are using MediaRecorder, release it first
        releaseCamera(); // release the camera immediately on pause event
        if (timer != null)
        {
            timer.cancel();
        }
    }

    /**
     * Safe to call repeatedly: when no recorder is held it does nothing, so the stop paths and
     * onPause can all call it.
     */
    private void releaseMediaRecorder()
    {
        if (mediaRecorder != null)
        {
            mediaRecorder.reset(); // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
            myCamera.lock(); // lock camera for later use
            recording = false;
            try
            {
                logFileWriter.append("\n" + Utility.getDateTime() + "     :  Media Recorder Released");
                logFileWriter.flush();
            } catch (IOException e1)
            {
                e1.printStackTrace();
            }

        }
    }

    /**
     * Sets the field to null after release so that onResume and onConfigurationChanged know to
     * acquire the camera again.
     */
    private void releaseCamera()
    {
        if (myCamera != null)
        {
            myCamera.release(); // release the camera for other applications
            myCamera = null;
            try
            {
                logFileWriter.append("\n" + Utility.getDateTime() + "     :  Camera Released");
                logFileWriter.flush();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Preview surface that starts the camera preview when the surface exists and restarts it with
     * the current orientation whenever the surface changes.
     */
    public class MyCameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback
    {
        private SurfaceHolder mHolder;
        /**
         * Kept in the view so onResume can swap in a newly opened camera before starting the
         * preview again.
         */
        private Camera mCamera;

        public MyCameraSurfaceView(Context context, Camera camera)
        {
            super(context);
            mCamera = camera;

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            mHolder = getHolder();
            mHolder.addCallback(this);
            // deprecated setting
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            // The Surface has been created, now tell the camera where to draw
            // the preview.
            try
            {
                // Skips the preview after a recording has stopped, so the surface does not start a
                // preview on a camera that is no longer previewing.
                if (!isStopped)
                {
                    mCamera.setPreviewDisplay(holder);
                    mCamera.startPreview();
                }
            } catch (Exception e)
            {
                try
                {
                    logFileWriter.append("\n" + Utility.getDateTime() + "     :  " + e.getClass().getName() + ":" + e.getMessage());
                    logFileWriter.flush();
                } catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
        {
            // Returns when there is no surface yet, because the camera has nothing to draw on.
            if (mHolder.getSurface() == null)
            {
                // preview surface does not exist
                return;
            }

            // stop preview before making changes
            try
            {
                // Errors here are logged and ignored, since stopping a preview that never started
                // can fail with no harm.
                mCamera.stopPreview();
            } catch (Exception e)
            {
                try
                {
                    logFileWriter.append("\n" + Utility.getDateTime() + "     :  " + e.getClass().getName() + ":" + e.getMessage());
                    logFileWriter.flush();
                } catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }

            // restart preview with the current display orientation
            try
            {
                mCamera.setPreviewDisplay(mHolder);
                // Orientation is set again on each surface change so the preview follows the
                // device's current rotation.
                CameraUtils.setCameraDisplayOrientation(VideoCaptureActivity.this, CameraUtils.getCameraId(), mCamera, logFileWriter);
                mCamera.startPreview();
            } catch (Exception e)
            {
                try
                {
                    logFileWriter.append("\n" + Utility.getDateTime() + "     :  " + e.getClass().getName() + ":" + e.getMessage());
                    logFileWriter.flush();
                } catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts one scroll step after sleep_time ms; each step reschedules the next, so scrolling goes
     * on until it is paused or reaches the end.
     */
    private void scrollWebView()
    {
        button_playPauseScrolling.setBackgroundResource(R.drawable.pause);
        final Handler lHandler = new Handler();
        final Runnable lRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                webView.scrollTo(0, y);
                try
                {
                    logFileWriter.append("\n" + Utility.getDateTime() + "     :  Webview scrolling " + y);
                    logFileWriter.flush();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                y = y + 4;
                // The content height is in CSS pixels, so it is scaled to screen pixels. Example:
                // height 1000 at scale 1.5 gives 1500, and the chain ends once y reaches 1504.
                final int height = (int) Math.floor(webView.getContentHeight() * webView.getScale());
                if (y <= height)
                {
                    // A paused chain simply does not post its next step; resuming starts a new
                    // chain from the current y.
                    if (!isScrollingPaused)
                    {
                        scrollWebView();
                    }
                } else
                {
                    // Reached the end of the lyrics
                    stopScrolling();
                    // When the lyrics end during a recording, the recorder is stopped here
                    // directly and the same result dialog is shown as for a manual stop.
                    if (recording && mediaRecorder != null)
                    {
                        myButton.setBackgroundResource(R.drawable.record);
                        recording = false;
                        isStopped = true;
                        try
                        {
                            mediaRecorder.stop();
                        } catch (RuntimeException e)
                        {
                            e.printStackTrace();
                        }
                        try
                        {
                            logFileWriter.append("\n" + Utility.getDateTime() + "     :  Recording Stopped");
                            logFileWriter.flush();
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                        releaseMediaRecorder();
                        showDialog();
                    }
                }
            }
        };
        lHandler.postDelayed(lRunnable, sleep_time);
    }

    /**
     * Shows a dialog that cannot be cancelled, with upload, preview and discard choices for the
     * file just recorded.
     */
    private void showDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.layout_dialog_name, null);
        mDialog = builder.create();
        mDialog.setView(view, 0, 0, 0, 0);
        mDialog.setCancelable(false);

        mDialog.show();

        final Button btn_upload = (Button) view.findViewById(R.id.dialog_btn_upload);
        final Button btn_preview = (Button) view.findViewById(R.id.dialog_btn_preview);
        final Button btn_discard = (Button) view.findViewById(R.id.btn_discard);

        btn_upload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
                uploadYouTubeVideos();
            }
        });

        // Preview leaves the dialog open; onActivityResult closes it when the preview screen
        // returns a result code of 11 or 12.
        btn_preview.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                Constant.isCameFromSplash = false;

                Intent in = new Intent(VideoCaptureActivity.this, VideoActivity.class);
                in.putExtra("path", Environment.getExternalStorageDirectory().toString() + "/" + song.getTitle() + ".mp4");
                in.putExtra("song", song);
                startActivityForResult(in, REQUEST_CODE_PREVIEW);
            }
        });
        btn_discard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
                deleteRecorderVideo();
            }
        });
    }

    /**
     * Deletes the recorded file at the path built from the song title and logs the path; any
     * exception is logged to the log file as well.
     */
    protected void deleteRecorderVideo()
    {
        try
        {
            File file = new File(Environment.getExternalStorageDirectory().toString() + "/" + song.getTitle() + ".mp4");
            file.delete();
            try
            {
                logFileWriter.append("\n" + Utility.getDateTime() + "     :  File deleted, PATH=" + file.getAbsolutePath());
                logFileWriter.flush();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
            try
            {
                logFileWriter.append("\n" + Utility.getDateTime() + "     :  " + ex.getClass().getName() + ":" + ex.getMessage());
                logFileWriter.flush();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the upload service only when a connection is available, passing the file name, the
     * song with its stored upload settings, and the composition id.
     */
    protected void uploadYouTubeVideos()
    {

        if (ConnectionDetector.isConnectingToInternet(this))
        {
            Intent intent = new Intent(this, UploadService.class);
            intent.putExtra("file_name", song.getTitle() + ".mp4");
            intent.putExtra("song", song);
            intent.putExtra("composition_id", compositionId);
            startService(intent);
            Toast toast = Toast.makeText(this, "Upload started", Toast.LENGTH_SHORT);
            toast.show();

        } else
        {
            Toast.makeText(this, "Please connect to internet", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Countdown for a recording; onFinish stops the recording, resets scrolling and shows the
     * dialog, but only if recording is still true.
     */
    private class Timer extends CountDownTimer
    {
        public Timer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            if (recording)
            {
                stopRecording();
                stopScrolling();
                showDialog();
            }
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            Log.v("TAG", "Seconds Until Finished" + millisUntilFinished / 1000);
        }
    }

    protected Timer timer;

    /**
     * REQUEST_AUTHORIZATION retries the upload on success and opens account setup otherwise; for
     * REQUEST_CODE_PREVIEW, 11 only closes the dialog and 12 closes it and uploads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
        case REQUEST_AUTHORIZATION:
            if (resultCode == Activity.RESULT_OK)
            {
                uploadYouTubeVideos();
            } else
            {
                addAccount();
            }
            break;

        case REQUEST_CODE_PREVIEW:
            if (resultCode == 11)
            {
                if (mDialog.isShowing())
                {
                    mDialog.dismiss();
                }
            } else if (resultCode == 12)
            {
                if (mDialog.isShowing())
                {
                    mDialog.dismiss();
                }
                uploadYouTubeVideos();
            }
            break;
        }
    }

    private void askToAddAccount()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Lyricam account not added please add the account again");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                addAccount();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.show();
        dialog.setCancelable(false);
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        dialog.show();
    }

    private static final int REQUEST_ACCOUNT_ADD = 101;

    private File getVideoFile()
    {
        String path = Environment.getExternalStorageDirectory().toString();
        String completePath = path + "/" + song.getTitle() + ".mp4";
        if (new File(completePath).isFile())
        {
            File file = new File(completePath);
            return file;
        } else
        {
            return null;
        }
    }

    /**
     * Opens the system screen for adding an account and waits for a result with
     * REQUEST_ACCOUNT_ADD.
     */
    private void addAccount()
    {
        Intent intent = new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT);
        startActivityForResult(intent, REQUEST_ACCOUNT_ADD);
    }

    protected ProgressDialog progressDialog;

    public void someErrorOccured()
    {
        Utility.showErrorMessage(VideoCaptureActivity.this, "", getString(R.string.common_error_message));
    }

    protected boolean videoStartedUploading = false;

    /**
     * Builds and shows the Play Services error dialog on the main thread, so it can be called from
     * any thread.
     */
    public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, VideoCaptureActivity.this, REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }

    /**
     * Reopens the camera if it was released, sets its display orientation, and switches the
     * preview box between its landscape and portrait sizes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (myCamera == null)
            myCamera = CameraUtils.getCameraInstance();

        CameraUtils.setCameraDisplayOrientation(VideoCaptureActivity.this, CameraUtils.getCameraId(), myCamera, logFileWriter);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            videoRecordingLayout.setLayoutParams(landscapeLayoutParams);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            videoRecordingLayout.setLayoutParams(portraitLayoutParams);
        }
    }

    /**
     * Converts dp to pixels with the horizontal dpi over the 160 dpi baseline. Example: at 320
     * xdpi, 160 dp gives 320 px.
     */
    public int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }
}

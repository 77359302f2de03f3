package com.galnonor.utility;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Surface;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Helpers for opening the (front) camera and orienting its preview and
 * recordings.
 */
public class CameraUtils {

	private static final double ASPECT_TOLERANCE = 0.1;

	/**
	 * @return id of the front camera if there is one, else 0
	 */
	public static int getCameraId() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * @return the opened camera, or null if it is not available
	 */
	public static Camera getCameraInstance() {
		Camera camera = null;
		try {
			camera = Camera.open(getCameraId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return camera;
	}

	/**
	 * Rotates the preview so that it is upright for the current display
	 * rotation (mirrored for the front camera).
	 */
	public static void setCameraDisplayOrientation(Activity activity,
			int cameraId, Camera camera, FileWriter logWriter) {
		if (camera == null) {
			log(logWriter, "Camera display orientation not set, no camera");
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int result = getOrientation(activity, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (360 - result) % 360; // compensate the mirror
		}
		camera.setDisplayOrientation(result);
		log(logWriter, "Camera display orientation set to " + result);
	}

	/**
	 * Sets the orientation hint of the recording made with the camera of
	 * getCameraId() from the current display rotation. Call before prepare.
	 */
	public static void setMediaRecorderOrientation(Activity activity,
			MediaRecorder recorder, FileWriter logWriter) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(getCameraId(), info);
		int result = getOrientation(activity, info);
		recorder.setOrientationHint(result);
		log(logWriter, "Media Recorder orientation hint set to " + result);
	}

	/**
	 * @return among the sizes whose aspect ratio is within a tolerance of
	 *         w / h, the one whose height is closest to h; if none, the one
	 *         with the closest height; null for no sizes
	 */
	public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes,
			int w, int h) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		double targetRatio = (double) w / h;
		Camera.Size optimalSize = null;
		int minDiff = Integer.MAX_VALUE;
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE
					&& Math.abs(size.height - h) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - h);
			}
		}
		if (optimalSize == null) {
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - h) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * @return the camera's rotation for the display's: (orientation +
	 *         display) for the front camera, (orientation - display) for the
	 *         back one
	 */
	private static int getOrientation(Activity activity, Camera.CameraInfo info) {
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (info.orientation + degrees) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	private static void log(FileWriter logWriter, String message) {
		if (logWriter == null) {
			return;
		}
		try {
			logWriter.append("\n" + Utility.getDateTime() + "     :  " + message);
			logWriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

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
		Camera.CameraInfo info = getCameraInfo(cameraId, logWriter);
		if (info == null) {
			return;
		}
		int degrees = getDisplayDegrees(activity);
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
		log(logWriter, "Camera display orientation set to " + result
				+ " (display " + degrees + ", camera " + info.orientation + ")");
	}

	/**
	 * Sets the orientation hint of the recording made with the camera of
	 * getCameraId() from the current display rotation. Call before prepare.
	 */
	public static void setMediaRecorderOrientation(Activity activity,
			MediaRecorder recorder, FileWriter logWriter) {
		if (recorder == null) {
			log(logWriter, "Media Recorder orientation not set, no recorder");
			return;
		}
		Camera.CameraInfo info = getCameraInfo(getCameraId(), logWriter);
		if (info == null) {
			return;
		}
		int degrees = getDisplayDegrees(activity);
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// no mirror compensation: the recording is not mirrored
			result = (info.orientation + degrees) % 360;
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		recorder.setOrientationHint(result);
		log(logWriter, "Media Recorder orientation hint set to " + result
				+ " (display " + degrees + ", camera " + info.orientation + ")");
	}

	/**
	 * @return among the sizes whose aspect ratio is within a tolerance of
	 *         w / h, the one whose height is closest to h (the closer ratio
	 *         on a tie); if none, the one with the closest height; null for
	 *         no sizes
	 */
	public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes,
			int w, int h) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		Camera.Size optimalSize = null;
		int minDiff = Integer.MAX_VALUE;

		if (w > 0 && h > 0) {
			double targetRatio = (double) w / h;
			double minRatioDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (size.height <= 0) {
					continue;
				}
				double ratioDiff = Math.abs((double) size.width / size.height
						- targetRatio);
				if (ratioDiff > ASPECT_TOLERANCE) {
					continue;
				}
				int diff = Math.abs(size.height - h);
				if (diff < minDiff
						|| (diff == minDiff && ratioDiff < minRatioDiff)) {
					optimalSize = size;
					minDiff = diff;
					minRatioDiff = ratioDiff;
				}
			}
		}

		if (optimalSize == null) {
			minDiff = Integer.MAX_VALUE;
			for (Camera.Size size : sizes) {
				int diff = Math.abs(size.height - h);
				if (diff < minDiff) {
					optimalSize = size;
					minDiff = diff;
				}
			}
		}
		return optimalSize;
	}

	/** @return the camera's info, or null (logged) if it can't be read */
	private static Camera.CameraInfo getCameraInfo(int cameraId,
			FileWriter logWriter) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		try {
			Camera.getCameraInfo(cameraId, info);
		} catch (RuntimeException e) {
			e.printStackTrace();
			log(logWriter, "Error getting info of camera " + cameraId + ", "
					+ e.getClass().getName() + ":" + e.getMessage());
			return null;
		}
		return info;
	}

	private static int getDisplayDegrees(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		switch (rotation) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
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

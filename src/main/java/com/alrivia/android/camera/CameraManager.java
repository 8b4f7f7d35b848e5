/*
 * Owns the one camera that the scanner uses. openDriver opens it on the preview surface with the
 * flash set as chosen; each requestPreviewFrame sends the next preview frame (obj the NV21 bytes,
 * arg1 width, arg2 height) to the given handler once, and each requestAutoFocus reports the end of
 * one focus pass. Every call is harmless while no camera is open.
 */
package com.alrivia.android.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

public final class CameraManager {
	private static final long AUTO_FOCUS_INTERVAL = 1500L;

	private static CameraManager cameraManager;

	private Camera  camera;
	/** Read once when the driver opens, as nothing here changes it, so no frame reads the parameters. */
	private Camera.Size previewSize;
	private boolean flash;
	private boolean previewing;

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	public void setFlash(boolean flash) {
		this.flash = flash;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("No camera could be opened.");
			}
		}
		camera.setPreviewDisplay(holder);

		Camera.Parameters parameters = camera.getParameters();
		previewSize = parameters.getPreviewSize();
		if (supportsFlash()) {
			List<String> modes = parameters.getSupportedFlashModes();
			String on = modes.contains(Camera.Parameters.FLASH_MODE_TORCH)
					? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_ON;
			parameters.setFlashMode(flash ? on : Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
		}
	}

	public boolean supportsFlash() {
		if (camera == null) {
			return false;
		}
		List<String> modes = camera.getParameters().getSupportedFlashModes();
		return modes != null && modes.size() > 0;
	}

	public void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	public void requestPreviewFrame(final Handler handler, final int message) {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					handler.obtainMessage(message, previewSize.width, previewSize.height, data).sendToTarget();
				}
			});
		}
	}

	public void requestAutoFocus(final Handler handler, final int message) {
		if (camera != null && previewing) {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					handler.sendEmptyMessageDelayed(message, AUTO_FOCUS_INTERVAL);
				}
			});
		}
	}

	/** The camera's parameters, one "key=value" each, or null when no camera is open. */
	public String[] getCameraParameters() {
		if (camera == null) {
			return null;
		}
		return camera.getParameters().flatten().split(";");
	}
}

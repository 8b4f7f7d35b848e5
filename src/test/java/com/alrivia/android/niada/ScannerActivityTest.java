/*
 * Drives ScannerActivity and its helper screens under Robolectric, feeding it camera frames by
 * hand. Each test starts the scanner with startScanner and opens the camera with createSurface. It
 * then clicks views, delivers activity results, or pushes painted NV21 frames through feed, which
 * answers the one-shot preview requests that CameraManager registers on the shadow camera.
 * Outcomes are read from the shadow activity's result code and intent. closeScanner tears the
 * activity down after every test, so the static CameraManager keeps no open camera for the next
 * test.
 */
package com.alrivia.android.niada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alrivia.android.FlashActivityBase;
import com.alrivia.android.ScannerActivityBase;
import com.alrivia.android.camera.CameraManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.oned.Code39Writer;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
	/**
	 * Encoded into both barcode frames and expected back from every successful scan.
	 */
	private static final String VIN = "1HGCM82633A004352";
	/**
	 * Must match the preview size the shadow camera reports, because CameraManager tags each frame
	 * with that size and the report test expects 640x480.
	 */
	private static final int WIDTH = 640, HEIGHT = 480;

	/**
	 * Set by startScanner and torn down by closeScanner; it stays null if a test fails before the
	 * scanner starts.
	 */
	private ActivityController<ScannerActivity> controller;
	private ScannerActivity scanner;

	private void startScanner(String action) {
		// setup() runs create, start and resume, so the scanner is in the foreground but has no
		// camera open until createSurface, as the report test shows.
		controller = Robolectric.buildActivity(ScannerActivity.class, new Intent(action)).setup();
		scanner = controller.get();
	}

	/** Robolectric creates no surface: the test hands the preview's holder to the scanner. */
	private void createSurface() {
		scanner.surfaceCreated(((SurfaceView) scanner.findViewById(R.id.preview_surface)).getHolder());
	}

	private static Camera camera() {
		// Reads CameraManager's private camera field, which is null before createSurface and after
		// closeDriver.
		return ReflectionHelpers.getField(CameraManager.get(), "camera");
	}

	/** A grey NV21 preview frame with the code painted black on white in its middle. */
	private static byte[] frame(BitMatrix code) {
		// NV21 holds a full luma plane followed by interleaved chroma, so 640×480 takes 307200 +
		// 153600 = 460800 bytes.
		byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
		// Luma 0xff makes every pixel white before the code is painted.
		Arrays.fill(nv21, 0, WIDTH * HEIGHT, (byte) 0xff);
		// Chroma 0x80 is the neutral midpoint, so the frame carries no colour.
		Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 0x80);
		// Centres the code: a 600×100 matrix starts at left 20 and top 190, and the 1×1 matrix at
		// 319, 239.
		int left = (WIDTH - code.getWidth()) / 2, top = (HEIGHT - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Only luma is written; a code larger than the frame would spill into the next
					// row or past the plane.
					nv21[(top + y) * WIDTH + left + x] = 0;
				}
			}
		}
		return nv21;
	}

	private static byte[] code39VinFrame() {
		// At 600×100 the bars fit inside the 640-wide frame with a margin on each side.
		return frame(new Code39Writer().encode(VIN, BarcodeFormat.CODE_39, 600, 100));
	}

	/**
	 * Hands the frame to each one-shot frame request, as the camera does, for at most the given
	 * number of frames; returns once the scanner has finished or has asked for one frame more.
	 */
	private void feed(byte[] frame, int frames) throws InterruptedException {
		ShadowCamera camera = shadowOf(camera());
		// Gives up after 30 seconds, so a scanner that never decodes fails the later assertions
		// instead of hanging the test.
		long deadline = System.currentTimeMillis() + 30000;
		while (!scanner.isFinishing() && System.currentTimeMillis() < deadline) {
			// requestPreviewFrame stores its callback in the shadow's previewCallback field, so a
			// non-null value means the scanner wants a frame.
			if (ReflectionHelpers.getField(camera, "previewCallback") != null) {
				// With frames = 2, two frames are delivered and the loop returns when a third
				// request appears; a scanner that finishes earlier ends the loop first.
				if (frames-- == 0) {
					return;
				}
				Camera.PreviewCallback request = ReflectionHelpers.getField(camera, "previewCallback");
				// Cleared before delivery, so the next non-null value can only come from a new
				// request and a request is never answered twice.
				ReflectionHelpers.setField(camera, "previewCallback", null);
				request.onPreviewFrame(frame, camera());
			}
			// Robolectric runs main-looper messages only when the test idles it, so this delivers
			// whatever the decoder thread has posted; the sleep gives that thread time to work.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	private void assertScanned(String vin) {
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals(vin, shadowOf(scanner).getResultIntent().getStringExtra(ScannerActivityBase.EXTRA_VIN));
	}

	@After
	public void closeScanner() {
		if (controller != null) {
			// Pausing releases the camera and ends the decoder thread, as the focus test proves;
			// without it the static CameraManager would keep this test's camera.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void flashChoiceReturnsAndLightsTheNextCamera() {
		// FlashActivity shows the flash state it is handed and returns the state the user picks.
		Intent start = new Intent(FlashActivity.ACTION_TOGGLE_FLASH).putExtra(FlashActivityBase.EXTRA_FLASH, true);
		FlashActivity flash = Robolectric.buildActivity(FlashActivity.class, start).setup().get();
		assertTrue(((RadioButton) flash.findViewById(R.id.flash_button_on)).isChecked());
		flash.findViewById(R.id.flash_button_off).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(flash).getResultCode());
		assertFalse(shadowOf(flash).getResultIntent().getBooleanExtra(FlashActivityBase.EXTRA_FLASH, true));
		// Without EXTRA_FLASH the dialog starts with off checked.
		FlashActivity bare = Robolectric.buildActivity(FlashActivity.class, new Intent(FlashActivity.ACTION_TOGGLE_FLASH)).setup().get();
		assertTrue(((RadioButton) bare.findViewById(R.id.flash_button_off)).isChecked());

		startScanner(ScannerActivity.ACTION);
		createSurface();
		// The shadow camera reports flash modes here, so the button shows; the last test empties
		// them to hide it.
		assertEquals(View.VISIBLE, scanner.findViewById(R.id.flash_button).getVisibility());
		// CameraManager's flash flag starts false, so openDriver wrote FLASH_MODE_OFF.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
		scanner.findViewById(R.id.flash_button).performClick();
		Intent asked = shadowOf(scanner).getNextStartedActivityForResult().intent;
		assertEquals(FlashActivity.ACTION_TOGGLE_FLASH, asked.getAction());
		// The scanner hands its current setting, off, to the dialog.
		assertFalse(asked.getBooleanExtra(FlashActivityBase.EXTRA_FLASH, true));

		shadowOf(scanner).receiveResult(asked, Activity.RESULT_OK,
				new Intent().putExtra(FlashActivityBase.EXTRA_FLASH, true));
		// openDriver writes the flash mode only when the driver opens, so pause and resume are
		// needed before the new choice reaches the camera; FLASH_MODE_ON is chosen because torch
		// is not among the shadow's modes.
		controller.pause().resume();
		assertEquals(Camera.Parameters.FLASH_MODE_ON, camera().getParameters().getFlashMode());
	}

	@Test
	public void typedVinComesBackAsTheScan() {
		KeyActivity key = Robolectric.buildActivity(KeyActivity.class).setup().get();
		((TextView) key.findViewById(R.id.vin_edit_text)).setText("1HGCM82633A004352");
		key.findViewById(R.id.vin_go_button).performClick();
		assertTrue(key.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(key).getResultCode());
		assertEquals("1HGCM82633A004352", shadowOf(key).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));

		KeyActivity cancelled = Robolectric.buildActivity(KeyActivity.class).setup().get();
		cancelled.findViewById(R.id.vin_cancel_button).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

		startScanner(ScannerActivity.ACTION);
		scanner.findViewById(R.id.key_vin_button).performClick();
		Intent asked = shadowOf(scanner).getNextStartedActivityForResult().intent;
		assertEquals(KeyActivity.ACTION_KEY_VIN, asked.getAction());
		// A cancelled entry leaves the scanner running so the user can still scan.
		shadowOf(scanner).receiveResult(asked, Activity.RESULT_CANCELED, null);
		assertFalse(scanner.isFinishing());
		// The key screen's own result intent is passed back, so the scanner must carry its
		// EXTRA_TEXT over to EXTRA_VIN.
		shadowOf(scanner).receiveResult(asked, Activity.RESULT_OK, shadowOf(key).getResultIntent());
		assertTrue(scanner.isFinishing());
		assertEquals("1HGCM82633A004352", shadowOf(scanner).getResultIntent().getStringExtra(ScannerActivityBase.EXTRA_VIN));
	}

	@Test
	public void homeReturnsNoVin() {
		startScanner(ScannerActivity.ACTION);
		scanner.findViewById(R.id.home_button).performClick();
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		Intent result = shadowOf(scanner).getResultIntent();
		// The extra is present but null; WebActivityTest shows that a null VIN sends the page to
		// OnHome.
		assertTrue(result.hasExtra(ScannerActivityBase.EXTRA_VIN));
		assertNull(result.getStringExtra(ScannerActivityBase.EXTRA_VIN));
	}

	private String reportText() {
		// Menu.FIRST is the item id that produces the error report, which goes out as ACTION_SEND
		// wrapped in a chooser.
		scanner.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		Intent chooser = shadowOf(scanner).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void errorReportListsPackageAndCameraParameters() {
		startScanner(ScannerActivity.ACTION);
		String before = reportText();
		assertTrue(before.contains("Package: com.alrivia.android.niada\n"));
		assertTrue(before.contains("Package Version Name: 1.0\n"));
		// With no camera open, getCameraParameters returns null and the report ends with this
		// line.
		assertTrue(before.endsWith("Camera parameters could not be read."));

		createSurface();
		String after = reportText();
		assertTrue(after.contains("Camera Parameters:\n"));
		// The flattened parameters are split at ';' and written one per line, so preview-size sits
		// between two newlines.
		assertTrue(after.contains("\npreview-size=640x480\n"));
	}

	@Test
	public void code39VinIsScanned() throws Exception {
		startScanner(ScannerActivity.ACTION);
		createSurface();
		// One frame in sixteen goes to the Data Matrix decoder, so a second frame may be needed.
		feed(code39VinFrame(), 2);
		assertScanned(VIN);
		// A successful scan vibrates for 200 ms.
		assertEquals(200L, shadowOf((Vibrator) scanner.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void blankFrameAsksForTheNext() throws Exception {
		startScanner(ScannerActivity.ACTION);
		createSurface();
		// The empty 1×1 matrix paints nothing, leaving a plain white frame; with frames = 1, feed
		// returns as soon as the scanner asks for another frame.
		feed(frame(new BitMatrix(1)), 1);
		assertFalse(scanner.isFinishing());
		assertTrue(ReflectionHelpers.getField(shadowOf(camera()), "previewCallback") != null);
		feed(code39VinFrame(), 2);
		assertScanned(VIN);
	}

	@Test
	public void dataMatrixVinIsScanned() throws Exception {
		startScanner(ScannerActivity.ACTION);
		createSurface();
		// Up to sixteen frames are fed, so at least one of them reaches the Data Matrix decoder.
		feed(frame(new DataMatrixWriter().encode(VIN, BarcodeFormat.DATA_MATRIX, 200, 200)), 16);
		assertScanned(VIN);
	}

	@Test
	public void focusReArmsUntilPauseEndsDecodingAndReleasesCamera() {
		startScanner(ScannerActivity.ACTION);
		createSurface();
		Camera camera = camera();
		// Ends a focus pass by hand; CameraManager posts the next request 1500 ms later, so none
		// is pending right away.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		// Two seconds passes the 1500 ms delay, and by then the scanner has asked for focus again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		// Read from the scanner's handler so the test can check after pause that the thread has
		// ended.
		Thread decoder = ReflectionHelpers.getField(scanner.getHandler(), "scannerThread");
		controller.pause();
		assertFalse(decoder.isAlive());
		assertTrue(shadowOf(camera).isReleased());
		// closeDriver clears the field after release.
		assertNull(camera());
	}

	@Test
	public void decodeFailedLabelShowsForThreeSeconds() {
		// ACTION_FAIL starts the scanner with the decode-failed label showing.
		startScanner(ScannerActivity.ACTION_FAIL);
		View label = scanner.findViewById(R.id.decode_failed_label);
		assertEquals(View.VISIBLE, label.getVisibility());
		// The label is still up at 2900 ms; the further 100 ms reaches 3000 ms and hides it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(View.VISIBLE, label.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.GONE, label.getVisibility());
	}

	@Test
	public void flashButtonHiddenWithoutFlashModes() {
		startScanner(ScannerActivity.ACTION);
		createSurface();
		Camera.Parameters parameters = camera().getParameters();
		// An empty list makes supportsFlash return false.
		shadowOf(parameters).setSupportedFlashModes();
		camera().setParameters(parameters);
		SurfaceView preview = scanner.findViewById(R.id.preview_surface);
		// Button visibility is decided when the surface is created, so the surface is destroyed
		// and created again to repeat that check.
		scanner.surfaceDestroyed(preview.getHolder());
		createSurface();
		assertEquals(View.GONE, scanner.findViewById(R.id.flash_button).getVisibility());
	}
}

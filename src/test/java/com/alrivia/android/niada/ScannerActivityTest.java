package com.alrivia.android.niada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alrivia.android.FlashActivityBase;
import com.alrivia.android.ScannerActivityBase;
import com.alrivia.android.camera.CameraManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
	private ActivityController<ScannerActivity> controller;
	private ScannerActivity scanner;

	private void startScanner(String action) {
		controller = Robolectric.buildActivity(ScannerActivity.class, new Intent(action)).setup();
		scanner = controller.get();
	}

	/** Robolectric creates no surface: the test hands the preview's holder to the scanner. */
	private void createSurface() {
		scanner.surfaceCreated(((SurfaceView) scanner.findViewById(R.id.preview_surface)).getHolder());
	}

	private static Camera camera() {
		return ReflectionHelpers.getField(CameraManager.get(), "camera");
	}

	@After
	public void closeScanner() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void flashChoiceReturnsAndLightsTheNextCamera() {
		Intent start = new Intent(FlashActivity.ACTION_TOGGLE_FLASH).putExtra(FlashActivityBase.EXTRA_FLASH, true);
		FlashActivity flash = Robolectric.buildActivity(FlashActivity.class, start).setup().get();
		assertTrue(((RadioButton) flash.findViewById(R.id.flash_button_on)).isChecked());
		flash.findViewById(R.id.flash_button_off).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(flash).getResultCode());
		assertFalse(shadowOf(flash).getResultIntent().getBooleanExtra(FlashActivityBase.EXTRA_FLASH, true));

		startScanner(ScannerActivity.ACTION);
		createSurface();
		assertEquals(View.VISIBLE, scanner.findViewById(R.id.flash_button).getVisibility());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
		scanner.findViewById(R.id.flash_button).performClick();
		Intent asked = shadowOf(scanner).getNextStartedActivityForResult().intent;
		assertEquals(FlashActivity.ACTION_TOGGLE_FLASH, asked.getAction());
		assertFalse(asked.getBooleanExtra(FlashActivityBase.EXTRA_FLASH, true));

		shadowOf(scanner).receiveResult(asked, Activity.RESULT_OK,
				new Intent().putExtra(FlashActivityBase.EXTRA_FLASH, true));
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
		shadowOf(scanner).receiveResult(asked, Activity.RESULT_CANCELED, null);
		assertFalse(scanner.isFinishing());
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
		assertTrue(result.hasExtra(ScannerActivityBase.EXTRA_VIN));
		assertNull(result.getStringExtra(ScannerActivityBase.EXTRA_VIN));
	}

	private String reportText() {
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
		assertTrue(before.endsWith("Camera parameters could not be read."));

		createSurface();
		String after = reportText();
		assertTrue(after.contains("Camera Parameters:\n"));
		assertTrue(after.contains("\npreview-size=640x480\n"));
	}
}

/*
 * Runs the VIN scanner screen. onCreate binds the layout's views, click listeners and starting
 * state before calling the parent onCreate. onResume starts the camera, or waits for the preview
 * surface, and shows a failure notice when launched with the fail action. A scanned or typed VIN
 * goes through returnVIN. The flash button opens a toggle screen whose result updates the flash
 * field.
 */
package com.alrivia.android.niada;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alrivia.android.ScannerActivityBase;
import com.alrivia.android.ViewfinderView;
import com.alrivia.android.camera.CameraManager;

public class ScannerActivity extends ScannerActivityBase {
	public static final String ACTION = "com.alrivia.android.niada.SCAN";
	public static final String ACTION_FAIL = "com.alrivia.android.niada.SCAN_FAIL";

	protected String WEB_APP_HOST;
	protected String WEB_APP_PATH;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Request the package info for the application.
		PackageInfo pi = null;
		try {
			// The version name from this package info fills the version label below.
			pi = getPackageManager().getPackageInfo("com.alrivia.android.niada", 0);
		} catch (PackageManager.NameNotFoundException nnfe) {
			// Do nothing.
		}

		// Set the view to the scanner.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.scanner);

		CameraManager.init(this);

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		flashButton = (ImageButton) findViewById(R.id.flash_button);
		keyButton = (ImageButton) findViewById(R.id.key_vin_button);
		homeButton = (ImageButton)findViewById(R.id.home_button);
		logoLabel = (TextView)findViewById(R.id.logo_label);
		versionLabel = (TextView)findViewById(R.id.version_label);
		decodeFailedLabel = (TextView) findViewById(R.id.decode_failed_label);

		flashButton.setOnClickListener(this);
		keyButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);

		logoLabel.setText(getString(R.string.label_niada));
		versionLabel.setText(pi.versionName);

		// Starting state: no handler yet, no preview surface yet, and the flash off; the flash
		// value is what the toggle screen receives.
		handler = null;
		hasSurface = false;
		flash = false;

		WEB_APP_HOST = "webapp.example";
		WEB_APP_PATH = "/app/";

		// Always call parent onCreate.
        super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_surface);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// When the surface already exists, for example on a resume after a pause, the camera
		// starts at once; otherwise this activity becomes the holder's callback and waits for the
		// surface to be created.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			// Push buffers is the surface type camera previews need on older Android versions.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		Intent intent = getIntent();
		// WebActivity.decodeFailed launches this screen with ACTION_FAIL; the notice shows for
		// 3000 ms and a posted runnable then hides it.
		if (intent.getAction().equals(ACTION_FAIL)) {
			decodeFailedLabel.setVisibility(View.VISIBLE);

			Handler hideTask = new Handler();
			hideTask.postDelayed(new Runnable() {
				@Override
				public void run() {
					decodeFailedLabel.setVisibility(View.GONE);
				}
			}, 3000);
		}

		// Always call parent onResume.
        super.onResume();
	}

	@Override
	public void onPause() {
		// Always call parent onPause.
        super.onPause();
	}

	@Override
	public void onDestroy() {
		// Always call parent onDestroy.
        super.onDestroy();
	}

	@Override
    public void handleDecode(String vin) {
		// Vibrates as feedback, then hands the decoded VIN to returnVIN, the same path a typed VIN
		// takes.
		vibrate();
		returnVIN(vin);
	}

	@Override
	protected void onClick_Flash(View view) {
		Intent intent = new Intent(FlashActivity.ACTION_TOGGLE_FLASH, null);
		Bundle extras = new Bundle();
		// Passes the current flash state; the new state returns through onActivityResult.
		extras.putBoolean(FlashActivity.EXTRA_FLASH, flash);
		intent.putExtras(extras);
		startActivityForResult(intent, FlashActivity.REQUEST_TOGGLE_FLASH);
	}

	@Override
	protected void onClick_KeyVIN(View view) {
		Intent intent = new Intent(KeyActivity.ACTION_KEY_VIN, null);
		// Request code 0 marks the typed-VIN result in onActivityResult.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Key VIN
		if (requestCode == 0) {
			// Only an OK result carries the VIN in EXTRA_TEXT; a cancelled entry changes nothing.
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				String vin = extras.getString(Intent.EXTRA_TEXT);
				returnVIN(vin);
			}
		} else if ( requestCode == FlashActivity.REQUEST_TOGGLE_FLASH) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				flash = extras.getBoolean(FlashActivity.EXTRA_FLASH);
			}
		}
	}

	@Override
	protected void launchWebActivity(String host, String path, String query) {
		if (host != null) {
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("http");
			builder.authority(host);
			if (path != null) {
				builder.path(path);
			}
			if (query != null) {
				builder.query(query);
			}

			// WebActivity loads this URI only when its scheme is http or https and its host
			// matches WebActivity's own host; otherwise it finishes.
			Intent intent = new Intent(WebActivity.ACTION, builder.build());
			startActivity(intent);
		}
	}
}

/*
 * Base scanning activity that ties the preview surface, the camera and the decode loop together.
 * Once a surface exists, initCamera sets the flash, opens the camera driver and creates a
 * ScannerActivityHandler, which starts preview and decoding. A decoded string comes back through
 * handleDecode, which vibrates and returns it to the caller as EXTRA_VIN with RESULT_OK, then
 * finishes. onPause stops the handler synchronously and closes the driver. The options menu and
 * buttons lead to an error-report composer, manual VIN entry and a return home, and subclasses
 * supply the views and fill the empty hooks.
 */
package com.alrivia.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alrivia.android.camera.CameraManager;

import java.io.IOException;

/**
 * This class provides the common function shared by the scanner activities.
 */
public class ScannerActivityBase extends Activity implements SurfaceHolder.Callback, View.OnClickListener {
	public static final String ACTION      = "com.alrivia.android.SCAN";
	public static final String ACTION_FAIL = "com.alrivia.android.SCAN_FAIL";
	public static final String EXTRA_VIN   = "com.alrivia.android.EXTRA_VIN";

	/**
	 * Used as the menu item id and matched again in onOptionsItemSelected, so both places must
	 * agree.
	 */
	protected static final int  ERROR_ID        = Menu.FIRST;
	protected static final long VIBRATE_DURATION = 200L;

	protected String WEB_APP_HOST = null;
	protected String WEB_APP_PATH = null;

    protected ScannerActivityHandler handler;
    /**
     * Keeps a repeated surfaceCreated from reopening the camera; surfaceDestroyed clears it so the
     * next surface starts the camera again.
     */
    protected boolean                hasSurface;
    /**
     * Applied to CameraManager before the driver opens in initCamera, so changing it later has no
     * effect until the camera is reopened.
     */
    protected boolean                flash;
    protected TextView               decodeFailedLabel;
    protected ViewfinderView         viewfinderView;
    protected ImageButton            flashButton;
    protected ImageButton            keyButton;
    protected ImageButton            homeButton;
    protected TextView               logoLabel;
    protected TextView               versionLabel;

	public ScannerActivityHandler getHandler() {
		return handler;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
    protected void onPause() {
		super.onPause();

		// onPause can run before any surface was created, in which case no handler exists yet.
		if (handler != null) {
			handler.quitSynchronously();
			// Clearing the field lets initCamera build a new handler, and with it a new decode
			// thread, the next time a surface appears.
			handler = null;
		}
		// Runs only after the handler has stopped the preview and joined the decode thread, so no
		// frame request is still pending when the driver closes.
		CameraManager.get().closeDriver();
    }

	@Override
    protected void onDestroy() {
		super.onDestroy();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

        menu.add(0, ERROR_ID, 0, "Report Error").setIcon(android.R.drawable.ic_menu_send);
        return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case ERROR_ID:
        		// Passes a null view, so onClick_Error must never use its argument.
        		onClick_Error(null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Called by ScannerActivityHandler on scan_success with the decoded text; finishing through
     * returnVIN then leads to onPause tearing down the handler and camera.
     */
    public void handleDecode(String result) {
        vibrate();

		returnVIN(result);
    }

    protected void initCamera(SurfaceHolder surfaceHolder) {
        try {
        	// The flash is set before openDriver. If opening throws IOException the error is
        	// ignored, and the flash check and handler creation still run.
        	CameraManager.get().setFlash(flash);
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
        }

        // The flash button is shown only when the camera reports flash support, so onClick_Flash
        // can only be reached on such devices.
        if (!CameraManager.get().supportsFlash()) {
			flashButton.setVisibility(View.GONE);
        } else {
			flashButton.setVisibility(View.VISIBLE);
        }

        // Only one handler exists at a time; its constructor starts the preview and the first
        // frame and autofocus requests.
        if (handler == null) {
            handler = new ScannerActivityHandler(this);
        }
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

	@Override
	public void onClick(View v) {
        if (v == flashButton) {
        	onClick_Flash(v);
        } else if (v == keyButton) {
        	onClick_KeyVIN(v);
        } else if (v == homeButton) {
        	onClick_Home(v);
        }
	}

	protected void onClick_Flash(View v) {
	}

	protected void onClick_KeyVIN(View v) {
    	// Starts manual entry with request code 0; its result arrives in onActivityResult, which
    	// is empty in this class.
    	Intent  intent = new Intent("com.alrivia.android.KEY_VIN", null);

    	startActivityForResult(intent, 0);
	}

	protected void onClick_Home(View v) {
		// A null VIN tells the caller that no code was scanned; WebActivityBase.onActivityResult,
		// for example, calls the page's OnHome when EXTRA_VIN is null.
		returnVIN(null);
	}

	protected void onClick_Error(View v) {
		String       text   = new String();
		// May be null; the report then says the camera parameters could not be read instead of
		// listing them.
		String[]     params = CameraManager.get().getCameraParameters();
		PackageInfo  pi     = null;
		PackageManager  pm  = getPackageManager();

		try {
			// If the package lookup fails, pi stays null and the three package lines are left out
			// of the report.
			pi = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException ex) {
		}

		// The user's own description goes above the marker line; the device details below it
		// follow in a fixed order.
		text += "\n\nProvide any detail about the problem you encountered above this line.\n\n";
		text += "Please do not modify or remove the information below as it is necessary when trying to solve ";
		text += "problems that may be specific to one manufacturer or device.\n\n";
		text += "Device Parameters:\n";

		if (pi != null) {
			text += "Package: "   + pi.packageName    + "\n";
			text += "Package Version Code: " + pi.versionCode  + "\n";
			text += "Package Version Name: " + pi.versionName  + "\n";
		}
		text += "ro.build.version.sdk: "     + Build.VERSION.SDK     + "\n";
		text += "ro.build.version.release: " + Build.VERSION.RELEASE + "\n\n";

		if (params != null) {
			text += "Camera Parameters:\n";
			for (int ii = 0; ii < params.length; ++ii) {
				text += params[ii] + "\n";
			}
		} else {
			text += "Camera parameters could not be read.";
		}
        // Shown through a chooser so the user picks which app sends the report; EXTRA_EMAIL,
        // EXTRA_SUBJECT and EXTRA_TEXT are only suggestions to that app.
        Intent intent = new Intent(Intent.ACTION_SEND);

        // Add data to the intent, the receiving app will decide what to do with it.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "error-reports@scanner.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, "Android Error Report");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, "Send with"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

    protected void launchWebActivity(String host, String path, String query) {
	}

	protected void vibrate() {
        // A one-shot buzz of VIBRATE_DURATION, 200 ms, that confirms a successful decode.
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_DURATION);
	}

    protected void returnVIN(String vin) {
        Intent returnIntent = new Intent();

        // vin may be null, as with the home button; the extra is still set, so a reader gets null.
        returnIntent.putExtra(EXTRA_VIN, vin);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}

/*
 * Hosts a WebView web app and connects it with the scanner. initWebView exposes decodeFailed to
 * page JavaScript as window.android. When request code 0 returns RESULT_OK, it waits briefly for a
 * network. It then either passes the VIN to the page's TransferVIN and polls TestVINResults, or
 * calls OnHome when the VIN is null. tryLoadUrl probes a URL with an HTTP GET before loading it
 * and switches the no-connection and app-error labels. The background of progressLayout follows
 * the display rotation on resume and on configuration change, and subclasses supply the views and
 * splash resources.
 */
package com.alrivia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebActivityBase extends Activity {
	public static final String ACTION        = "com.alrivia.android.BOOK_VEHICLE";

	public static final String WEB_APP_HOST = "webapp.example";
	public static final String WEB_APP_PATH = "/evalpal/mainpage.aspx";

	protected WebView        webView;
	protected TextView       webNoConnect;
	protected TextView       webAppError;
	protected ProgressBar    webProgress;
	protected int            splashPortrait;
	protected int            splashLandscape;
	protected RelativeLayout progressLayout;
	/**
	 * Refers to this activity itself and is used for system-service lookups.
	 */
	protected final Context  context = this;
	protected boolean        jsLoad = false;
	protected boolean        webLoad = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initWebView();
    }

	@Override
	protected void onResume() {
		super.onResume();

    	WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	Display display = windowManager.getDefaultDisplay();

		orientationChange(display.getOrientation());
	}

	@Override
    protected void onPause() {
		super.onPause();
    }

	@Override
    protected void onDestroy() {
    	super.onDestroy();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == RESULT_OK) {
			Bundle  extras = data.getExtras();
			String  vinString = extras.getString(ScannerActivityBase.EXTRA_VIN);

			// Set before the connection check, so it stays true even when the alert path returns.
			jsLoad = true;
			// Trace: retries 0, 1 and 2 each sleep 250 ms and continue; at the fourth check,
			// retries is 3, so the alert shows after about one second without a network.
			int  retries = 0;
			while (!isConnected()) {
				try {
					Thread.sleep(250L);
				} catch (InterruptedException ex) {}
				if (retries++ == 3) {
					showAlert();
					return;
				}
			}

			if (vinString != null) {
				// Escape the VIN so it stays inside the JavaScript string literal.
				String  escapedVin = vinString.replace("\\", "\\\\").replace("'", "\\'");
			    // The script polls TestVINResults: -1 reports failure through
			    // window.android.decodeFailed, 1 stops, and any other value retries after 200 ms.
			    // TransferVIN receives the escaped VIN inside single quotes.
			    webView.loadUrl("javascript:"
		    		+ "function check() "
		    		+ "{ "
		    		+ "var result; "
		    		+ "result = TestVINResults(); "
		    		+ "if (result == -1) "
		    		+ "{ "
		    		+ "window.android.decodeFailed(); "
		    		+ "} else if (result == 1) "
		    		+ "{ "
		    		+ "return; "
		    		+ "} else "
		    		+ "setTimeout(check, 200); "
		    		+ "} "
			    	+ "TransferVIN('" + escapedVin + "'); "
			        + "check();");
			} else {
			    webView.loadUrl("javascript:OnHome()");
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

    	WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	Display display = windowManager.getDefaultDisplay();

		orientationChange(display.getOrientation());
	}

	protected void orientationChange(int rotation) {
		// ROTATION_180 matches no case, so the background stays as it was.
		switch (rotation) {
		case Surface.ROTATION_0:
    		progressLayout.setBackgroundResource(splashPortrait);
			break;

		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
    		progressLayout.setBackgroundResource(splashLandscape);
    		break;
		}
	}

	public void tryLoadUrl(String url) {
		HttpGet httpget = new HttpGet(url);
		DefaultHttpClient httpclient = new DefaultHttpClient();

		// webLoad becomes true only when the probe returns 200 and the WebView load is issued; an
		// exception leaves it false and shows the no-connection label.
		webLoad = false;
		if (isConnected()) {
			try {
				// The URL is fetched once as a probe on the calling thread; the WebView then
				// requests it again itself.
				HttpResponse response = httpclient.execute(httpget);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					webView.loadUrl(url);
					webLoad = true;
				} else {
					webNoConnect.setVisibility(View.INVISIBLE);
					webAppError.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				webNoConnect.setVisibility(View.VISIBLE);
				webAppError.setVisibility(View.INVISIBLE);
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		} else {
			webNoConnect.setVisibility(View.VISIBLE);
			webAppError.setVisibility(View.INVISIBLE);
		}
	}

	protected String streamToString(InputStream in) {
        StringBuffer string = new StringBuffer();
        String line = "";

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            // Each line gets a newline appended, so non-empty output always ends with one. An
            // IOException stops reading and returns the text read so far.
            while ((line = reader.readLine()) != null) {
                string.append(line + "\n");
            }
        } catch (IOException e) {
        }
        return string.toString();
    }

    /**
     * Called from the page script through the window.android bridge when TestVINResults returns
     * -1; subclasses decide what to do.
     */
    public void decodeFailed() {}

	protected void initWebView() {
		// The name "android" must match the window.android object that the injected script calls;
		// it exposes decodeFailed alone, not this activity.
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void decodeFailed() {
				WebActivityBase.this.decodeFailed();
			}
		}, "android");
		webView.getSettings().setPluginsEnabled(true);
	}

	protected boolean isConnected() {
		ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
		// Connected means there is an active network that is both available and connected; if any
		// check fails, the result is false.
		if (networkInfo == null)
			return false;
		if (!networkInfo.isAvailable())
			return false;
		if (!networkInfo.isConnected())
			return false;
		return true;
	}

	public void showAlert()	{
		(new AlertDialog.Builder(this))
		.setTitle("Network Error")
		.setMessage(
		     "Currently there is no Internet connection available for this device."
		   + "  Please check your network settings and then restart the application."
		 )
		.setNeutralButton("OK",
			new DialogInterface.OnClickListener()	{
				public void onClick(DialogInterface dialog, int which) {
					// Pressing OK closes the activity, which matches the message telling the user
					// to restart the application.
					finish();
				}
			}
		).show();
	}
}

package com.alrivia.android.niada;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrivia.android.WebActivityBase;

public class WebActivity extends WebActivityBase {
	/** Applet host. */
	public static final String WEB_APP_HOST = "webapp.example";
	/** Applet path. */
	public static final String WEB_APP_PATH = "/app/";
	/** Intent action. */
	public static final String ACTION = "com.alrivia.android.niada.BOOK_VEHICLE";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set the view.
		setContentView(R.layout.web);

		// Assign views.
		webView = (WebView)findViewById(R.id.web_view);
		webProgress = (ProgressBar)findViewById(R.id.web_progress);
		webNoConnect = (TextView)findViewById(R.id.web_no_connect);
		webAppError = (TextView)findViewById(R.id.web_app_error);
		progressLayout = (RelativeLayout)findViewById(R.id.web_progress_layout);

		// Splash screen resources.
		splashPortrait = R.drawable.niada_splash_portrait;
		splashLandscape = R.drawable.niada_splash_landscape;

		// Always call parent onCreate.
        super.onCreate(savedInstanceState);
	}


	@Override
	protected void onResume() {
		// Always call parent onResume.
        super.onResume();

        if (webView == null) {
        	initWebView();
        }

        // Go to the home page.
        if (!webLoad) {
        	tryLoadUrl("http://" + WEB_APP_HOST + WEB_APP_PATH);
        }

        if (jsLoad) {
        	jsLoad = false;
        } else {
	        // Check the Intent to see if we need to load it as well.
	        Intent intent = getIntent();
			if (intent != null) {
				String action = intent.getAction();
				String data = intent.getDataString();
				if (action.equals(ACTION)) {
					if (data != null && isWebAppUrl(data)) {
						tryLoadUrl(data);
					} else {
						finish();
					}
				}
			}
        }
	}
	
	private static boolean isWebAppUrl(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& WEB_APP_HOST.equalsIgnoreCase(uri.getHost());
	}

	@Override
	public void decodeFailed() {
		// Return to the scanner activity.
		Intent intent = new Intent(ScannerActivity.ACTION_FAIL, null);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void initWebView() {
		// Initialize the web view.
		super.initWebView();

		// Use custom WebViewClient to be notified about resource loading.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			/**
			 * React to requests initiated by web view.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Intercept request to scan result in scanner.
				if (url.startsWith("niada://scan", 0)) {
					view.loadUrl("javascript:OnHome()");
					Intent intent = new Intent(ScannerActivity.ACTION, null);
					startActivityForResult(intent, 0);
				} else {
					view.loadUrl(url);
				}

				return true;
			}

			/**
			 * Display a message to the user if the web view fails to load.
			 */
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (errorCode == ERROR_CONNECT ||
					errorCode == ERROR_HOST_LOOKUP) {
					webAppError.setVisibility(View.INVISIBLE);
					webNoConnect.setVisibility(View.VISIBLE);
					webLoad = false;
				}
			}

			/**
			 * Make sure to remove the progress bar once pages finish loading.
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				if (view.getUrl() != null) {
					progressLayout.setVisibility(View.INVISIBLE);
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			/**
			 * Display a progress bar, and remove the message for not connected
			 * and applet not available.
			 */
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// First check if the view has finished loading the page.
				if (progress == 100 && isConnected()) {
					webNoConnect.setVisibility(View.INVISIBLE);
					webAppError.setVisibility(View.INVISIBLE);
				} else {
					webProgress.setProgress(progress * 1000);
				}

				// Finally check for connectivity.
				if (!isConnected()) {
					webAppError.setVisibility(View.INVISIBLE);
					webNoConnect.setVisibility(View.VISIBLE);
					webLoad = false;
				}
			}
			/**
			 * Alert dialog box.
			 */
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(context)
					.setTitle("Alert")
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									result.confirm();
								}
							})
					.setCancelable(false)
					.create()
					.show();

				return true;
			};
		});

		tryLoadUrl("http://" + WEB_APP_HOST + WEB_APP_PATH);

		if (!webLoad) {
			showAlert();
		}
	}
}

/*
 * Checks WebActivity by reading the shadow WebView's last loaded URL and by calling its
 * WebViewClient and WebChromeClient directly to fake page events. A local HTTP server, started
 * once for the class, serves the stubs/webapp folder, and networkDown removes the active network
 * to take the offline path. Scanner launches are answered with receiveResult. The JavaScript the
 * activity builds from a scan is run in Rhino to check which page functions it calls.
 */
package com.alrivia.android.niada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.alrivia.android.ScannerActivityBase;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import webapp.WebAppServer;

/** Runs WebActivity against the web app's stand-in, which the hosts file puts at webapp.example. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	/**
	 * The page WebActivity loads on ACTION_MAIN; booking and link URLs in the tests are built on
	 * it.
	 */
	private static final String HOME = "http://webapp.example/app/";

	private static HttpServer server;

	@BeforeClass
	public static void startWebApp() throws Exception {
		// Bound on loopback port 80 so the app's URL, which names no port, reaches it.
		server = WebAppServer.start("127.0.0.1", 80, Paths.get("stubs/webapp"));
	}

	@AfterClass
	public static void stopWebApp() {
		// A delay of zero stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	private static WebActivity start(Intent intent) {
		return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
	}

	private static WebActivity start() {
		// ACTION_MAIN with no data loads the home page.
		return start(new Intent(Intent.ACTION_MAIN));
	}

	private static void networkDown() {
		Context context = RuntimeEnvironment.getApplication();
		// A null active network is what the activity treats as offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static ShadowWebView web(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.web_view));
	}

	private static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	private static void assertNetworkAlertFinishes(Activity activity) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network Error", shadowOf(alert).getTitle().toString());
		// The neutral button finishes the activity once the main looper runs its click.
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void opensTheWebApp() {
		WebActivity activity = start();
		assertEquals(HOME, web(activity).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, visibility(activity, R.id.web_no_connect));
		assertEquals(View.INVISIBLE, visibility(activity, R.id.web_app_error));
		// No alert is shown while the network is up.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withoutNetworkShowsNoConnectionAndAlert() {
		networkDown();
		WebActivity activity = start();
		// Offline, nothing is loaded; the no-connection view and the alert take the page's place.
		assertNull(web(activity).getLastLoadedUrl());
		assertEquals(View.VISIBLE, visibility(activity, R.id.web_no_connect));
		assertNetworkAlertFinishes(activity);
	}

	@Test
	public void missingPageShowsAppError() {
		// The server answers 404 for this path, and the activity shows its app-error view.
		WebActivity activity = start(new Intent(WebActivity.ACTION).setData(android.net.Uri.parse("http://webapp.example/none")));
		assertEquals(View.VISIBLE, visibility(activity, R.id.web_app_error));
		assertEquals(View.INVISIBLE, visibility(activity, R.id.web_no_connect));
	}

	@Test
	public void splashFollowsTheDisplay() {
		WebActivity activity = start();
		View layout = activity.findViewById(R.id.web_progress_layout);
		// The splash background follows the display, portrait at the default rotation.
		assertEquals(R.drawable.niada_splash_portrait, shadowOf(layout.getBackground()).getCreatedFromResId());
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		shadowOf(display).setRotation(Surface.ROTATION_90);
		// The Configuration passed is empty, so the switch to landscape has to come from the
		// display rotation.
		activity.onConfigurationChanged(new Configuration());
		assertEquals(R.drawable.niada_splash_landscape, shadowOf(layout.getBackground()).getCreatedFromResId());
	}

	@Test
	public void pageEventsUpdateTheScreen() {
		WebActivity activity = start();
		WebView view = activity.findViewById(R.id.web_view);
		// Shown by hand so the test can see progress 100 hide it.
		activity.findViewById(R.id.web_app_error).setVisibility(View.VISIBLE);
		web(activity).getWebChromeClient().onProgressChanged(view, 40);
		// The bar counts a thousand steps per percent, so 40 becomes 40000.
		assertEquals(40000, ((ProgressBar) activity.findViewById(R.id.web_progress)).getProgress());
		web(activity).getWebChromeClient().onProgressChanged(view, 100);
		assertEquals(View.INVISIBLE, visibility(activity, R.id.web_app_error));

		// -2 is WebViewClient.ERROR_HOST_LOOKUP, which brings up the no-connection view.
		web(activity).getWebViewClient().onReceivedError(view, -2, "host lookup", HOME);
		assertEquals(View.VISIBLE, visibility(activity, R.id.web_no_connect));

		// A finished page hides the splash and progress layout.
		web(activity).getWebViewClient().onPageFinished(view, HOME);
		assertEquals(View.INVISIBLE, visibility(activity, R.id.web_progress_layout));

		// An array, so the anonymous receiver can write the outcome.
		final boolean[] confirmed = { false };
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult done) {
				confirmed[0] = done.getResult();
			}
		});
		// Returning true means the activity shows its own dialog rather than the WebView's.
		assertTrue(web(activity).getWebChromeClient().onJsAlert(view, HOME, "Saved", result));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(alert).getMessage().toString());
		// Clicking the positive button confirms the JsResult once the looper runs, which the
		// receiver records.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(confirmed[0]);
	}

	@Test
	public void scanLinkStartsTheScanner() {
		WebActivity activity = start();
		WebView view = activity.findViewById(R.id.web_view);
		// The scan link is not loaded; OnHome() is run in the page and the scanner is started for
		// a result.
		assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(view, "niada://scan"));
		assertEquals("javascript:OnHome()", web(activity).getLastLoadedUrl());
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ScannerActivity.ACTION, scan.getAction());

		// Links other than the scan link are loaded into the view.
		web(activity).getWebViewClient().shouldOverrideUrlLoading(view, HOME + "next.html");
		assertEquals(HOME + "next.html", web(activity).getLastLoadedUrl());
	}

	@Test
	public void bookVehicleOpensOnlyWebAppUrls() {
		// A booking URL under the app's home, carrying a VIN, is loaded as given.
		String url = HOME + "?vin=1HGCM82633A004352";
		WebActivity activity = start(new Intent(WebActivity.ACTION).setData(android.net.Uri.parse(url)));
		assertEquals(url, web(activity).getLastLoadedUrl());
		assertFalse(activity.isFinishing());

		// A URL on another host finishes the activity.
		WebActivity other = start(new Intent(WebActivity.ACTION).setData(android.net.Uri.parse("http://other.example/app/")));
		assertTrue(other.isFinishing());
	}

	/** Follows the page's scan link and answers the scanner's start with the VIN. */
	private static void scanned(Activity activity, String vin) {
		WebView view = activity.findViewById(R.id.web_view);
		web(activity).getWebViewClient().shouldOverrideUrlLoading(view, "niada://scan");
		// Answers the scanner start that the scan link just made.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(ScannerActivityBase.EXTRA_VIN, vin));
	}

	/** Runs a script as the page would, with a TestVINResults that answers 1; returns the page calls in order. */
	private static String runInPage(String script) {
		org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
		try {
			// Rhino's interpreter runs the script without generating Java classes.
			js.setInterpretedMode(true);
			Scriptable page = js.initStandardObjects();
			// These record each call in calls; TestVINResults returns 1, not -1, so the
			// decode-failed branch is skipped.
			js.evaluateString(page, "var calls = ''; function TransferVIN(vin) { calls += 'TransferVIN(' + vin + ') '; }"
					+ " function TestVINResults() { calls += 'TestVINResults() '; return 1; }", "page", 1, null);
			// Drops the javascript: prefix so Rhino gets only the script body.
			js.evaluateString(page, script.substring("javascript:".length()), "script", 1, null);
			return page.get("calls", page).toString();
		} finally {
			// Paired with enter in finally, so a throwing script still leaves the thread's Rhino
			// context.
			org.mozilla.javascript.Context.exit();
		}
	}

	@Test
	public void scannedVinGoesIntoThePage() {
		WebActivity activity = start();
		// In Java this is O'1\ with a quote and a backslash, so the built script must escape both
		// for TransferVIN to get the text unchanged.
		scanned(activity, "O'1\\");
		String script = web(activity).getLastLoadedUrl();
		assertTrue(script.startsWith("javascript:"));
		assertEquals("TransferVIN(O'1\\) TestVINResults() ", runInPage(script));
		// A -1 from TestVINResults calls the bridge's decodeFailed, which the last test shows
		// restarts the scanner.
		assertTrue(script.contains("result = TestVINResults(); if (result == -1) { window.android.decodeFailed(); }"));

		// A null VIN, as the scanner's home button returns, sends the page to OnHome.
		scanned(activity, null);
		assertEquals("javascript:OnHome()", web(activity).getLastLoadedUrl());

		networkDown();
		// Offline, the VIN is dropped: OnHome runs and the network alert finishes the activity.
		scanned(activity, "1HGCM82633A004352");
		assertEquals("javascript:OnHome()", web(activity).getLastLoadedUrl());
		assertNetworkAlertFinishes(activity);
	}

	@Test
	public void failedDecodeRestartsTheScanner() throws Exception {
		WebActivity activity = start();
		Object bridge = web(activity).getJavascriptInterface("android");
		// The bridge named android is a separate object, so the page sees the bridge's methods
		// rather than the activity's.
		assertFalse(bridge instanceof Activity);
		Method decodeFailed = bridge.getClass().getMethod("decodeFailed");
		// setAccessible lets the call through even when the bridge class is not public.
		decodeFailed.setAccessible(true);
		decodeFailed.invoke(bridge);
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The scanner restarts with ACTION_FAIL, which shows its decode-failed label.
		assertEquals(ScannerActivity.ACTION_FAIL, scan.getAction());
	}
}

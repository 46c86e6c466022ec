/*
 * Shows a WebView screen and decides where each of its navigations goes. onCreate sets up the
 * WebView and attaches a chrome client, a page client and a download handler. It then picks the
 * first page from an intent extra, from saved state, or from a string resource. PageWebViewClient
 * sends every navigation through handleUrl, which hands special schemes to other apps and decides
 * which links load in place. Page start and finish toggle the loading flag behind the refresh menu
 * item and record currentUrl, which refresh and the offline dialog reuse. ChromeClient keeps
 * pending geolocation callbacks in fields until onRequestPermissionsResult answers them, and the
 * resumed flag gates the offline dialog.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html143788 extends AndromoActivity {
	/**
	 * One static instance is shared by every instance of this activity; isFeatureEnabled asks it
	 * with the key "none".
	 */
	private static AndromoActivity.FeatureGate helper = new AndromoActivity.FeatureGate();
	/**
	 * Fine and coarse location are requested together, and onRequestPermissionsResult counts the
	 * request as granted only when every result comes back granted.
	 */
	private static String[] LOCATION_PERMISSIONS = {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Assigned in onCreateOptionsMenu and null until the menu exists, which is why each use checks
	 * it first.
	 */
	MenuItem refreshItem;
	WebView webView;
	private int lastIndex = -1;
	/**
	 * True between onResume and onPause; showOfflineDialog only shows a dialog while this is true.
	 */
	private boolean resumed;
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so that a menu
	 * built mid-load still shows the refresh item expanded.
	 */
	private boolean loading = false;

	/**
	 * When true, handleUrl opens in other apps any link that UrlUtils.shouldLoadInWebView rejects;
	 * when false, sms and smsto links go through launchIntentForScheme instead, and other links
	 * fall through to the WebView.
	 */
	private boolean externalOpenEnabled = true;
	/**
	 * While false, the WebView geolocation setting stays off and ChromeClient denies every
	 * geolocation prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Set together with pendingGeoOrigin when a geolocation prompt needs a runtime permission
	 * request; onRequestPermissionsResult answers it and then clears both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	protected final boolean isFeatureEnabled() {
		return helper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html143788_activity_title);
	}

	@Override
	protected final String getScreenName() {
		return "HTML Archive";
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Holds the position of this class's name in R.array.activity_000_classes, or -1 when no entry
	 * matches; it is resolved once in onCreate.
	 */
	int classIndex = -1;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (classIndex == -1) {
			String[] classes = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String pkg = getPackageName() + ".";
			classIndex = -1;
			for (int i = 0, n = classes.length; i < n; i++) {
				// Each entry is prefixed with the package name and a dot, so with the package
				// "com.dalvitix.christianlyrics.donmoen" the entry "Html143788" matches this
				// class.
				if (className.equals(pkg + classes[i])) {
					classIndex = i;
					break;
				}
			}
		}
		setActivityTitle(R.string.Html143788_activity_title);

		// The CookieSyncManager instance has to exist before onResume, onPause and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		// WebViewClient must be set BEFORE calling loadUrl!
		webView.setWebChromeClient(new ChromeClient());
		// Only the WebView setting depends on this flag; prompts are still refused separately in
		// ChromeClient when the flag is off.
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are kept under the app's own data folder, named after the package.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie control only exist from Lollipop on, so older
		// devices skip both calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// added in API level 8
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// The on-screen zoom buttons are always hidden, so pinch zoom is the only zoom the user
		// gets even when zoomEnabled is true.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Tries an app that views this URL and MIME type, and falls back to
				// IntentUtils.openExternally when none exists.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException x) {
					IntentUtils.openExternally(webView.getContext(), url);
				}
			}
		});

		// Check intent for navigation page, first
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.dalvitix.christianlyrics.donmoen.NAVIGATION_PAGE");
		}
		if (navigationPage != null && navigationPage.equals("") == false) {
			// Load navigation page instead of default
			String url = "file:///android_asset/Html143788" + navigationPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// Restores the history that onSaveInstanceState wrote into the same bundle.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html143788_webview_content));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView history into the bundle that onCreate later passes to restoreState.
		webView.saveState(outState);
	}

	private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only the location request while a geolocation prompt is pending; any other
		// request code goes to the superclass.
		if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean granted = false;
			// An empty results array, as when the request is interrupted, is counted as denied.
			if (grantResults.length > 0) {
				granted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			// The last argument false stops the WebView from keeping the answer, so the origin is
			// asked again next time.
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private String currentUrl;

	private final class ChromeClient extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB yields a quota of 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// When both permissions are already held, the origin is allowed at once and no request
			// is made.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Html143788.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Html143788.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before any dialog or request because the answer arrives later, either in
			// onRequestPermissionsResult or in the dialog listeners below.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// Shows an explanation first when the system says either permission needs one; OK
			// moves on to the real request, while Cancel or dismissing the dialog denies the
			// origin.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html143788.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Html143788.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Html143788.this, LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};
				new android.support.v7.app.AlertDialog.Builder(Html143788.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener)
						.create().show();
			} else {
				ActivityCompat.requestPermissions(Html143788.this, LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST_CODE);
			}
		}

	}

	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Holds the last URL that handleUrl dealt with, so that a later navigation to about:blank
		 * can replay it.
		 */
		String lastUrl = "";

		/**
		 * Reacts only when the failing URL is the page in currentUrl, so failed images and scripts
		 * are ignored. It swaps the page for about:blank, which onPageStarted does not record, so
		 * Retry can still reload the page that failed. The dialog is shown only while the activity
		 * is resumed and not finishing.
		 */
		private void showOfflineDialog(final WebView view, String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html143788.this);
					alert.setTitle("No Internet connection");
					alert.setMessage("Please check your connection and try again.");
					alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int whichButton) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					alert.create().show();
				}
			}
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// "about:blank" is not remembered as the current page
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			// Sets the flag before expanding the refresh item, so a menu created later still sees
			// that a load is in progress.
			loading = true;
			updateRefreshItem();
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				// Collapses the refresh item's action view that updateRefreshItem expanded while
				// the page loaded.
				MenuItemCompat.collapseActionView(refreshItem);
			}

			// Sync session cookies to persistent cookies
			CookieSyncManager.getInstance().sync();

			// Keep "about:blank" out of the history
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
			// Older callback, used before API 23; the request-based overload below serves newer
			// devices, and both feed the same dialog logic.
			showOfflineDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showOfflineDialog(view, request.getUrl().toString());
		}

		/**
		 * Records the target in lastUrl before trying, so about:blank handling can replay it; an
		 * errorResId of 0 suppresses the toast. The returned success flag is ignored by handleUrl,
		 * which returns true either way.
		 */
		private boolean launchIntentWithAction(String action, Uri targetUri, int errorResId) {
			lastUrl = targetUri.toString();
			try {
				Intent intent = new Intent(action, targetUri);
				startActivity(intent);
				return true;
			} catch (Exception x) {
				if (errorResId != 0) {
					Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Works like launchIntentWithAction but builds the intent with IntentUtils.createIntent
		 * and always shows the same failure message.
		 */
		private boolean launchIntentForScheme(Uri uri, String originalScheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, originalScheme);
				startActivity(intent);
				return true;
			} catch (Exception x) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed here, so nothing loads.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The newer overload passes the request's URI to the same handleUrl, so both paths
			// behave alike.
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Returns false to let the WebView load the URI itself and true when the URI is handled
		 * here. The checks run in order: app URIs, tel, sms only when external opening is off,
		 * mailto, geo, market, vnd.youtube, then the external-open branch, and finally the asset
		 * and about:blank cases.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UrlUtils.isAppUri(uri)) {
				if (!IntentUtils.openAppUri(Html143788.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// The tel link is converted to a dial URI, and ACTION_DIAL only opens the dialer
				// with the number filled in rather than placing the call.
				final Uri telTargetUri = UriUtils.rewrite(UrlUtils.toDialUri(uri), 5432);
				launchIntentWithAction(Intent.ACTION_DIAL, telTargetUri, R.string.dialer_not_available);
				return true;
			}

			// When externalOpenEnabled is true, sms links skip this branch and reach the
			// external-open branch below.
			if (!externalOpenEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				final Uri smsTargetUri = UriUtils.rewrite(uri, 5432);
				launchIntentForScheme(smsTargetUri, scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				final Uri mailtoTargetUri = UriUtils.rewrite(uri, 5418);
				launchIntentWithAction(Intent.ACTION_VIEW, mailtoTargetUri, R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				final Uri geoTargetUri = UriUtils.rewrite(uri, 5418);
				launchIntentWithAction(Intent.ACTION_VIEW, geoTargetUri, R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				final Uri marketTargetUri = UriUtils.rewrite(uri, 5432);
				launchIntentWithAction(Intent.ACTION_VIEW, marketTargetUri, R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				final Uri youtubeTargetUri = UriUtils.rewrite(uri, 5383);
				launchIntentWithAction(Intent.ACTION_VIEW, youtubeTargetUri, R.string.no_app_found_to_open_url);
				return true;
			}

			// Links that UrlUtils says belong in the WebView return false. Others are converted
			// and opened outside, with a toast when no app can take them. Any other exception
			// thrown during conversion drops to the report code below.
			if (externalOpenEnabled) {
				Uri targetUri = null;
				try {
					if (UrlUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					targetUri = UriUtils.toExternalUri(uri);
					String targetUrl = targetUri.toString();

					try {
						IntentUtils.openExternally(view.getContext(), targetUrl);
					} catch (ActivityNotFoundException x) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = targetUrl;
					return true;
				} catch (Exception x) {
				}

				// Opening failed: report the URL
				if (UrlUtils.shouldLoadInWebView(uri)) {
					final String targetUrl = UrlUtils.toDisplayString(uri);
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.shortenForDisplay(targetUrl)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				} else if (targetUri != null) {
					final String targetUrl = targetUri.toString();
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(targetUri)), Toast.LENGTH_SHORT).show();
					lastUrl = targetUrl;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}

				return true;
			}

			// Reached only when externalOpenEnabled is false, since the branch above always
			// returns.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Handle the previous URL again instead of the blank page
				Uri lastUri = Uri.parse(lastUrl);
				boolean isSpecialUrl = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("andromo".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme)) {
						isSpecialUrl = true;
					}
				}
				if (isSpecialUrl) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// Let the WebView load it
			lastUrl = url;
			return false;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the BACK key and there's a history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// If it wasn't the BACK key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// If a load started before the menu existed, onPageStarted found refreshItem null, so the
		// item is expanded here instead.
		if (loading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			// The refresh item stays expanded for as long as a page is loading.
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// currentUrl is preferred because after an offline error the WebView shows
				// about:blank, and reload would only reload that blank page.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// WebView.onPause is called through invokeWebViewMethod, so it is skipped when the method
		// cannot be found.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// Clearing the flag keeps showOfflineDialog from opening a dialog while the activity is in
		// the background.
		resumed = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resumes the WebView by reflection, mirroring the pause in onPause, before cookie syncing
		// restarts.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
	}

	/**
	 * Looks up a public method of WebView by name with no arguments and calls it on webView.
	 * Nothing happens when webView is null, when no such method exists, or when the call throws.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
}

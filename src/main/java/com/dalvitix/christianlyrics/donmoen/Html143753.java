/*
 * A single screen that hosts a WebView and shows a bundled asset page, a restored session or a
 * default start page. It routes tapped links by scheme to dialers, mail, maps, store or other
 * apps, and shows a retry dialog when the current page fails to load. MainWebViewClient keeps
 * currentUrl, loading and lastUrl up to date, and the refresh menu item reads them to start or
 * stop its indicator and to reload. MainChromeClient parks a geolocation callback in
 * pendingGeoCallback and pendingGeoOrigin, and onRequestPermissionsResult resolves it under
 * request code 1. Pause and resume forward to the WebView by reflection and flip the resumed flag,
 * which gates the error dialog.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.Manifest;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html143753 extends AndromoActivity {


	@Override
	protected final boolean isFeatureEnabled() {
		// Delegates to the shared static gate with the key "none", passing this activity as the
		// context.
		return featureGate.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getScreenName() {
        return "HTML Archive";
    }

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html143753_activity_title);
	}

	int navigationIndex = -1;
	private int pendingIndex = -1;
	/**
	 * Last URL, other than about:blank, that a page started loading; the error filter, the Retry
	 * button and the Refresh item all use it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the error dialog is only built while this is true and the
	 * activity is not finishing.
	 */
	private boolean resumed;
	/**
	 * When true, handleUrl sends URLs that should not load in place to outside apps, and sms/smsto
	 * links skip the launchUri path.
	 */
	private boolean handleExternalSchemes = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can still
	 * show the indicator.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomSupported = true;
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, so every indicator call checks it first.
	 */
	MenuItem refreshMenuItem;

	/**
	 * Both permissions are requested together with code 1, and onRequestPermissionsResult needs
	 * every result granted.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Held while the system permission dialog is open and cleared once onRequestPermissionsResult
	 * answers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private static AndromoActivity.FeatureGate featureGate = new AndromoActivity.FeatureGate();

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html143753_activity_title);
		// Creates the sync manager that onPageFinished, onPause and onResume later fetch with
		// getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new MainChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true );
		webView.setWebViewClient(new MainWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps HTML5 database files under the app's own databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On API 21 and up, mixed content is allowed in compatibility mode and third-party
			// cookies are accepted for this view.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// One flag drives all four zoom and viewport settings; the on-screen zoom buttons stay
		// hidden while pinch zoom still works.
		webView.getSettings().setBuiltInZoomControls(zoomSupported);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomSupported);
		webView.getSettings().setLoadWithOverviewMode(zoomSupported);
		webView.getSettings().setUseWideViewPort(zoomSupported);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				// Downloads are handed to whatever app views the given MIME type; if none exists,
				// the URL is opened externally instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException e) {
					IntentUtils.openExternally(webView.getContext(), url);
				}
			}
		});


		String navigationUrl = "";

		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, which the null check below
			// covers.
			navigationUrl = intent.getStringExtra("com.dalvitix.christianlyrics.donmoen.NAVIGATION_PAGE");
		}
		if (navigationUrl != null && !navigationUrl.equals("")) {
			webView.loadUrl("file:///android_asset/Html143753" + navigationUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html143753_webview_content));
		}

		AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdPlacement.BannerPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Stores the back/forward list so onCreate can restore it, though only when no navigation
		// extra is given.
		webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Code 1 matches the requestPermissions calls made from MainChromeClient.
		switch (requestCode) {
			case 1:
				if (this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
					boolean granted = true;
					// An empty result array counts as a denial, and so does any single denied
					// entry: {GRANTED, DENIED} gives false.
					if (grantResults.length > 0) {
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								granted =false;
								break;
							}
						}
					} else {
						granted = false;
					}
					// The last argument false tells the WebView not to remember this decision for
					// the origin.
					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					this.pendingGeoCallback = null;
					this.pendingGeoOrigin = null;
					break;
				}
				// No pending geolocation request: fall through to the default handling
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Expands the refresh item's action view as a busy indicator; onPageFinished collapses it
	 * again.
	 */
	protected final void startLoadingIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private final class MainWebViewClient extends WebViewClient {
		/**
		 * Last URL this client routed; an about:blank request replays it.
		 */
		String lastUrl = "";

		private void handleError(WebView view, String url) {
			// Ignores errors for subresources or for pages other than the one being shown.
			if (currentUrl == null || !currentUrl.equals(url)) return;

			// This is an error for the view URL we're currently on
			view.loadUrl("about:blank");
			if (resumed && !isFinishing()) {
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html143753.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (currentUrl != null)
							view.loadUrl(currentUrl);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Both error callbacks funnel into handleError with the failing URL as a string.
			handleError(view, request.getUrl().toString());
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleError(view, failingUrl);
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Blank pages are excluded so that currentUrl still points at the real page for Retry
			// and Refresh.
			if (!url.equals("about:blank"))
				currentUrl = url;
			loading = true;
			startLoadingIndicator();
		}
		
		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			MenuItem item = refreshMenuItem;
			if (item != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(item);
			}
			// Flushes cookies to storage after each page finishes.
			CookieSyncManager.getInstance().sync();
			// Drops the history once the blank error page loads, so Back does not step into the
			// failed page.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed: it is recorded and nothing loads.
			if (url != null && !url.equals(""))
				return handleUrl(view, Uri.parse(url));
			else {
				lastUrl = url;
				return true;
			}
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Returns true only if an activity started; the toast is skipped when the resource id is
		 * 0. lastUrl is set even when the launch fails.
		 */
		private boolean launchAction(String action, Uri uri, int toastResourceId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (toastResourceId != 0)
					Toast.makeText(getApplicationContext(), toastResourceId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Builds the intent through IntentUtils for the given scheme and shows a fixed toast if no
		 * app accepts it.
		 */
		private boolean launchUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}


		/**
		 * Returns true when the URL was dealt with here, so the WebView does not load it, and
		 * false to let it load in place. App URIs are checked first, then the fixed schemes, then
		 * the external-scheme branch.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			// Handle a custom scheme
			if (UrlUtils.isAppUri(uri)) {
				// The link is consumed whether or not opening succeeds; failure only produces a
				// toast.
				if (!IntentUtils.openAppUri(Html143753.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UrlUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			// Each scheme branch returns true whatever the launch outcome, so the WebView never
			// tries to load these URIs itself.
			if ("tel".equals(scheme)) {
				launchAction(android.content.Intent.ACTION_DIAL, UriUtils.rewrite(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUri(UriUtils.rewrite(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchAction(android.content.Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchAction(android.content.Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchAction(android.content.Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchAction(android.content.Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			if (handleExternalSchemes) {
				Uri targetUri = null;
				String targetUrl = null;
				// URLs meant for the WebView return false here. Others are converted and opened
				// outside, and any exception drops to the toasts below.
				try {
					if (UrlUtils.shouldLoadInWebView(uri)) {
						lastUrl = uriString;
						return false;
					}
					targetUri = UriUtils.toExternalUri(uri);
					targetUrl = targetUri.toString();
					try {
						IntentUtils.openExternally(view.getContext(), targetUrl);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = targetUrl;
					return true;
				} catch (Exception ex) {
				}

				// The toast picks the most specific URL available: the original one if it belongs
				// in the WebView, else the converted target, else the original.
				if (UrlUtils.shouldLoadInWebView(uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UrlUtils.shortenForDisplay(
											UrlUtils.toDisplayString(uri))),
							Toast.LENGTH_SHORT).show();
					lastUrl = uriString;
				} else if (targetUri != null) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UrlUtils.toDisplayString(targetUri)),
							Toast.LENGTH_SHORT).show();
					lastUrl = targetUrl;
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UrlUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
					lastUrl = uriString;
				}

				return true;
			} else {
				// This exact asset URL always loads in place.
				if ("file:///android_asset/webkit/".equals(uriString))
					return false;
				else if ("about:blank".equalsIgnoreCase(uriString)) {
					Uri uriToLoad = Uri.parse(lastUrl);
					boolean schemeFound = false;
					if (uriToLoad != null) {
						String lastScheme = uriToLoad.getScheme();
						if ("andromo".equals(lastScheme) ||
								"tel".equals(lastScheme) ||
								"mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) ||
								"market".equals(lastScheme) ||
								"vnd.youtube".equals(lastScheme) ||
								"sms".equals(lastScheme) ||
								"smsto".equals(lastScheme))
							schemeFound = true;
					}
					if (schemeFound)
						handleUrl(view, uriToLoad);
					else
						view.loadUrl(lastUrl);

					return true;
				}

				// Records the URL and lets the WebView load it itself.
				lastUrl = uriString;
				return false;
			}
		}

	};

	private final class MainChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Provides an opportunity to increase the database quota for a specific
			// web page, as described in the HTML5 client-side database documentation
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// When geolocation is disabled, every origin is denied at once.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(
						Html143753.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(
						Html143753.this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					callback.invoke(origin, true, false);
				else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// If no rationale is needed, the system dialog is shown directly. Otherwise an
					// explanation dialog comes first: OK requests the permissions, while Cancel or
					// dismissing it denies through the stored callback.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(
							Html143753.this,
							Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(
							Html143753.this,
							Manifest.permission.ACCESS_COARSE_LOCATION))
						ActivityCompat.requestPermissions(
								Html143753.this,
								LOCATION_PERMISSIONS,
								1);
					else {
						final String message = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Html143753.this,
												LOCATION_PERMISSIONS,
												1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html143753.this);
						builder.setMessage(message)
								.setPositiveButton(android.R.string.ok, dialogListener)
								.setNegativeButton(android.R.string.cancel, dialogListener)
								.setOnCancelListener(cancelListener)
						.create().show();
					}
				}
			} else
				callback.invoke(origin, false, false);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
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
		refreshMenuItem = menu.findItem(R.id.refresh);
		// A page may already be loading when the menu is built, so the indicator has to be started
		// here.
		if (loading)
			startLoadingIndicator();
	    return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    	case R.id.refresh:
	    		if (webView != null) {
					// Loading currentUrl instead of reload() refetches the failed page after an
					// error has left about:blank on screen.
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
	    				webView.reload();
	    		}
	    		return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView along with the activity; the name is resolved by reflection.
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
		// Cleared so load errors during pause produce no dialog.
		resumed = false;
	}

	/**
	 * Called just before the activity is destroyed
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the WebView through the same reflective helper used in onPause.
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
		// Loads the content banner again after the base class refresh.
		AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdPlacement.BannerPlacement.CONTENT);
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; a null webView, a missing
	 * method or a failed call all do nothing.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
}

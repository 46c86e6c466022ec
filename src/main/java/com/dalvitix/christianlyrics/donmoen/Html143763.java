/*
 * Hosts a WebView that shows a local asset page, a saved session or a default URL from resources,
 * with the activity tracking load progress for the menu's refresh item. Links with special schemes
 * (phone, SMS, mail, maps, store, video, app URIs) are handed to other apps through intents, and
 * ordinary links load in place. A failed main-page load blanks the view and offers a retry dialog,
 * using the current-page URL that the navigation client keeps. Location prompts from pages run
 * through the runtime-permission flow, with the WebView's callback parked in fields until
 * onRequestPermissionsResult answers it.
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
import android.view.MenuInflater;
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
import java.lang.reflect.Method;

public class Html143763 extends AndromoActivity {
	WebView webView;

	int lastRequest = -1;
	private int lastIndex = -1;

	/**
	 * Fine and coarse location are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Static, so every instance of this activity shares one gate; isFeatureEnabled asks it about
	 * the key "none".
	 */
	private static AndromoActivity.FeatureGate activityHelper = new AndromoActivity.FeatureGate();
	/**
	 * When true, handleUri sends most links out of the app instead of loading them in the WebView.
	 */
	private boolean externalLinks = false;
	/**
	 * True only between onResume and onPause, so the load-error dialog is not shown while the
	 * activity is in the background.
	 */
	private boolean resumed;
	/**
	 * Set while a page loads, so a menu created mid-load can still show the refresh item as busy.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Last page that started loading other than about:blank; refresh and the error dialog's retry
	 * reload it.
	 */
	private String currentUrl;
	MenuItem refreshItem;
	/**
	 * Geolocation callback and origin parked while a permission request or rationale dialog is
	 * open; both are cleared once answered.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;


	@Override
	protected final boolean isFeatureEnabled() {
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html143763_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html143763_activity_title);

		// CookieSyncManager must exist before onPause and onResume call getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PermissionChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebNavigationClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content and third-party cookies can only be set this way from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Pinch zoom stays on while the on-screen zoom buttons are hidden; the same flag also
		// turns on wide viewport and overview mode.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads open through an app registered for the URL and MIME type; if none
				// exists, the URL goes to the generic external opener.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openExternally(webView.getContext(), url);
				}
			}
		});

		String navPage = "";
		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			// getStringExtra gives null when the extra is absent, which the check below treats
			// like an empty value.
			navPage = activityIntent.getStringExtra("com.dalvitix.christianlyrics.donmoen.NAVIGATION_PAGE");
		}

		// Load the url.
		if (navPage != null && !navPage.equals("")) {
			String pageUrl = "file:///android_asset/Html143763" + navPage;
			webView.loadUrl(pageUrl);

		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html143763_webview_content));
		}

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.BannerPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate so history and page survive recreation.
		webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 1 with a parked callback is handled here. An empty result array, as
		// from an interrupted request, denies; e.g. [GRANTED, DENIED] also denies because every
		// entry must be granted.
		if (requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
			boolean allow = false;
			if (grantResults.length > 0) {
				allow = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allow = false;
						break;
					}
				}
			}
			// retain is false, so the WebView will prompt again for this origin next time.
			pendingCallback.invoke(pendingOrigin, allow, false);
			pendingCallback = null;
			pendingOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	protected final void showRefreshing() {
		if (refreshItem != null) {
			// Expanding the refresh item's action view marks it as busy; before the menu exists
			// there is no item to expand.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and only leaves the activity when there is
		// none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Kept so page callbacks can expand or collapse it later.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == R.id.refresh) {
			if (webView != null) {
				// Reloads the tracked page rather than the WebView's current one, which may be the
				// about:blank page left by a load error.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Looked up by name at run time; see invokeWebViewMethod.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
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
		// Reloads the content banner in the same container that onCreate fills.
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.BannerPlacement.CONTENT);
	}

	/**
	 * Chrome client that grows web database quota and answers page location requests.
	 */
	private final class PermissionChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the page's estimate, e.g. an estimate of 5,000,000 bytes yields a
			// 10,000,000-byte quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
													   final GeolocationPermissions.Callback callback) {
			// With geolocation off every request is refused; with it on and both permissions held
			// it is allowed at once.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html143763.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| android.support.v4.content.ContextCompat.checkSelfPermission(Html143763.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					pendingCallback = callback;
					pendingOrigin = origin;

					// With no rationale to show, the system request goes out directly; otherwise
					// an explanation dialog comes first and its OK button sends the same request.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html143763.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Html143763.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Html143763.this, locationPermissions, 1);
					} else {
						final String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								// OK leaves the callback parked for onRequestPermissionsResult;
								// Cancel and dismissal deny straight away.
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html143763.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingCallback.invoke(pendingOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingCallback.invoke(pendingOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html143763.this)
								.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
								.setOnCancelListener(onCancelListener);
						builder.create().show();
					}
				} else {
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Navigation client that drives the loading state, error recovery and the routing of clicked
	 * links.
	 */
	private final class WebNavigationClient extends WebViewClient {
		/**
		 * Last destination handled, used to return from about:blank and replayed through handleUri
		 * when it had a special scheme.
		 */
		String lastUrl = "";

		private void handleLoadError(final WebView view, String url) {
			// Only a failure of the main page counts; failing sub-resources have other URLs and
			// are ignored.
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");  // Stop loading the page.
				// The dialog is only built when the activity is in the foreground and not
				// finishing.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html143763.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so currentUrl keeps pointing at the page that failed and
			// retry can reload it.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			showRefreshing();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies after each page so they persist across sessions.
			CookieSyncManager.getInstance().sync();

			// Clear history once the blank page has loaded.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// API 24+ variant, routed to the same handler as the string form.
			handleLoadError(view, (request.getUrl().toString()));
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Empty or null URLs are swallowed: true keeps the WebView from loading them.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				return handleUri(view, Uri.parse(url));
			}
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUri(view, request.getUrl());
		}

		/**
		 * Records the URI before launching so a later about:blank can replay it; a messageId of 0
		 * means no toast on failure.
		 */
		private boolean launchIntent(String action, Uri uri, int messageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (messageId != 0) {
					Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean launchUriWithApp(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				// IntentUtils builds the intent from the URI and its scheme; any failure shows the
				// generic no-app toast.
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the link was dealt with outside the WebView and false to let the
		 * WebView load it. The checks run in a fixed order: app URIs, then each special scheme,
		 * then external-link mode, then the asset and blank pages, then the default. Callers of
		 * launchIntent ignore its result, so those branches report true even when no app opened.
		 */
		private boolean handleUri(final WebView view, final Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UrlUtils.isAppUri(uri)) {
				if (!IntentUtils.openAppUri(Html143763.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// Dial is used, not call, so the user confirms the number in the dialer.
				launchIntent(Intent.ACTION_DIAL, UriUtils.rewrite(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// With external links on, SMS links skip this branch and go through the external-link
			// block below.
			if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriWithApp(UriUtils.rewrite(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// With external links on, every remaining URL leaves the WebView except the pages that
			// shouldLoadInWebView accepts, which load in place.
			if (externalLinks) {
				Uri intentUri = null;
				String intentUrl = null;

				try {
					// Pages that UrlUtils accepts for in-app display stay in the WebView even in
					// external mode.
					if (UrlUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}

					intentUri = UriUtils.toExternalUri(uri);
					intentUrl = intentUri.toString();

					try {
						IntentUtils.openExternally(view.getContext(), intentUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = intentUrl;
					return true;
				} catch (Exception e) {
					// Report the failure with the most specific URL available.
					if (UrlUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UrlUtils.shortenForDisplay(UrlUtils.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else if (intentUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(intentUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = intentUrl;
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					return true;
				}
			}

			// This exact asset URL is always left to the WebView.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			if ("about:blank".equalsIgnoreCase(url)) {
				// Return to the last URL, handling it again if it used a special scheme.
				Uri lastUri = Uri.parse(lastUrl);
				// e.g. after a "tel" link sent the user to the dialer, about:blank re-runs the
				// dial intent; a plain web lastUrl is simply reloaded.
				boolean handled = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					handled = "andromo".equals(lastScheme)
						|| "tel".equals(lastScheme)
						|| "mailto".equals(lastScheme)
						|| "geo".equals(lastScheme)
						|| "market".equals(lastScheme)
						|| "vnd.youtube".equals(lastScheme)
						|| "sms".equals(lastScheme)
						|| "smsto".equals(lastScheme);
				}

				if (handled) {
					handleUri(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// Any other URL loads in place and becomes the return target for about:blank.
			lastUrl = url;
			return false;
		}
	}
	@Override
	protected final String getScreenName() {
		return "HTML Archive";
	}

	/**
	 * Calls a public no-argument WebView method by name; if it does not exist or throws, nothing
	 * happens and the lifecycle continues.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException ignored) {
			} catch (InvocationTargetException ignored) {
			} catch (IllegalAccessException ignored) {
			}
		}
	}


}

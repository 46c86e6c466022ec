/*
 * Shows one screen built around a WebView that loads either a page from the bundled assets named
 * by the caller, a restored back/forward state, or a start URL from string resources, with a
 * banner ad below. The inner view client decides for each navigation whether the WebView loads it
 * or whether another app gets it as an Intent (dialer, SMS, mail, maps, store, video), and turns
 * failed main-page loads into a blank page plus a retry dialog. `currentUrl`, `loading` and
 * `resumed` are written by the page callbacks and lifecycle methods, and read by the refresh item,
 * the retry dialog and the menu. The chrome client and `onRequestPermissionsResult` share the
 * pending geolocation callback and origin, so the runtime permission answer can be passed back to
 * the page.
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

public class Html143740 extends AndromoActivity {

    /**
     * Assigned in onCreate; every later callback that uses it runs after that assignment in the
     * activity lifecycle.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use of it is guarded by a null check.
     */
    MenuItem refreshMenuItem;

    /**
     * The last URL, other than about:blank, that onPageStarted reported, or null before the first
     * page starts; the error filter, the Retry button and the refresh item all go back to it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; onLoadFailed shows no dialog while it is false.
     */
    private boolean resumed;
    int unusedCounter = -1;
    private int unusedIndex = -1;
    /**
     * When true, the SMS branch of handleUrlScheme is skipped and unrecognised URLs go through the
     * system-handler branch instead of loading in place.
     */
    private boolean useSystemHandler = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created during a load can
     * restart the refresh indicator.
     */
    private boolean loading = false;
    /**
     * Not assigned anywhere in this class, so with its false value WebView geolocation stays off
     * and the chrome client denies every location prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;

    @Override
    protected final boolean isFeatureEnabled() {
        // Asks the shared static gate whether the feature keyed "none" is enabled for this
        // activity.
        return andromoHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html143740_activity_title);
    }

    @Override
    protected final String getScreenName() {
        return "HTML Archive";
    }

    @Override
    protected final void setContentLayout() {
        // The layout must contain the ids webView1 and contentAdLayout, which onCreate and
        // refreshAds look up without checking.
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html143740_activity_title);

        // The sync manager has to exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView)this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // The view client owns URL routing and error handling; JavaScript may open windows without
        // a user gesture.
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        //Data (kinda) persistence
        webView.getSettings().setDatabaseEnabled(true);
        // Databases live under the app's private folder, e.g. /data/data/ followed by the package
        // name and /databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        //Fix mixed content support in Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources, and this view
            // also accepts cookies set by third-party sites.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugin support
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // The plugin state is set only on API levels above ECLAIR_MR1.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }


        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that views the URL with the reported MIME type; if none
        // exists, the URL is opened externally through IntentUtils.
        DownloadListener downloadListener = new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openExternally(webView.getContext(), url);
                }
            }
        };
        webView.setDownloadListener(downloadListener);

        // Check if caller provided a target page to open
        String page = "";
        Intent callerIntent = getIntent();
        if (callerIntent != null) {
            page = callerIntent.getStringExtra("com.dalvitix.christianlyrics.donmoen.NAVIGATION_PAGE");
        }
        // A caller-given page takes priority; saved state is restored only when no page was given,
        // and the resource start URL is loaded only on a cold start.
        if (page != null && !page.equals("")) {
            webView.loadUrl("file:///android_asset/Html143740" + page);
        } else {
            // Warm start will restore web view state
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                // Cold start or previous states not saved
                webView.loadUrl(getString(R.string.Html143740_webview_content));
            }
        }

        // The banner goes into contentAdLayout once the WebView is configured; refreshAds reloads
        // it into the same container.
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.BannerPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the WebView's back/forward list into the same bundle that onCreate passes to
        // restoreState.
        super.onSaveInstanceState(outState);
        // Save our web view state
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case geoLocationPermissionRequestCode: {
                // A result carrying this request code with no geolocation request pending is
                // passed to the base class unchanged.
                if (pendingGeoCallback == null || pendingGeoOrigin == null) {
                    // No pending geolocation request, let the base class handle it
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
                }
                // If request is cancelled, the result arrays are empty.
                boolean isGranted = true;
                // Permission counts as given only if the array is non-empty and every entry is
                // granted: [GRANTED, DENIED] gives false, and an empty array from a cancelled
                // request also gives false.
                if (grantResults.length > 0) {
                    for (int i : grantResults) {
                        if (i != PackageManager.PERMISSION_GRANTED) {
                            isGranted = false;
                            break;
                        }
                    }
                } else {
                    isGranted = false;
                }
                // The last argument false tells the WebView not to remember the decision; clearing
                // both fields afterwards sends any later result with this code to the base class.
                pendingGeoCallback.invoke(pendingGeoOrigin, isGranted, false);
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Expands the refresh item's action view as a loading indicator; nothing happens before the
     * menu exists.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing method or a
     * call that throws is ignored, so the lifecycle method that called it continues normally.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignored
            } catch (IllegalAccessException e) {
                // ignored
            } catch (InvocationTargetException e) {
                return;
            }
        }
    }

    /**
     * Routes each navigation and records in lastLoadedUrl the last URL it routed, which is used to
     * recover when about:blank is requested.
     */
    private final class ArchiveWebViewClient extends WebViewClient {

        /**
         * Starts empty and is overwritten by nearly every routing branch, including those that
         * hand the URL to another app.
         */
        String lastLoadedUrl = "";

        private void onLoadFailed(final WebView view, String failingUrl) {
            // Only a failure of the page recorded in currentUrl counts; errors for other URLs,
            // such as subresources, are ignored.
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                // current page is not expected to be shown, ignore
                return;
            }
            // The blank page replaces the error page, and onPageStarted skips about:blank, so
            // currentUrl still holds the failed URL for Retry and refresh.
            view.loadUrl("about:blank");
            // The page is blanked even when the activity is paused or finishing; only the dialog
            // is skipped.
            if (!resumed || isFinishing()) {
                // do not show dialog if not resumed
                return;
            }

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html143740.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Retry
                    if (currentUrl != null) {
                        view.loadUrl(currentUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Keeping about:blank out of currentUrl is what lets Retry and refresh reload the real
            // page after a failure.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;

            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // After the blank error page loads, the history is cleared so canGoBack in
                // onKeyDown is false and Back leaves the screen instead of returning to the failed
                // page.
                view.clearHistory();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // The older error callback gives the URL directly; both overloads go through
            // onLoadFailed and its URL match.
            onLoadFailed(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This overload is also called for subresource requests, which onLoadFailed drops
            // because their URL differs from currentUrl.
            onLoadFailed(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed by returning true, so the WebView loads nothing, and
            // that value is still recorded.
            if (url == null || url.equals("")) {
                lastLoadedUrl = url;
                return true;
            }

            return handleUrlScheme(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads share handleUrlScheme, so routing is the same on every API level.
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * Returns true if an activity started; otherwise it shows the given toast unless the id is
         * 0 and returns false. handleUrlScheme ignores this result and consumes the URL either
         * way.
         */
        private boolean launchIntentAction(String action, Uri uri, int toastMessageId) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (toastMessageId != 0) {
                    Toast.makeText(getApplicationContext(),
                            toastMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntentAction, but IntentUtils builds the Intent from the URI and scheme, and
         * a failure always shows the generic toast.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
        }

        /**
         * The result is what shouldOverrideUrlLoading returns: true means the URL was consumed
         * here, false means the WebView loads it. App URIs are checked first, then the fixed
         * schemes, then either the system-handler branch or the in-place branch.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String spec = uri.toString();

            // Check if requested url should be handled by Andromo engine
            if (UrlUtils.isAppUri(uri)) {
                // URLs that UrlUtils.isAppUri accepts are never loaded in the WebView, even
                // when nothing opens them. The user only gets a toast.
                if (!IntentUtils.openAppUri(Html143740.this, uri)) {
                    // Nothing could handle this url
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                // The URL is consumed whether or not an app opened it.
                lastLoadedUrl = uri.toString();
                return true;
            }

            // tel: URIs are converted to a dial URI and opened in the dialer, which shows the
            // number without placing the call.
            if ("tel".equals(scheme)) {
                // Launch dialer for tel: URIs
                launchIntentAction(Intent.ACTION_DIAL, UriUtils.rewrite(
                        UrlUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!useSystemHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startExternalIntent(UriUtils.rewrite(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW,
                        UriUtils.rewrite(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW,
                        UriUtils.rewrite(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW,
                        UriUtils.rewrite(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW,
                        UriUtils.rewrite(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (useSystemHandler) {
                // Any exception inside the try skips to the toast block below, and targetUri shows
                // how far the conversion got before the failure.
                Uri targetUri = null;
                try {
                    // URLs that may load in place are left to the WebView; everything else is
                    // converted and sent to another app.
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        lastLoadedUrl = spec;
                        return false;
                    }
                    targetUri = UriUtils.toExternalUri(uri);
                    String targetUrl = targetUri.toString();
                    try {
                        IntentUtils.openExternally(view.getContext(), targetUrl);
                    } catch (ActivityNotFoundException e) {
                        // Couldn't find an activity to open the url
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    // The URL is consumed even when no app was found and only the toast appeared.
                    lastLoadedUrl = targetUrl;
                    return true;
                } catch (Exception e) {
                    // fall through to the failure toast below
                }

                // The toast shows the original URL if it counts as WebView-loadable, the converted
                // URL if conversion finished, and the original URL otherwise; all three cases
                // consume the URL.
                if (UrlUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlUtils.shortenForDisplay(UrlUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = spec;
                } else if (targetUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlUtils.toDisplayString(targetUri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = targetUri.toString();
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = spec;
                }
                return true;
            } else {
                // This asset URL always loads in place.
                if ("file:///android_asset/webkit/".equals(spec)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(spec)) {
                    // A request for about:blank is replaced by the last routed URL: if its scheme
                    // is one of those below, it goes through handleUrlScheme again (a stored
                    // mailto: link reopens the mail app); otherwise the WebView reloads it.
                    uri = Uri.parse(lastLoadedUrl);
                    boolean handledScheme = false;
                    if (uri != null) {
                        scheme = uri.getScheme();
                        handledScheme = "andromo".equals(scheme) ||
                                "tel".equals(scheme) ||
                                "mailto".equals(scheme) ||
                                "geo".equals(scheme) ||
                                "market".equals(scheme) ||
                                "vnd.youtube".equals(scheme) ||
                                "sms".equals(scheme) ||
                                "smsto".equals(scheme);
                    }
                    // Re-dispatch the last url if it uses one of the handled schemes
                    if (handledScheme) {
                        handleUrlScheme(view, uri);
                    } else {
                        // Reload the last url
                        view.loadUrl(lastLoadedUrl);
                    }
                    return true;
                } else {
                    // Any other URL is recorded and loaded in the WebView.
                    lastLoadedUrl = spec;
                    return false;
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

    }

    /**
     * Handles storage quota and geolocation prompts coming from page scripts.
     */
    private final class ArchiveWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                long currentQuota, long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB sets the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
            // With geolocation off, each prompt is denied at once without remembering the
            // decision.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Check if we can access fine and coarse locations. If either is
            // missing, we need to ask the user for permission first.
            if (PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(
                            Html143740.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(
                            Html143740.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Permissions are already granted
                callback.invoke(origin, true, false);
            } else {
                // We need to request permission. Before doing that, either
                // explain via dialog to the user, or request directly
                pendingGeoCallback = callback;
                // The callback and origin are stored before any dialog or request, so
                // onRequestPermissionsResult and the dialog listeners can answer the page later.
                pendingGeoOrigin = origin;
                // If the system says an explanation should be shown for either permission, a
                // dialog comes first and the system request is made only after OK.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html143740.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Html143740.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Show a dialog. Enable request on success in onClick handler
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK starts the system request; Cancel denies the page directly,
                            // without asking the system.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                ActivityCompat.requestPermissions(Html143740.this,
                                        locationPermissions, geoLocationPermissionRequestCode);
                            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog without a button counts as a denial.
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    String message = getString(R.string.location_permission_request);
                    new android.support.v7.app.AlertDialog.Builder(Html143740.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create().show();
                } else {
                    // The answer arrives in onRequestPermissionsResult with
                    // geoLocationPermissionRequestCode.
                    ActivityCompat.requestPermissions(Html143740.this, locationPermissions,
                            geoLocationPermissionRequestCode);
                }
            }
        }
    }

    /**
     * Holds the page's pending location prompt from the time a permission request starts until
     * onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;

    private String pendingGeoOrigin = null;

    /**
     * The request code that onRequestPermissionsResult switches on to recognise geolocation
     * results.
     */
    private final static int geoLocationPermissionRequestCode = 1;

    /**
     * Both permissions are requested together, and access is given only if every returned result
     * is granted.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * One static gate is shared by all instances of this activity.
     */
    private static AndromoActivity.FeatureGate andromoHelper = new AndromoActivity.FeatureGate();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first and reaches the activity only when there is
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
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

        // Get reference to the refresh item
        refreshMenuItem = menu.findItem(R.id.refresh);

        // Resume the refresh animation if a page is still loading
        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Refresh loads currentUrl rather than calling reload, so after a failure it retries the
        // failed page instead of about:blank; reload is used only before any page has started.
        if (itemId == R.id.refresh) {
            // Handle refresh item
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView through reflection and stops cookie syncing; clearing resumed stops
        // onLoadFailed from opening dialogs while paused.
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

        // Mirrors onPause: resumes the WebView and cookie syncing, then allows error dialogs
        // again.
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
        // Reloads the banner into the same container that onCreate used.
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.BannerPlacement.CONTENT);
    }
}

/*
 * Shows a web page in a WebView. It loads an asset page named by an intent extra, the saved
 * WebView state, or a URL from resources, in that order of preference. AppWebViewClient routes
 * every clicked link: app URIs and tel, sms, mailto, geo, market and vnd.youtube links go to other
 * apps, and other links load in place unless useExternalHandler is set. pageUrl remembers the last
 * real page, which the refresh item and the retry dialog reload after an error. A geolocation
 * prompt stays pending in geoCallback and geoOrigin until the runtime permission result arrives.
 * onPause and onResume pause the WebView through reflection, toggle cookie syncing and set
 * resumed.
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

public class Facebook50571 extends AndromoActivity {
    @Override
    protected final boolean isFeatureEnabled() {
        // Delegates to the FeatureGate shared by every instance, passing the fixed key "none".
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Facebook50571_activity_title);
    }

    @Override
    protected final String getScreenName() {
        // The screen name is the fixed text "Website", whatever the activity title is.
        return "Website";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    int pendingState = -1;

    /**
     * Fine and coarse location are always requested together, with request code 1.
     * onRequestPermissionsResult matches on that code.
     */
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one gate object serves all instances of this activity.
     */
    private static AndromoActivity.FeatureGate sharedHelper = new AndromoActivity.FeatureGate();
    /**
     * True between onResume and onPause. The load-error dialog is shown only while it is true.
     */
    private boolean resumed;
    private int savedState = -1;
    WebView webView;
    MenuItem refreshItem;
    /**
     * Last URL whose load started, other than about:blank. Refresh and Retry reload it.
     */
    private String pageUrl;
    /**
     * When true, ordinary links are opened outside the WebView unless UrlUtils says they belong in
     * it. sms links then take that same branch instead of the sms branch.
     */
    private boolean useExternalHandler = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. It lets onCreateOptionsMenu start the
     * refresh animation when the menu is built in the middle of a load.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting and the prompt handling. While it is false,
     * every site request for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives the built-in zoom, zoom support, overview mode and wide viewport settings.
     */
    private boolean zoomEnabled = true;
    /**
     * The pending geolocation callback and its origin are stored while a permission request or
     * rationale dialog is open, and are cleared once the result is delivered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Facebook50571_activity_title);

        // CookieSyncManager.getInstance, used in onPageFinished, onPause and onResume, needs this
        // instance to exist first.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new GeolocationChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are kept under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content compatibility mode and third-party cookies are only set from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom is on, but the on-screen buttons are hidden, so zooming is by gesture
        // only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to another app chosen by MIME type. If no app handles the type, the URL is
        // opened with IntentUtils.openExternally instead.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openExternally(webView.getContext(), url);
                }
            }
        });

        // The extra may be absent (null), and the check below treats null the same as empty.
        String navPage = "";
        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            navPage = receivedIntent.getStringExtra("com.dalvitix.christianlyrics.donmoen.NAVIGATION_PAGE");
        }

        if (navPage == null || navPage.equals("")) {
            if (savedInstanceState != null) {
                // Saved state is used only when no navigation page was passed, so an extra always
                // wins over a restored history.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Facebook50571_webview_content));
            }
        } else {
            String fullUrl = "file:///android_asset/" + "Facebook50571" + navPage;
            webView.loadUrl(fullUrl);
        }

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.BannerPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView state is written to the bundle after the activity's own.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a pending prompt is handled here. An empty grantResults array, as from
        // a cancelled request, counts as a denial, and any single non-granted result denies the
        // whole request.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allowed = true;
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else {
                allowed = false;
            }
            // The answer is not retained, so the site is asked again next time, and the pending
            // fields are cleared so a later result goes to the superclass.
            geoCallback.invoke(geoOrigin, allowed, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private final class GeolocationChromeClient extends WebChromeClient {
        /**
         * The quota grows to twice the estimated size. For example, an estimate of 5 MB gives a 10
         * MB quota.
         */
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions must already be granted to allow the request at once. Otherwise
                // the prompt is held pending.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook50571.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Facebook50571.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Keep the pending request until the permission result arrives
                    geoCallback = callback;
                    geoOrigin = origin;
                    // If the system says a rationale should be shown for either permission, a
                    // dialog explains why before asking. Otherwise the permissions are requested
                    // directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook50571.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Facebook50571.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK starts the permission request, Cancel denies the pending
                                // prompt, and any other button does nothing.
                                switch(which) {
                                    default:
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Facebook50571.this, locationPermissions, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                }
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook50571.this);
                        // Dismissing the dialog without a button, for example with back, also
                        // denies the prompt.
                        builder.setMessage(msg).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        }).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Facebook50571.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class AppWebViewClient extends WebViewClient {
        /**
         * Last URL dispatched or loaded. When the WebView is sent to about:blank, this URL is
         * dispatched again or reloaded.
         */
        String lastUrl = "";

        private void handleLoadError(WebView view, String failingUrl) {
            // Only a failure of the current page counts. Errors for other URLs, such as
            // subresources, are ignored. Loading about:blank hides the error page, and pageUrl
            // keeps the failing URL because onPageStarted skips about:blank.
            if (pageUrl != null && pageUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog is built only for a resumed activity that is not finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook50571.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (pageUrl != null) {
                                view.loadUrl(pageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Ignoring about:blank keeps pageUrl on the real page, so refresh and Retry reload the
            // page that failed.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history after the blank page means the back key cannot step back through it
            // or through any earlier entries.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Both error overloads hand the failing URL to handleLoadError. This one takes it as a
         * string, and the other reads it from the request.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            handleLoadError(view, request.getUrl().toString());
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * A non-empty URL goes through handleUrl. A null or empty URL is recorded and the load is
         * cancelled by returning true.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }

            lastUrl = url;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Starts an activity for the action and URI, and returns true if it started. On any
         * exception it shows the given message when the ID is nonzero and returns false.
         */
        private boolean launchIntent(String action, Uri uri, int errorMsgId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMsgId != 0)
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Builds the intent through IntentUtils.createIntent for the scheme. On failure it always
         * shows the no-app message.
         */
        private boolean launchIntentForScheme(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returns the shouldOverrideUrlLoading answer: true keeps the WebView from loading the
         * URL, and false lets it load. The checks run in order, so app URIs and the listed schemes
         * are handled before useExternalHandler or the special URLs are looked at.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            boolean handled = false;
            if (UrlUtils.isAppUri(uri)) {
                handled = IntentUtils.openAppUri(Facebook50571.this, uri);
                if (!handled)
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

                lastUrl = uri.toString();
                // True is returned even when opening the app URI failed, so the WebView never
                // loads it itself.
                return true;
            } else if ("tel".equals(scheme)) {
                // Dial links are converted by UrlUtils.toDialUri before rewriting, and open the
                // dialer rather than placing the call. The launch result is ignored, and true is
                // returned either way.
                launchIntent(Intent.ACTION_DIAL, UriUtils.rewrite(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForScheme(UriUtils.rewrite(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalHandler) {
                Uri transformedUri = null;
                try {
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    transformedUri = UriUtils.toExternalUri(uri);
                    try {
                        IntentUtils.openExternally(view.getContext(), transformedUri.toString());
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = transformedUri.toString();
                    return true;
                } catch (Exception e2) {
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.shortenForDisplay(UrlUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (transformedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(transformedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = transformedUri.toString();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }

                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Returning from an external link: re-dispatch it or reload the last page
                Uri lastUri = Uri.parse(lastUrl);
                boolean handledScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    handledScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if (handledScheme) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            } else {
                // Any other URL is recorded and loaded by the WebView itself.
                lastUrl = url;
                return false;
            }
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the refresh item.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history, and leaves the activity only when there is
        // nothing to go back to.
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

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page callbacks can expand and collapse it during loads.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // pageUrl is preferred because after an error the WebView shows about:blank, and
                // reload() would only reload that blank page.
                if (pageUrl != null) {
                    webView.loadUrl(pageUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause() {
        super.onPause();

        // The WebView method is called by name, so a failure to find or call it is silently
        // ignored. resumed becomes false so no error dialog opens while paused.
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

        // Mirrors onPause: it resumes the WebView and cookie syncing, and allows error dialogs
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
        // After the superclass refresh, a new content banner is requested into the same layout
        // view.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.BannerPlacement.CONTENT);
    }

    // Calls a no-argument WebView method by reflection; failures are ignored
    private void invokeWebViewMethod(String name) {
        // webView is null before onCreate assigns it, and then nothing is invoked.
        if (webView != null) {
            try {
                WebView.class.getMethod(name, new Class<?>[0]).invoke(webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

}

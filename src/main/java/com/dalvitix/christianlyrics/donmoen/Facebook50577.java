/*
 * Hosts a WebView that shows a configured start page, a bundled asset page or a restored session.
 * It hands links with special schemes to other apps and asks for location permission when a page
 * requests geolocation. A load error on the main page blanks the view and offers a retry dialog,
 * and a banner ad is loaded below the content. The WebView client keeps currentUrl up to date, and
 * both refresh and retry read it. The pageLoading flag and refreshMenuItem keep the loading
 * indicator right whether the menu or the page load comes first. The pendingGeo fields carry a
 * page's location request across to the asynchronous permission result.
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

public class Facebook50577 extends AndromoActivity {
    /**
     * Static, so every instance of this activity shares one gate; isFeatureEnabled asks it with
     * the key "none".
     */
    private static AndromoActivity.FeatureGate andromoHelper = new FeatureGate();
    WebView webView;
    int requestCode = -1;
    MenuItem refreshMenuItem;
    /**
     * True only between onResume and onPause; showRetryDialog checks it so no dialog is built
     * while the activity is in the background.
     */
    private boolean resumed;
    private int errorCode = -1;
    private boolean handleExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * created partway through a load still shows the refresh item expanded.
     */
    private boolean pageLoading = false;
    /**
     * Never reassigned in this class, so onCreate skips enabling WebView geolocation and the
     * prompt handler takes its denial branch.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom and viewport settings in onCreate that take it, so turning it off
     * disables pinch zoom and fit-to-width together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a page's geolocation request while the system permission dialog is open;
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Last URL that started loading other than about:blank; refresh and the retry dialog reload
     * it, and showRetryDialog only reacts to errors on this URL.
     */
    private String currentUrl;

    @Override
    protected final boolean isFeatureEnabled() {
        return andromoHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Facebook50577_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected final String getScreenName() {
        return "Website";
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Facebook50577_activity_title);
        // The CookieSyncManager instance must exist before the getInstance calls in onPause,
        // onResume and onPageFinished, so it is created before the WebView is used.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new GeoChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, so a package p gives "/data/data/p/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies need API 21; older devices keep the WebView
        // defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is only set on devices newer than ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch-zoom stays available when zoomEnabled is true, but the on-screen zoom buttons are
        // always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are offered to any app that can view the URL with its MIME type; if none
        // exists, IntentUtils.openExternally gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openExternally(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for both null and empty.
        String navPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navPage = intent.getStringExtra("com.dalvitix.christianlyrics.donmoen.NAVIGATION_PAGE");
        }

        if (navPage != null && !navPage.equals("")) {
            String navUrl = "file:///android_asset/Facebook50577" + navPage;
            webView.loadUrl(navUrl);
        } else if (savedInstanceState != null) {
            // Restores the history that onSaveInstanceState stored with saveState; a navigation
            // extra takes priority over it.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Facebook50577_webview_content));
        }
        // refreshAds repeats this same call to reload the banner.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.BannerPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 is the request code GeoChromeClient passes to requestPermissions; other codes, or
        // a result with nothing pending, go to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean accepted = false;
            // Access is granted only if at least one result came back and all of them are granted;
            // {GRANTED, DENIED} gives false, and an empty array counts as a denial.
            if (grantResults.length > 0) {
                accepted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        accepted = false;
                        break;
                    }
                }
            }
            // Passing false for retain means the WebView does not remember the answer, so the
            // page's next request goes through this flow again.
            pendingGeoCallback.invoke(pendingGeoOrigin, accepted, false);
            // Cleared so a later result with code 1 cannot answer a callback that has already been
            // used.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the item.
     */
    protected final void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when no earlier page remains does the
        // activity handle the key.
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
        // The menu can be created after loading has started, so the current pageLoading state is
        // applied here.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is preferred because after an error the view shows about:blank,
                    // and reload() would only reload that blank page.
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
        // WebView.onPause and onResume are reached by name through invokeWebViewMethod, so a
        // missing method does not stop the lifecycle call.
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
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.BannerPlacement.CONTENT);
    }

    /**
     * Looks up a public no-argument method of WebView by name and calls it on webView. A missing
     * method, an access failure or an exception thrown inside it all end silently, and nothing
     * happens while webView is null.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Okay if no such method to ignore
            } catch (IllegalAccessException e) {
                // Okay if no access to method to ignore
            } catch (InvocationTargetException e) {
                return;
            }
        }
    }

    /**
     * Answers the WebView's storage-quota and geolocation prompts for this activity.
     */
    private final class GeoChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String origin, String databaseIdentifier, long quota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice estimatedSize. For example, estimatedSize 1,048,576 gives a quota of 2,097,152.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // While geolocationEnabled is false, every request goes straight to the denial at the
            // end.
            if (geolocationEnabled) {

                // Grants at once only if both fine and coarse location are already held.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook50577.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Facebook50577.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The system dialog answers asynchronously, so the callback waits here until
                    // onRequestPermissionsResult.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When the system asks for a rationale for either permission, an explanation
                    // dialog is shown first. OK goes on to the request, while Cancel or dismissing
                    // the dialog denies the page.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook50577.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Facebook50577.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Facebook50577.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    default:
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
                        (new android.support.v7.app.AlertDialog.Builder(Facebook50577.this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        // No rationale is needed, so both permissions are requested directly with
                        // code 1.
                        ActivityCompat.requestPermissions(Facebook50577.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Used by both requestPermissions calls; order does not matter because every result must be
     * granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // Nested class for our web view client
    private final class AppWebViewClient extends WebViewClient {
        /**
         * Most recent URL this client handled or handed off. The about:blank branch of handleUrl
         * replays or reloads it.
         */
        String lastUrl = "";

        private void showRetryDialog(final WebView view, String url) {
            // Only errors for the main page's URL act here; a failed subresource at another URL
            // leaves the page as it is.
            if (currentUrl != null && currentUrl.equals(url)) {
                // The blank page replaces the error page; when it finishes loading, onPageFinished
                // clears the history.
                view.loadUrl("about:blank");
                // While paused or finishing, no dialog is shown and the view stays blank until a
                // refresh.
                if (!resumed || Facebook50577.this.isFinishing()) {
                    return;
                } else {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook50577.this);

                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Retry reloads the remembered page, not the blank one now
                                // showing.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the real page after showRetryDialog blanks
            // the view.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            showRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Writes cookies out after every finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both the older and the API 24 error callbacks go to showRetryDialog, which ignores
            // URLs other than currentUrl.
            showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
            showRetryDialog(view, req.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL cancels the navigation.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Records the URI as lastUrl before trying. Any exception shows the given message unless
         * its id is 0, then returns false. The callers in handleUrl ignore the result and still
         * return true, so the WebView never loads these schemes itself.
         */
        private boolean launchActivityForUri(String action, Uri uri, int errorMsgId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMsgId != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent with IntentUtils.createIntent for the given scheme; any failure shows
         * the generic message.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returning false lets the WebView load the URI, while true means it was handled or
         * cancelled. The checks run in order: app URIs, tel, sms/smsto (only when not in external
         * mode), mailto, geo, market, vnd.youtube, external mode, the webkit asset URL,
         * about:blank, and finally anything else.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // An app URI that IntentUtils.openAppUri cannot open shows its display form in a
            // message, but the WebView still never loads it.
            if (UrlUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Facebook50577.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is converted to a dial URI and passed through UriUtils.rewrite;
                // ACTION_DIAL then opens the dialer without placing the call.
                Uri telUri = UrlUtils.toDialUri(uri);
                telUri = UriUtils.rewrite(telUri, 5432);
                launchActivityForUri(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            } else if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = UriUtils.rewrite(uri, 5432);
                startExternalIntent(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri mailUri = UriUtils.rewrite(uri, 5418);
                launchActivityForUri(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = UriUtils.rewrite(uri, 5418);
                launchActivityForUri(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = UriUtils.rewrite(uri, 5432);
                launchActivityForUri(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri ytUri = UriUtils.rewrite(uri, 5383);
                launchActivityForUri(Intent.ACTION_VIEW, ytUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternally) {
                String encodedUrl = null;
                Uri encodedUri = null;
                try {
                    // Even in external mode, URLs that shouldLoadInWebView accepts still load
                    // here.
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // Any other URI is converted and opened outside the app; a missing app only
                    // shows a message, and navigation is still cancelled.
                    encodedUri = UriUtils.toExternalUri(uri);
                    encodedUrl = encodedUri.toString();
                    try {
                        IntentUtils.openExternally(view.getContext(), encodedUrl);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = encodedUrl;
                    return true;
                } catch (Exception e) {
                    // Continue by returning true down below
                }
                // Reached only when something above threw. The message uses the converted URI when
                // conversion succeeded, and the original otherwise.
                if (UrlUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.shortenForDisplay(UrlUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (encodedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(encodedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = encodedUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean handleLastUrl = false;
                String lastUrlScheme = lastUri == null ? null : lastUri.getScheme();
                if (lastUrlScheme != null) {
                    if ("andromo".equals(lastUrlScheme) ||
                            "tel".equals(lastUrlScheme) ||
                            "mailto".equals(lastUrlScheme) ||
                            "geo".equals(lastUrlScheme) ||
                            "market".equals(lastUrlScheme) ||
                            "vnd.youtube".equals(lastUrlScheme) ||
                            "sms".equals(lastUrlScheme) ||
                            "smsto".equals(lastUrlScheme)) {
                        handleLastUrl = true;
                    }
                }
                if (handleLastUrl) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Every other URL is recorded and loaded in place.
                lastUrl = url;
                return false;
            }
        }
    }
}

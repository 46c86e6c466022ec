/*
 * Shows one HTML screen in a WebView, loading a bundled asset page named by an intent extra, the
 * restored WebView state, or a default start URL from resources, in that order of preference.
 * PageWebViewClient keeps ordinary links inside the view and hands special schemes (dial, SMS,
 * mail, map, store, video and app URIs) to other apps through intents. It tracks the main page URL
 * so failed loads can show a retry dialog and the menu refresh can reload that page. ChromeClient
 * turns web geolocation prompts into Android runtime permission requests and answers the stored
 * callback in onRequestPermissionsResult. Shared fields (pageUrl, loading, resumed, refreshItem)
 * connect the client callbacks with the activity lifecycle and the options menu.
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

public class Html143741 extends AndromoActivity {
    /**
     * Assigned in onCreate from the layout; some later methods still null-check it before use.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use of it is guarded by a null check.
     */
    MenuItem refreshItem;

	/**
	 * Last URL whose load started and was not about:blank; refresh and Retry reload it, and
	 * showOfflineDialog only reacts to errors for this URL.
	 */
	private String pageUrl;
	/**
	 * True between onResume and onPause; the offline dialog is only shown while it is true.
	 */
	private boolean resumed;
	/**
	 * Applied in onCreate to built-in zoom, zoom support, overview mode and wide viewport
	 * together.
	 */
	private boolean zoomEnabled = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can still
     * show the refresh action view.
     */
    private boolean loading = false;

    // Geolocation permission callback
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    /**
     * The callback and origin are held while a permission request or rationale dialog is open, and
     * onRequestPermissionsResult clears them once it has answered.
     */
    private String pendingGeoOrigin = null;
    /**
     * Request code matched in onRequestPermissionsResult to recognise this activity's location
     * request.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;
    /**
     * Both permissions are requested together, and the grant check in ChromeClient requires both
     * to be granted.
     */
    private static String[] locationPermissions = new String[]{
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Handles storage quota growth and geolocation prompts raised by page scripts.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size, so a request estimating 5 MB receives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // geolocationEnabled is initialised to false further down; only when it is true are OS
            // permissions consulted, otherwise the origin is denied immediately.
            if (geolocationEnabled) {
                // Check if we have location permissions from OS
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html143741.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (android.support.v4.content.ContextCompat.checkSelfPermission(Html143741.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // Geolocation permissions granted. Allow geolocation on this request but not future ones.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so the answer can be given later, either from the dialog buttons here
                    // or from onRequestPermissionsResult.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Request permission if we should, otherwise show rationale if needed.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html143741.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html143741.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Show rationale and request permission.
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks the OS again and leaves the answer to
                                // onRequestPermissionsResult; Cancel denies the page at once
                                // without retaining the choice.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Attempt to request permissions again
                                        ActivityCompat.requestPermissions(Html143741.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Geolocation permissions denied by the user. Don't allow this request.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Geolocation permissions denied by the user. Don't allow this request.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        // The rationale dialog is shown before the system prompt; dismissing it by
                        // back or an outside tap goes to cancelListener, which also denies.
                        new android.support.v7.app.AlertDialog.Builder(Html143741.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // Request permission.
                        ActivityCompat.requestPermissions(Html143741.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
                    }
                }
            } else {
                // Geolocation is disabled for this activity; deny the request.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Completes a geolocation prompt that was deferred while the OS permission dialog was showing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or results arriving with nothing pending, go to the
        // superclass untouched.
        if (requestCode != LOCATION_PERMISSION_REQUEST || pendingGeoCallback == null || pendingGeoOrigin == null) {
            // Not a pending geolocation request.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        if (grantResults.length > 0) {
            // Check if all permissions were granted
            boolean allGranted = true;
            // Every entry must be granted; for example, fine granted and coarse denied gives
            // allGranted false, and the page is denied.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            // The third argument false means the decision is not remembered, so the page will
            // prompt again on its next request.
            pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
        } else {
            // Empty grantResults. Something just cancelled, so don't allow geolocation on this request.
            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
        }
        // Clearing both fields makes a later result with the same code fall through to the
        // superclass.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again.
     */
    protected final void startRefreshing(){
    	if(refreshItem != null){
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and only reaches the superclass when there is
        // nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Tracks page loads for the menu and retry logic, and decides which navigations stay inside
     * the WebView.
     */
    private final class PageWebViewClient extends WebViewClient{
    	/**
    	 * Last URL that handleUrl processed or tried to launch; the about:blank branch replays it.
    	 */
    	String lastUrl = "";
    	
        private void showOfflineDialog(final WebView view, final String url) {
            // Errors for sub-resources or earlier pages are ignored, so a failed image whose URL
            // differs from pageUrl shows nothing.
            if (pageUrl == null || !pageUrl.equals(url)) {
                return;
            }

            // Blanks the error page; onPageStarted skips about:blank, so pageUrl keeps the failed
            // URL for Retry, and onPageFinished clears history so back does not land on the blank
            // page.
            view.loadUrl("about:blank");

            // Display the custom error dialog if the activity is still visible
            if (resumed && !isFinishing()) {
                android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html143741.this);
                alert.setTitle("No Internet connection");
                alert.setMessage("Please check your connection and try again.");
                alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (pageUrl != null) {
                            view.loadUrl(pageUrl);
                        }
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so refresh and Retry keep targeting the real page after the
            // offline dialog blanks the view.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            loading = true;
            startRefreshing();
        }

    	@Override
    	public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

    		// Persists cookies after every page finishes, in addition to the periodic sync started
    		// in onResume.
    		CookieSyncManager.getInstance().sync();

    		// Drops history once the view shows about:blank, so the back key does not walk into
    		// the failed page.
    		if(url.equals("about:blank")){
    			view.clearHistory();
    		}
    	}

        /**
         * The older callback and the request-based one below both pass their failing URL to the
         * same main-page filter.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showOfflineDialog(view, request.getUrl().toString());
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
    		// A null or empty URL is consumed without loading anything.
    		if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

    	@TargetApi(Build.VERSION_CODES.N)
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }
    	
    	/**
    	 * Starts an intent for the given action; returns false and shows errorResource as a toast
    	 * when no activity can handle it, with 0 meaning no toast. Callers in handleUrl return
    	 * true whatever the outcome.
    	 */
    	private boolean launchAction(String action, Uri uri, int errorResource) {
    		lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                if (errorResource != 0) {
                    Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
    	
    	/**
    	 * Like launchAction, but the intent is built by IntentUtils from the URI and scheme, and
    	 * failure always shows the generic no-app message.
    	 */
    	private boolean launchUri(Uri uri, String scheme) {
    		lastUrl = uri.toString();
            try {
                Intent i = IntentUtils.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed here and false when the WebView should load
         * it itself. App URIs are checked first, then fixed schemes, then the external-handler
         * policy, then special cases for the asset root and about:blank.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // App URIs never reach the WebView; a failed open only shows a toast naming the URI.
            if (UrlUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Html143741.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
            	// tel links are converted to a dial URI and rewritten before opening the dialer,
            	// so the user confirms the call there.
            	launchAction(Intent.ACTION_DIAL, UriUtils.rewrite(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
            	return true;
            }
            else if (!useExternalHandlers && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            	launchUri(UriUtils.rewrite(uri, 5432), scheme);
            	return true;
            }
            else if ("mailto".equals(scheme)) {
            	launchAction(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5418), R.string.no_email_clients_configured);
            	return true;
            }
            else if ("geo".equals(scheme)) {
            	launchAction(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
            	return true;
            }
            else if ("market".equals(scheme)) {	
            	launchAction(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
            	return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
            	launchAction(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
            	return true;
            }
            else if(useExternalHandlers)
            {
        		Uri converted = null;

        		try
        		{
        			// URLs that UrlUtils says belong in the view are loaded normally by returning
        			// false.
        			if(UrlUtils.shouldLoadInWebView(uri))
        			{
                        lastUrl = urlString;
        				return false;
        			}
        			else
        			{
            			// converted is assigned before the external open, so the catch block can
            			// tell whether conversion had succeeded and name the converted URI in its
            			// message.
            			converted = UriUtils.toExternalUri(uri);
            			urlString = converted.toString();

            			try
            			{
        			        IntentUtils.openExternally(view.getContext(), urlString);
            			}
            			catch (ActivityNotFoundException e) {
            				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            			}

                        lastUrl = urlString;
	        			return true;
        			}
        		}
        		catch(Exception e) {
         			if(UrlUtils.shouldLoadInWebView(uri))
        			{
        				Toast.makeText(getApplicationContext(), (getString(R.string.failed_to_open_url, UrlUtils.shortenForDisplay(UrlUtils.toDisplayString(uri)))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
        			}
        			else
        			{
        				if(converted != null)
        				{
        					Toast.makeText(getApplicationContext(), (getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(converted))), Toast.LENGTH_SHORT).show();
                            lastUrl = urlString;
        				}
        				else
        				{
        					Toast.makeText(getApplicationContext(), (getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                            lastUrl = urlString;
        				}
        			}
	        		return true;
        		}
        	}
            else if("file:///android_asset/webkit/".equals(urlString))
            {
            	return false;
            }
            else if("about:blank".equalsIgnoreCase(urlString))
            {
            	Uri last = Uri.parse(lastUrl);

            	if(last != null)
            	{
	            	String lastScheme = last.getScheme();
	        		// If the last URL used one of these schemes, it is handed back through
	        		// handleUrl to relaunch its app; any other URL is loaded straight into the
	        		// view.
	        		if(   "andromo".equals(lastScheme)
	        			|| "tel".equals(lastScheme)
	        			|| "mailto".equals(lastScheme)
	        			|| "geo".equals(lastScheme)
	        			|| "market".equals(lastScheme)
	        			|| "vnd.youtube".equals(lastScheme)
	        			|| "sms".equals(lastScheme)
	        			|| "smsto".equals(lastScheme)
	        			)
	        		{
	        			handleUrl(view, last);
	        		}
	        		else
	        		{
	        			view.loadUrl(lastUrl);
	        		}
            	}
            	else
            	{
            		view.loadUrl(lastUrl);
            	}

                return true;
            }
            else
            {
                // An ordinary URL is recorded and then loaded by the WebView because the method
                // returns false.
                lastUrl = urlString;
            }

            return false;
        }
    }

    /**
     * When true, links not caught by the scheme checks go through UrlUtils and may open outside
     * the app.
     */
    private boolean useExternalHandlers = false;
    /**
     * Read by onCreate and ChromeClient to decide whether pages may use location at all.
     */
    private boolean geolocationEnabled = false;
    
    /**
     * Wires both clients, the settings and the download listener before the first load, then
     * chooses the start page and loads the banner ad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html143741_activity_title);

        // Initialize the cookie manager before we initialize the web view.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // Web SQL databases are stored in the app's private databases folder, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some HTTP content instead of blocking all
            // of it.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Enable third party cookies.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // All four zoom-related settings follow zoomEnabled, while the on-screen zoom buttons stay
        // hidden in either case.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads are opened with a view intent typed by the MIME type; if no app accepts it,
        // the URL is opened externally instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                downloadIntent.setDataAndType(Uri.parse(url), mimetype);
                try{
                    startActivity(downloadIntent);
                } catch (ActivityNotFoundException ex) {
                    IntentUtils.openExternally(webView.getContext(), url);
                }
            }});

        String startUrl = "";
        Intent intent = getIntent();
        if(intent != null)
        {
            startUrl = intent.getStringExtra("com.dalvitix.christianlyrics.donmoen.NAVIGATION_PAGE");
        }

        if (startUrl != null && !startUrl.equals("")) {
            startUrl = "file:///android_asset/Html143741" + startUrl;
            webView.loadUrl(startUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            startUrl = getString(R.string.Html143741_webview_content);
            webView.loadUrl(startUrl);
        }

        // refreshAds reloads the same banner into the same layout.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.BannerPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which is used only when no navigation extra was
        // passed.
        webView.saveState(outState);
    }

    @Override
    public final void refreshAds() {
    	super.refreshAds();
    	AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.BannerPlacement.CONTENT);
    }

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing method, an
     * access error or an exception thrown inside it is ignored.
     */
    private void invokeWebMethod(String methodName)
    {
        if(webView != null)
        {
            try
            {
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException e) {
                /* ignore */
            }
            catch (IllegalAccessException e) {
                /* ignore */
            }
            catch (InvocationTargetException e) {
                /* ignore */
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView and cookie syncing; resumed becomes false, so the offline dialog is
        // suppressed while paused.
        invokeWebMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    	// Captured so load callbacks can expand and collapse this item.
    	refreshItem = menu.findItem(R.id.refresh);

        // Covers a page that started loading before the menu existed, when startRefreshing had no
        // item to expand.
        if (loading) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads pageUrl rather than the current entry, so after the offline dialog
        // blanks the view it retries the failed page instead of reloading about:blank.
        if (item.getItemId() == R.id.refresh) {
        	if(webView != null) {
                if (pageUrl != null) {
                    webView.loadUrl(pageUrl);
                } else {
                    webView.reload();
                }
        	}
        }
        else {
        	return super.onOptionsItemSelected(item);
        }
        
        return true;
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
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * One gate shared by all instances; isFeatureEnabled asks it about the "none" key.
	 */
	private static AndromoActivity.FeatureGate featureGate = new AndromoActivity.FeatureGate();

	@Override
	protected final boolean isFeatureEnabled() {
		return featureGate.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		// Activity class names come from a string array resource and are not hard-coded here.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getScreenName() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html143741_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		// The layout must contain webView1 and contentAdLayout, since onCreate and refreshAds look
		// both up by id.
		setContentView(R.layout.webview_main);
	}
}

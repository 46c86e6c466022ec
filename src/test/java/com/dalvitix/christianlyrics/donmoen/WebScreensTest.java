/*
 * Robolectric tests for the app's web screens, which load a page into R.id.webView1 and route
 * links, errors, downloads and the back key. Each test opens a screen, optionally with an intent.
 * It then calls the WebViewClient, download listener, key events or menu directly, and checks what
 * Robolectric shadows recorded. Those records are the last URL loaded, the next activity started,
 * and the latest toast or dialog. The helpers below wrap those shadow lookups.
 */
package com.dalvitix.christianlyrics.donmoen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Extra holding a page path that the screen appends to its asset folder; the value starts with
     * a slash, as in "/page2.html".
     */
    private static final String PAGE_EXTRA = "com.dalvitix.christianlyrics.donmoen.NAVIGATION_PAGE";

    /**
     * setup() runs through resume, so the start page has already been requested when this returns;
     * a null intent leaves Robolectric's default launch intent.
     */
    private static Activity open(Class<? extends Activity> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /**
     * The shadow only records the URL of the last loadUrl call; nothing is fetched.
     */
    private static String loaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * Each call removes the intent it returns, so a second call gives the next one or null.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachScreenLoadsItsStartPageAndAnArchiveLoadsTheNamedPage() throws Exception {
        // Expected start URLs in the order of R.array.activity_000_classes: indices 0 to 4 are
        // asset screens, 5 and 6 load web pages. The loop reads the array by these indices, so it
        // needs at least seven entries.
        String[] start = {
                "file:///android_asset/Html143740/index.html", "file:///android_asset/Html143741/index.html",
                "file:///android_asset/Html143753/index.html", "file:///android_asset/Html143763/index.html",
                "file:///android_asset/Html143788/index.html", "https://www.facebook.com/",
                "https://m.facebook.com/"};
        String[] screens = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < start.length; i++) {
            // Array entries are simple class names resolved in the package of AndromoActivity.
            Class<? extends Activity> cls = Class.forName(AndromoActivity.class.getPackage().getName() + "." + screens[i])
                    .asSubclass(Activity.class);
            assertEquals(start[i], loaded(open(cls, null)));
            if (i < 5) {
                Activity paged = open(cls, new Intent().putExtra(PAGE_EXTRA, "/page2.html"));
                assertEquals("file:///android_asset/" + screens[i] + "/page2.html", loaded(paged));
                // Opening the asset shows the page really exists; a missing file throws an
                // IOException and fails the test.
                paged.getAssets().open(screens[i] + "/page2.html").close();
            }
        }
    }

    @Test
    public void linksGoToTheirApps() {
        // Each row gives a screen, a link and the intent action expected: tel gives ACTION_DIAL,
        // smsto gives ACTION_SENDTO, and the other schemes give ACTION_VIEW.
        Object[][] cases = {
                {Facebook50577.class, "tel:555-0100", Intent.ACTION_DIAL},
                {Html143763.class, "smsto:5550100", Intent.ACTION_SENDTO},
                {Html143741.class, "mailto:lyrics@example.com", Intent.ACTION_VIEW},
                {Html143753.class, "geo:0,0?q=Nashville", Intent.ACTION_VIEW},
                {Facebook50571.class, "market://details?id=x", Intent.ACTION_VIEW},
                {Html143740.class, "vnd.youtube:abc", Intent.ACTION_VIEW},
        };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            Activity activity = open((Class<? extends Activity>) c[0], null);
            // True means the client took the link itself instead of letting the WebView load it.
            assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), (String) c[1]));
            Intent intent = started(activity);
            assertEquals(c[2], intent.getAction());
            // The link must arrive unchanged as the intent's data.
            assertEquals(c[1], intent.getDataString());
        }
    }

    @Test
    public void anAppLinkOpensThatSectionAtItsPage() {
        Activity archive = open(Html143740.class, null);
        // The host names the section class and the path names its page: here Html143753 and
        // /page2.html.
        client(archive).shouldOverrideUrlLoading(webView(archive), "andromo://Html143753/page2.html");
        Intent intent = started(archive);
        assertEquals(Html143753.class.getName(), intent.getComponent().getClassName());
        // Passing the started intent to the target screen checks both ends: the page must be
        // loaded from that class's own asset folder.
        assertEquals("file:///android_asset/Html143753/page2.html", loaded(open(Html143753.class, intent)));
    }

    @Test
    public void aLinkNoAppTakesShowsItsToastAndAnOrdinaryLinkStays() {
        // With this on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, as on a device lacking the app, so the screen must catch it
        // and show its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity activity = open(Html143741.class, null);
        WebView view = webView(activity);
        assertTrue(client(activity).shouldOverrideUrlLoading(view, "geo:0,0?q=Nashville"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        // An ordinary https link returns false, so the WebView loads it itself.
        assertFalse(client(activity).shouldOverrideUrlLoading(view, "https://example.com/lyrics"));
        // Neither call may queue an activity, the failed geo link included.
        assertNull(started(activity));
    }

    @Test
    public void aFailedPageShowsBlankAndRetryThenRefreshReloadIt() {
        Activity activity = open(Facebook50571.class, null);
        WebView view = webView(activity);
        String page = "https://www.facebook.com/";
        // onPageStarted comes first, so the client knows which page failed; -2 is
        // WebViewClient.ERROR_HOST_LOOKUP.
        client(activity).onPageStarted(view, page, null);
        client(activity).onReceivedError(view, -2, "offline", page);
        assertEquals("about:blank", loaded(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button retries; idling runs any work the click posts before the reload is
        // checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, loaded(activity));
        // Blanking the view by hand makes the check below pass only if refresh reloads the failed
        // page rather than the current URL.
        view.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(page, loaded(activity));
    }

    /**
     * Sends a full press, down then up, so a screen handling back on either event sees it.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        Activity activity = open(Html143763.class, null);
        // While the history can go back, back must call goBack once and keep the screen open; once
        // it cannot, back finishes the activity.
        shadowOf(webView(activity)).setCanGoBack(true);
        pressBack(activity);
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView(activity)).setCanGoBack(false);
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDownloadStartsAViewerForItsType() {
        Activity activity = open(Html143788.class, null);
        shadowOf(webView(activity)).getDownloadListener()
                .onDownloadStart("https://example.com/song.pdf", "", "", "application/pdf", 10);
        Intent intent = started(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
    }

    @Test
    public void externalLinkModeKeepsAssetPagesAndSendsOtherLinksOut() {
        Activity activity = open(Html143788.class, null);
        WebView view = webView(activity);
        // In this screen its own asset pages stay in the WebView, while an sms: link goes out as
        // ACTION_VIEW rather than the SENDTO used for smsto: above.
        assertFalse(client(activity).shouldOverrideUrlLoading(view, "file:///android_asset/Html143788/page2.html"));
        assertTrue(client(activity).shouldOverrideUrlLoading(view, "sms:5550100"));
        Intent intent = started(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("sms:5550100", intent.getDataString());
    }
}

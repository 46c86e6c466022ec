/*
 * Builds and starts intents that leave the current screen: external views of URLs, sms links,
 * in-app section links, the share chooser and email composition. openAppUri checks a link's host
 * against the section class names in the activity_000_classes array before it starts that class,
 * and it routes the email section to that section's own intent. sendEmail turns a missing mail app
 * into a toast rather than an exception.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Intents that hand links, sections, shares and emails on.
 */
public final class IntentUtils {
    /**
     * Key of the extra that carries the link's path, leading slash included, to the started
     * section.
     */
    static final String EXTRA_NAVIGATION_PAGE = "com.dalvitix.christianlyrics.donmoen.NAVIGATION_PAGE";

    private IntentUtils() {
    }

    /**
     * Opens the URL in another app; throws ActivityNotFoundException when none can take it.
     */
    public static void openExternally(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * An smsto: link is sent to a messaging app's composer, an sms: link is viewed.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the app section that an andromo://&lt;Class&gt;/&lt;page&gt; link names, with the page as
     * the NAVIGATION_PAGE extra. False when no section has that name.
     */
    public static boolean openAppUri(Activity activity, Uri uri) {
        String section = uri.getHost();
        if (section == null
                || !Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes)).contains(section)) {
            return false;
        }
        if (section.equals(Email17965.class.getSimpleName())) {
            new Email17965().runIntent(activity);
            return true;
        }
        // The class is resolved as package name plus host; for example, host Foo in package a.b
        // gives a.b.Foo.
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + section);
        String page = uri.getPath();
        // An empty path or a bare "/" carries no page, so only paths longer than one character,
        // such as "/3", are passed on.
        if (page != null && page.length() > 1) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        activity.startActivity(intent);
        return true;
    }

    public static Intent createShareIntent(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
        return Intent.createChooser(share, activity.getString(R.string.options_menu_share));
    }

    public static void sendEmail(Context context, String address, String subject, String body) {
        // The mailto scheme with the address sends the intent to mail apps, and the address is
        // also set as EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null))
                .putExtra(Intent.EXTRA_EMAIL, new String[] {address})
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }
}

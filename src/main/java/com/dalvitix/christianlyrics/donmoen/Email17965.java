/*
 * Reads an address, a subject and a body from string resources, and sends them through
 * IntentUtils.sendEmail. It then records an analytics event with the address and subject, and an
 * "Email" action.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.content.Context;
import android.content.res.Resources;

public class Email17965 {
    public void runIntent(Context context) {
        // Resources come from the application context, but the email is started with the caller's
        // context.
        final Context applicationContext = context.getApplicationContext();
        Resources res = applicationContext.getResources();
        String emailAddress = res.getString(R.string.Email17965_address);
        String emailSubject = res.getString(R.string.Email17965_subject);
        String emailText = res.getString(R.string.Email17965_text);

        IntentUtils.sendEmail(context, emailAddress, emailSubject, emailText);

        Analytics.trackEvent("Email",
                emailAddress,
                emailSubject);

        Analytics.trackAction("Email");
    }
}

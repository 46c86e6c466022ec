/*
 * Checks the dashboard under Robolectric at a fixed 360 by 640 dp screen. Each test launches the
 * main activity, clicks section rows, toolbar items or the home button, and reads the intents and
 * log entries the shadows recorded instead of opening real screens. Two nested activity subclasses
 * are built the way section screens are, one gated by "none" and one by "pro", so the tests can
 * show how the base class's FeatureGate either lets a screen stay open or makes it finish.
 */
package com.dalvitix.christianlyrics.donmoen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DashboardTest {

    /** A section screen as the web and radio screens are built, gated by "none". */
    public static class Section extends AndromoActivity {
        @Override
        protected boolean isFeatureEnabled() {
            // The gate answers true for "none", as featureGateEnablesOnlyNone asserts, so this
            // screen stays open after setup and can be finished through the home item.
            return new FeatureGate().isEnabled(this, "none");
        }

        @Override
        public String[] getActivityClasses() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected String getActivityTitle() {
            return "";
        }

        @Override
        protected String getScreenName() {
            return "";
        }

        @Override
        protected void setContentLayout() {
        }
    }

    /**
     * The same screen, but gated by "pro", which the gate reports as disabled, so it is already
     * finishing right after create.
     */
    public static class LockedSection extends Section {
        @Override
        protected boolean isFeatureEnabled() {
            return new FeatureGate().isEnabled(this, "pro");
        }
    }

    private static MainActivity launch() {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs whatever setup posted to the main looper, so the list rows and toolbar menu are
        // settled before the tests read them.
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    @Test
    public void launcherListsSectionsAndOpensTheChosenOne() {
        MainActivity dashboard = launch();
        assertEquals("Lyrics and Radio", dashboard.getTitle().toString());
        RecyclerView list = dashboard.findViewById(R.id.sectionList);
        // The child count is the number of rows laid out; comparing against nine expected titles
        // also checks that none were left unbound.
        String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) list.getChildAt(i)).getText().toString();
        }
        assertArrayEquals(new String[] {"Lyrics Archive 1", "Lyrics Archive 2", "Lyrics Archive 3",
                "Lyrics Archive 4", "Lyrics Archive 5", "Facebook Page 1", "Facebook Page 2", "Radio", "Email"}, titles);

        // Index 5 is the first of the two page entries in the expected order; its click should
        // start the activity named by the package name plus the class suffix asserted below.
        list.getChildAt(5).performClick();
        assertEquals(dashboard.getPackageName() + ".Facebook50571",
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        // Index 8 is "Email": the click sends a SENDTO intent carrying the address as the data and
        // as the first EXTRA_EMAIL entry, with the app title as the subject and "Hello," as the
        // text.
        list.getChildAt(8).performClick();
        Intent email = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("lyrics@example.com", email.getData().getSchemeSpecificPart());
        assertArrayEquals(new String[] {"lyrics@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Lyrics and Radio", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello,", email.getStringExtra(Intent.EXTRA_TEXT));
        // The click also logs one "Analytics" entry built as label / address / title; get(0) is
        // read because it is the only entry under that tag in this test.
        assertEquals("Email / lyrics@example.com / Lyrics and Radio",
                ShadowLog.getLogsForTag("Analytics").get(0).msg);
    }

    @Test
    public void shareItemStartsChooserAndUpLeavesASection() {
        MainActivity dashboard = launch();
        Toolbar toolbar = dashboard.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // performIdentifierAction returns true only if the share item was handled; the resulting
        // chooser wraps the real send intent, so the text is read from EXTRA_INTENT.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.share, 0));
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Lyrics and Radio: song lyrics and a radio in one app.",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // setupActivity brings the screen to resumed; clicking android.R.id.home is then expected
        // to finish it.
        Section section = Robolectric.setupActivity(Section.class);
        assertFalse(section.isFinishing());
        shadowOf(section).clickMenuItem(android.R.id.home);
        assertTrue(section.isFinishing());
    }

    @Test
    public void featureGateEnablesOnlyNone() {
        AndromoActivity.FeatureGate gate = new AndromoActivity.FeatureGate();
        Context context = RuntimeEnvironment.getApplication();
        // Only the exact string "none" enables a feature; "pro", the empty string and null all
        // answer false rather than throwing.
        assertTrue(gate.isEnabled(context, "none"));
        assertFalse(gate.isEnabled(context, "pro"));
        assertFalse(gate.isEnabled(context, ""));
        assertFalse(gate.isEnabled(context, null));
        // create() alone is enough, so the gate check and the finish happen during onCreate.
        assertTrue(Robolectric.buildActivity(LockedSection.class).create().get().isFinishing());
    }
}

/*
 * Opens one activity of the app under Robolectric on a 360x640dp xhdpi screen with native
 * graphics, and runs the IntentServices it starts. It then prints the visible texts of its window
 * and saves the window as a PNG. start builds and resumes the activity and idles the main looper.
 * It next drains and runs the started services, idling after each, and only then walks the view
 * tree with print and draws the decor view.
 */
package com.dalvitix.christianlyrics.donmoen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its host: the launcher, or the section named by -Dsection=<Class>.
 * Prints the texts its screen shows and writes target/<Class>.png. Not a test: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The property holds a simple class name resolved in this package, so -Dsection=Html143740
        // opens com.dalvitix.christianlyrics.donmoen.Html143740.
        String name = System.getProperty("section", MainActivity.class.getSimpleName());
        // A screen that binds a service gets the service itself, as on a device.
        System.setProperty("robolectric.bindRealServices", "true");
        // setup() takes the activity through create, start, resume and visible; an unknown name
        // throws ClassNotFoundException and a class that is no Activity throws ClassCastException.
        Activity activity = Robolectric.buildActivity(Class.forName(
                StartApp.class.getPackage().getName() + "." + name).asSubclass(Activity.class)).setup().get();
        // Runs the work posted during setup, so services started from posted tasks are queued
        // before the loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // The background work the screen starts (the IntentServices) runs as Android would run it.
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            // Each call dequeues one intent until none are left, so services started while another
            // runs are handled too. The intent must name an explicit component.
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // Started services of other kinds are dequeued but never run.
            if (IntentService.class.isAssignableFrom(service)) {
                // getDeclaredMethod searches only the service class itself, so onHandleIntent must
                // be declared there, not just inherited.
                Method onHandleIntent = service.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                // Called directly on the test thread after create(), not on IntentService's worker
                // thread, so the work is finished before the next step; onStartCommand and
                // onDestroy are not run.
                onHandleIntent.invoke(Robolectric.buildService(service.asSubclass(Service.class), intent).create().get(), intent);
                // Lets results the service posts to the main thread reach the screen before the
                // next intent.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // Uses the laid-out pixel size: 360x640dp at xhdpi (density 2) gives 720x1280. A zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist under the working directory; an existing file is
        // overwritten.
        try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first, parents before children, so text prints in layout order; only shown TextViews
     * (buttons and other subclasses included) with non-empty text are printed.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

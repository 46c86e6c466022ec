/*
 * Robolectric tests for the app's custom views and its Glide setup. The scrim layouts are given
 * insets, drawn into a 100x100 bitmap, and checked pixel by pixel; native graphics mode makes the
 * drawing produce real pixels. ScrollingTextView is checked for keeping focus and
 * DetachingRecyclerView for its adapter after detach. Glide's decode format is read through
 * reflection.
 */
package com.dalvitix.christianlyrics.donmoen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    /**
     * fitSystemWindows is protected, hence reflection. The insets are top 10 and bottom 20, so
     * after an exact 100x100 measure and layout the top band is rows 0-9 and the bottom band rows
     * 80-99. Without measure and layout the view would have no size and draw nothing.
     */
    private static Bitmap render(View view) throws Exception {
        Method fitSystemWindows = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
        fitSystemWindows.setAccessible(true);
        fitSystemWindows.invoke(view, new Rect(0, 10, 0, 20));
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimLayoutsPaintTheScrimOverTheInsetsOnly() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Only this set carries insetForeground, an opaque red; the other has no attributes at
        // all.
        AttributeSet scrim = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        AttributeSet none = Robolectric.buildAttributeSet().build();
        View[] withScrim = {new ScrimInsetsFrameLayout(activity, scrim), new ScrimInsetsLinearLayout(activity, scrim),
                new ScrimInsetsRelativeLayout(activity, scrim)};
        View[] without = {new ScrimInsetsFrameLayout(activity, none), new ScrimInsetsLinearLayout(activity, none),
                new ScrimInsetsRelativeLayout(activity, none)};
        for (View view : withScrim) {
            Bitmap bitmap = render(view);
            // Row 5 lies in the top band and row 90 in the bottom band; the class name is the
            // failure message, so a failure names the layout.
            assertEquals(view.getClass().getSimpleName(), Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 90));
            // Row 50 lies between the bands and nothing else draws, so it stays transparent.
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
        }
        for (View view : without) {
            Bitmap bitmap = render(view);
            // Without the attribute, even the inset band stays unpainted.
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 5));
        }
    }

    @Test
    public void scrollingTextViewKeepsFocusAndRecyclerDropsItsAdapter() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ScrollingTextView text = new ScrollingTextView(activity);
        text.clearFocus();
        // The view must still report focus after clearFocus.
        assertTrue(text.isFocused());

        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // Minimal adapter with three blank items and no binding; only the adapter's identity is
        // checked.
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        recycler.setAdapter(adapter);
        FrameLayout root = new FrameLayout(activity);
        // Putting the recycler under the content view attaches it to the window, so removing it
        // below detaches it.
        activity.setContentView(root);
        root.addView(recycler);
        assertSame(adapter, recycler.getAdapter());
        root.removeView(recycler);
        // After detaching, the recycler must no longer hold its adapter.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideTakesTheManifestModuleAndDecodesArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getDecodeFormat is not public, hence reflection. Glide.get builds the singleton on first
        // use, so the format read is the one its configuration set when it was built.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
    }
}

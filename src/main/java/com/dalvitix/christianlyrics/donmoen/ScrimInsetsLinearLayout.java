/*
 * Linear layout that stores the system window insets it receives and paints a drawable over those
 * edge strips after its children. It reads the same ScrimInsetsFrameLayout styleable and
 * insetForeground attribute as the frame version. Drawing is turned on only once insets arrive and
 * a drawable exists. The four bands are top and bottom at full width, and left and right between
 * them.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout
        extends LinearLayout
{
    private InsetsCallback insetsCallback;
    private Rect scrimBounds = new Rect();
    private Rect insets;
    private Drawable scrim;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attribute_set)
    {
        super(context, attribute_set);
        initAttributes(context, attribute_set, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attribute_set, int default_style_definition)
    {
        super(context, attribute_set, default_style_definition);
        initAttributes(context, attribute_set, default_style_definition);
    }

    private void initAttributes(
            Context context, AttributeSet attribute_set, int default_style_definition)
    {
        // This uses the ScrimInsetsFrameLayout styleable, so XML for this layout sets the drawable
        // with that same attribute.
        TypedArray attribute_array = context
                .obtainStyledAttributes(attribute_set, R.styleable.ScrimInsetsFrameLayout, default_style_definition, 0);
        if (attribute_array == null)
        {
            return;
        }

        scrim = attribute_array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        attribute_array.recycle();

        // Drawing stays off until insets arrive, so the layout draws nothing of its own before
        // then.
        setWillNotDraw(true);
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }

    @Override
    protected boolean fitSystemWindows(Rect system_window_insets_rect)
    {
        // The insets are copied so the stored ones do not change with the caller's Rect, and
        // drawing is turned on only if a scrim exists.
        insets = new Rect(system_window_insets_rect);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so children do not receive them.
        return true;
    }

    @Override
    public void draw(Canvas canvas)
    {
        // super.draw runs first so the bands are painted over the children.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if ((insets != null) && (scrim != null))
        {
            int save_count = canvas.save();

            // Offsetting by the scroll position pins the bands to the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // draw top scrim
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // draw bottom scrim
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // draw left scrim
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // draw right scrim
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(save_count);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (scrim != null)
        {
            // Setting the callback lets the drawable invalidate this view, and detaching clears it
            // so the drawable holds no reference to the view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrim != null)
        {
            scrim.setCallback(null);
        }
    }

    public interface InsetsCallback
    {
    }
}

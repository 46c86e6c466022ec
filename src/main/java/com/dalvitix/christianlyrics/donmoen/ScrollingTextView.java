/*
 * TextView that behaves as permanently focused: isFocused always returns true, and only focus
 * gains, not losses, are passed on to TextView, both for view focus and for window focus.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollingTextView(Context context)
    {
        super(context);
    }

    // focus losses are ignored
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        if (focused)
        {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        // Only window-focus gains reach TextView, so losing window focus never resets its
        // focus-dependent state.
        if (focused)
        {
            super.onWindowFocusChanged(focused);
        }
    }

    // always report focus
    @Override
    public boolean isFocused()
    {
        return true;
    }
}

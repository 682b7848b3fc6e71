/*
 * A WebView for report pages that, in its one- and two-argument constructors, cannot take focus,
 * and that passes touch control back to its parent.
 */
package com.talvoria.mi8.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class ReportWebview extends WebView {
    public ReportWebview(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    public ReportWebview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ReportWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
    }

    public ReportWebview(Context context) {
        super(context);
        setFocusable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The WebView still processes the event, but its return value is discarded.
        super.onTouchEvent(event);
        // Clears any earlier request blocking the parent, so an enclosing pager can intercept
        // swipes.
        getParent().requestDisallowInterceptTouchEvent(false);
        // Returning false means this view does not claim the gesture, so after a down event it may
        // receive no further events of that gesture.
        return false;
    }
}

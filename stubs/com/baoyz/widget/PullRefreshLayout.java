/*
 * Stand-in for the PullRefreshLayout widget (com.baoyz.widget.PullRefreshLayout, not served by
 * Maven Central). It hands on to support-v4's SwipeRefreshLayout: a pull on its list shows the
 * spinner and calls the listener; setRefreshing shows or hides the spinner.
 */
package com.baoyz.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class PullRefreshLayout extends SwipeRefreshLayout {

    // The only style the app asks for; SwipeRefreshLayout's spinner is the material one.
    public static final int STYLE_MATERIAL = 0;

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the style; the library swaps its spinner drawable.
     */
    public void setRefreshStyle(int style) {
    }

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }
}

package ru.pelnevia.magazinecatalog.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager {
    /**
     * The lint suppression covers setLayerType, which exists only from Honeycomb, hence the
     * version check.
     */
    @SuppressLint("NewApi")
    public WebViewPager(Context context,
                        AttributeSet attrs) {
        super(context, attrs);

        // Render with a software layer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * This constructor skips the software layer, so the pager then uses the default rendering.
     */
    public WebViewPager(Context context) {
        super(context);
    }

    // Children always claim the drag, so the pager never starts a swipe on its own
    @Override
    @SuppressLint("NewApi")
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Returning true for every child makes the pager treat each child as scrollable in any
        // direction.
        return true;
    }
}

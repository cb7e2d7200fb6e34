/*
 * Extends WebView to report a drag that goes on past the top or bottom of its content. Each touch
 * event first recomputes whether the view sits at either edge; a press records its Y and whether
 * it began away from the edges, and the release compares Y to fire the matching listener. Events
 * are always passed on, so normal scrolling still happens.
 */
package ru.pelnevia.magazinecatalog.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Кастомный WebView
 */
public class ScrollingEventsWebView extends WebView {

    private float oldY;
    private boolean overScrollTop = false;
    private boolean overScrollBottom = false;
    /**
     * Set on press when the gesture starts away from both edges; such gestures fire no listener on
     * release.
     */
    private boolean isScrolling = false;

    private OnScrollBottomListener onScrollBottomListener;
    private OnScrollTopListener onScrollTopListener;

    public ScrollingEventsWebView(Context context) {
        super(context);
    }

    public ScrollingEventsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingEventsWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnScrollTopListener {
        void onOverScrollTop();
    }

    public interface OnScrollBottomListener {
        void onOverScrollBottom();
    }

    public void setOnScrollBottomListener(OnScrollBottomListener onScrollBottomListener) {
        this.onScrollBottomListener = onScrollBottomListener;
    }

    public void setOnScrollTopListener(OnScrollTopListener onScrollTopListener) {
        this.onScrollTopListener = onScrollTopListener;
    }

    /**
     * Кастомная логика при обработке касаний на надстройке вебвью
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int scrollBarHeight = getHorizontalScrollbarHeight();
        int viewHeight = computeVerticalScrollExtent();
        int innerHeight = computeVerticalScrollRange();
        int scrollBarTopPos = computeVerticalScrollOffset();
        // Example: range 2000, extent 800, offset 1190 and no horizontal scrollbar give a bottom
        // of 1990, within 20 of 2000, so the bottom flag is set.
        int scrollBarBottomPos = scrollBarTopPos + viewHeight - scrollBarHeight;

        overScrollTop = scrollBarTopPos <= 10;
        overScrollBottom = scrollBarBottomPos >= innerHeight - 20;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // When the content fits the view both flags hold, so a drag either way can fire a
                // listener.
                if (overScrollTop || overScrollBottom) {
                    isScrolling = false;
                } else {
                    isScrolling = true;
                }
                oldY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                if (!isScrolling) {
                    // Y grows as the finger moves down, so this is a pull down at the top; an
                    // upward move at the bottom fires the other listener.
                    if (event.getY() > oldY && overScrollTop) {
                        if (onScrollTopListener != null) {
                            onScrollTopListener.onOverScrollTop();
                        }
                    }
                    if (event.getY() < oldY && overScrollBottom) {
                        if (onScrollBottomListener != null) {
                            onScrollBottomListener.onOverScrollBottom();
                        }
                    }
                }
                break;
        }

        return super.onTouchEvent(event);
    }
}

/*
 * Flashes a short favourites-added or favourites-removed notice in one host ViewGroup passed to
 * init(). init() stores the activity, an inflater and the host, and loads the font_roman typeface
 * once from assets. show() then inflates the matching layout into the host, sets its caption in
 * that typeface and runs a grow-in, hold, shrink-out animation; when the animation ends, the host
 * is hidden.
 */
package ru.rensalor.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import ru.telrador.calendar.uvtd.R;
import ru.rensalor.ui.helper.CustomFontHelper;

public class Notification {
    /**
     * These are the values for show()'s type argument; any other value leaves the host emptied but
     * not shown.
     */
    public static final int FAVORITES_ADDED = 0x01;
    public static final int FAVORITES_REMOVED = 0x02;
    /**
     * Both are in milliseconds: each fade-and-scale phase lasts 200, and the notice holds for 800
     * between the phases.
     */
    private static final int ANIMATION_DURATION = 200;
    private static final int SHOW_DURATION = 800;
    private static Activity activity;
    private static LayoutInflater inflater;
    private static ViewGroup layout;
    private static Typeface fontRegular;

    public static void init(Activity activity, ViewGroup layout) {
        Notification.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Notification.layout = layout;
        String strFont = activity.getResources().getString(R.string.font_roman);
        fontRegular = Typeface.createFromAsset(activity.getAssets(), strFont);
    }

    public static void show(final int type) {
        layout.removeAllViews();
        int id = 0;
        switch (type) {
            case FAVORITES_ADDED:
                id = activity.getResources().getIdentifier("notification_favorites_added", "layout", activity.getPackageName());
                break;

            case FAVORITES_REMOVED:
                id = activity.getResources().getIdentifier("notification_favorites_removed", "layout", activity.getPackageName());
                break;
        }
        if (id != 0) {
            View view = CustomFontHelper.inflate(inflater, id, layout, true);
            TextView tvCaption = (TextView) view.findViewById(R.id.tvCaption);
            tvCaption.setTypeface(fontRegular);
            // Subpixel text positioning is added to the existing paint flags rather than replacing
            // them.
            tvCaption.setPaintFlags(tvCaption.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            layout.setVisibility(View.VISIBLE);
            // From 0 to 200 ms the notice fades from 0 to 1 and shrinks from 2x to 1x around its
            // centre. The out pair starts at an offset of 800 + 200 = 1000 ms and runs to 1200 ms,
            // fading to 0 and shrinking to 0.5x. setFillAfter keeps each end state between and
            // after the phases.
            AnimationSet animationSet = new AnimationSet(true);
            Animation animationTmp = new AlphaAnimation(0.0f, 1.0f);
            animationTmp.setDuration(ANIMATION_DURATION);
            animationTmp.setFillAfter(true);
            animationSet.addAnimation(animationTmp);
            animationTmp = new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animationTmp.setDuration(ANIMATION_DURATION);
            animationTmp.setFillAfter(true);
            animationSet.addAnimation(animationTmp);
            animationTmp = new AlphaAnimation(1.0f, 0.0f);
            animationTmp.setStartOffset(SHOW_DURATION + ANIMATION_DURATION);
            animationTmp.setDuration(ANIMATION_DURATION);
            animationTmp.setFillAfter(true);
            animationSet.addAnimation(animationTmp);
            animationTmp = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animationTmp.setStartOffset(SHOW_DURATION + ANIMATION_DURATION);
            animationTmp.setDuration(ANIMATION_DURATION);
            animationTmp.setFillAfter(true);
            animationSet.addAnimation(animationTmp);
            // setAnimation only attaches the set, so it starts with the view's next drawn frame
            // rather than immediately.
            view.setAnimation(animationSet);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                // At the end the host is hidden, but its child stays until the next show() clears
                // it.
                public void onAnimationEnd(Animation animation) {
                    layout.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

}

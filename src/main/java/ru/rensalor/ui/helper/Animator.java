/*
 * Static helpers that start horizontal slide and fade animations on a view, with a start offset,
 * and keep the final state drawn. The slide helpers can also raise the view above its siblings
 * once the offset has passed. They create a Handler on the calling thread, so they must run on a
 * thread with a Looper, normally the UI thread.
 */
package ru.rensalor.ui.helper;

import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class Animator
{
    public static final int ANIMATION_DURATION = 500;
    public static final int ALPHA_ANIMATION_DURATION = 300;
    /**
     * Shared by all slides, so each one starts slowly and speeds up.
     */
    private static final AccelerateInterpolator interpolator = new AccelerateInterpolator();


    public static void animate(final View view, final int duration, final int offset, int from, int to, boolean tofront)
    {
        // X offsets are absolute pixels from the view's laid-out position, and Y stays unchanged.
        Animation animation = new TranslateAnimation(from, to, 0, 0);
        animation.setStartOffset(offset);
        animation.setDuration(duration);
        // Fill after keeps the view drawn at the `to` offset once the slide ends, instead of
        // snapping back.
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setInterpolator(interpolator);
        view.startAnimation(animation);

        // The raise is timed to the start offset, so the view comes to the front just as the slide
        // begins.
        if(tofront)
        {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    view.bringToFront();
                }
            }, offset);
        }
    }


    public static void animateWithPositioning(final View view, final int duration, final int offset, int from, int to, boolean tofront)
    {
        Animation animation = new TranslateAnimation(from, to, 0, 0);
        // This 1 ms animation is replaced by the one started below, because startAnimation keeps
        // only the latest animation.
        animation.setDuration(1);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setInterpolator(interpolator);
        view.startAnimation(animation);

        if(tofront)
        {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    view.bringToFront();
                }
            }, offset);
        }

        // The reverse slide. With fill enabled, the default fill-before draws the view at `to`
        // during the offset and then slides it back to `from`. For example, from=0 and to=300 show
        // the view 300 px to the right, then bring it home.
        animation = new TranslateAnimation(to, from, 0, 0);
        animation.setStartOffset(offset);
        animation.setDuration(duration);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setInterpolator(interpolator);

        view.startAnimation(animation);
    }


    public static void animateAlpha(final View view, final int duration, final int offset, float from, float to)
    {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setStartOffset(offset);
        // Keeps the final alpha after the fade, so a fade to 0 leaves the view invisible while it
        // still takes up space.
        animation.setFillAfter(true);
        animation.setDuration(duration);

        view.startAnimation(animation);
    }
}

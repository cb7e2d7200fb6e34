package ru.pelnevia.magazine3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import ru.pelnevia.magazine3.ui.FragmentsActivity;
import ru.telrador.calendar.uvtd.R;

/**
 * The app's start here (mvn -q test -Pstart, not part of the plain test run): the backend
 * stand-in, then FragmentsActivity as Robolectric hosts it. Shows the first news page, then taps
 * through an article, its share button, back, the calendar and info tabs, the recommend button
 * and the exit; prints the texts on screen at each step and writes pictures to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        FragmentsActivity activity = Launch.start().get();
        ListView news = activity.findViewById(R.id.lvNews);
        View progress = activity.findViewById(R.id.pbAwaitingNews);
        // The first page, then the second that its layout asks for.
        Launch.waitFor(() -> news.getAdapter().getCount() > 20 && progress.getVisibility() == View.GONE);
        show("News tab", activity, "start");

        news.performItemClick(news.getChildAt(0), 0, 0);
        Launch.waitFor(() -> activity.findViewById(R.id.article_swipe) != null
                && ((ViewPager) activity.findViewById(R.id.article_swipe)).getChildCount() > 0);
        show("Article (tapped the first row)", activity, "start-article");
        activity.findViewById(R.id.share_em).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("== Share: " + share.getStringExtra(Intent.EXTRA_SUBJECT));
        activity.onBackPressed();
        Launch.waitFor(() -> activity.findViewById(R.id.article_swipe) == null);
        System.out.println("== Back: the news list again, tabs " + (activity.findViewById(R.id.bottom).isShown() ? "shown" : "hidden"));

        ViewGroup tabs = activity.findViewById(R.id.tabs_buttons);
        tabs.getChildAt(1).performClick();
        Launch.waitFor(() -> activity.findViewById(R.id.lvCalendarRubrics) != null
                && activity.findViewById(R.id.pbAwaiting).getVisibility() == View.GONE);
        show("Calendar tab", activity, "start-calendar");

        tabs.getChildAt(2).performClick();
        WebView info = activity.findViewById(R.id.info_view);
        Launch.waitFor(() -> shadowOf(info).getLastLoadDataWithBaseURL() != null);
        show("Info tab", activity, "start-info");
        System.out.println("  page: " + shadowOf(info).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " "));
        activity.findViewById(R.id.recommend).performClick();
        Launch.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        System.out.println("== Recommend: " + mail.getData() + " \"" + mail.getStringExtra(Intent.EXTRA_SUBJECT) + "\": "
                + mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

        activity.onBackPressed();
        System.out.println("== Back at the tab's root: " + ((TextView) activity.findViewById(R.id.message)).getText());
        activity.findViewById(R.id.ok).performClick();
        System.out.println("== OK: the activity " + (activity.isFinishing() ? "finishes" : "stays"));
    }

    static void show(String caption, FragmentsActivity activity, String picture) throws Exception {
        System.out.println("== " + caption);
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Robolectric draws no frames, so the exit animation of a removed fragment never ends and
        // its view would still be drawn: drop it, as its end would.
        ((ViewGroup) activity.findViewById(R.id.main)).clearDisappearingChildren();
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/" + picture + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (picture: target/" + picture + ".png)");
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

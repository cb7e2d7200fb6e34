/*
 * Tests of the news tab against feeds written with Launch.serve. They cover paging as the list
 * scrolls, storing items and keeping their read flag, falling back to stored news when the feed
 * fails or is empty, and the day labels from NewsListFragment.prepareDate. restoreBackend clears
 * the served files and restarts Backend after each test.
 */
package ru.pelnevia.magazine3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.pelnevia.magazine3.ui.FragmentsActivity;
import ru.pelnevia.magazinecatalog.fragments.NewsListFragment;
import ru.pelnevia.magazinecatalog.model.NewsItem;
import ru.telrador.calendar.uvtd.R;
import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * An old date in the feed's date format; prepareDate shows a date this old as a day and a
     * month name.
     */
    static final String OLD = "Tue, 05 Mar 2024 08:00:00 +0300";

    @After
    public void restoreBackend() throws Exception {
        System.clearProperty("backend.data");
        Backend.start();
    }

    /** 45 items, ids 1..45, newest first by id. */
    static String feed(int count) throws Exception {
        // Items run from id count down to 1, so the array is newest first.
        JSONArray news = new JSONArray();
        SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        Calendar date = Calendar.getInstance();
        for (int id = count; id >= 1; id--) {
            // Each item is five hours older than the one before it, and the first is five hours
            // before now; 45 items span a little over nine days.
            date.add(Calendar.HOUR, -5);
            news.put(new JSONObject().put("id", id).put("title", "Новость " + id)
                    .put("date", rfc.format(date.getTime())).put("content", "<p>Текст " + id + "</p>"));
        }
        return news.toString();
    }

    @Test
    public void listLoadsPagesAsItScrollsStoresThemAndGreysReadOnes() throws Exception {
        // The feed brings item 44 again after it has been stored and marked read below.
        Launch.serve(Map.of("news.json", feed(45)));
        // A stored item keeps its read flag.
        MyApplication.getNdb().saveNewsItem(new NewsItem("44", "Новость 44", OLD, ""));
        MyApplication.getNdb().setNewsRead(44, true);
        FragmentsActivity activity = Launch.start().get();
        ListView list = activity.findViewById(R.id.lvNews);

        // The first page's layout asks for the second at once.
        Launch.waitFor(() -> list.getAdapter().getCount() == 40);
        // Selecting row 39, the last of 40, makes the list ask for the next page, which holds the
        // last 5 items.
        list.setSelection(39);
        Launch.waitFor(() -> list.getAdapter().getCount() == 45);
        assertEquals("Новость 45", ((NewsItem) list.getAdapter().getItem(0)).title);
        assertEquals("Новость 1", ((NewsItem) list.getAdapter().getItem(44)).title);
        // 45 stored rows: item 44 from the feed did not add a second row.
        assertEquals(45, MyApplication.getNdb().getAllNews().size());

        list.setSelection(0);
        Launch.waitFor(() -> list.getChildCount() > 1);
        // Row 0 is item 45, which is unread and so black; row 1 is item 44, whose stored read flag
        // makes it black at alpha 90.
        assertEquals(Color.BLACK, title(list, 0).getCurrentTextColor());
        assertEquals(Color.argb(90, 0, 0, 0), title(list, 1).getCurrentTextColor());
    }

    @Test
    public void failedFeedShowsStoredNews() throws Exception {
        MyApplication.getNdb().saveNewsItem(new NewsItem("7", "Сохранённая 7", OLD, ""));
        MyApplication.getNdb().saveNewsItem(new NewsItem("9", "Сохранённая 9", "вчера", ""));
        Backend.stop();
        // Built directly rather than with Launch.start, which would start Backend again.
        FragmentsActivity activity = Robolectric.buildActivity(FragmentsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvNews);
        // Waits for at least two laid-out rows so that row 0's date view can be read.
        Launch.waitFor(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 1);
        // Item 9 comes above item 7 even though its date does not parse.
        assertEquals("Сохранённая 9", ((NewsItem) list.getAdapter().getItem(0)).title);
        assertEquals("Сохранённая 7", ((NewsItem) list.getAdapter().getItem(1)).title);
        // A date that doesn't parse is drawn as none.
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.tvDate)).getText().toString());
    }

    @Test
    public void emptyPageShowsStoredNews() throws Exception {
        // An empty JSON array counts as an empty page, and the stored item is shown instead.
        Launch.serve(Map.of("news.json", "[]"));
        MyApplication.getNdb().saveNewsItem(new NewsItem("3", "Сохранённая 3", OLD, ""));
        FragmentsActivity activity = Launch.start().get();
        ListView list = activity.findViewById(R.id.lvNews);
        Launch.waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("Сохранённая 3", ((NewsItem) list.getAdapter().getItem(0)).title);
    }

    @Test
    public void prepareDateNamesTheDay() {
        // The format has no zone, so its strings are in the default time zone.
        SimpleDateFormat in = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        Calendar c = Calendar.getInstance();
        // A fixed 12:30 gives each label a known time.
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 30);
        assertEquals("<font color='red'> Сегодня, 12:30</font>", NewsListFragment.prepareDate(in.format(c.getTime())));
        c.add(Calendar.DATE, -1);
        assertEquals("Вчера, 12:30", NewsListFragment.prepareDate(in.format(c.getTime())));
        c.add(Calendar.DATE, -1);
        assertEquals("Позавчера, 12:30", NewsListFragment.prepareDate(in.format(c.getTime())));
        assertEquals("05 марта", NewsListFragment.prepareDate(OLD));
        // A two-digit year is read as 20xx: two days ahead is still after today's midnight, not in year 26.
        c.add(Calendar.DATE, 4);
        String twoDigits = new SimpleDateFormat("EEE, dd MMM yy HH:mm:ss", Locale.US).format(c.getTime());
        assertEquals("<font color='red'> Сегодня, 12:30</font>", NewsListFragment.prepareDate(twoDigits));
        // Both null and a string that does not parse give an empty label.
        assertEquals("", NewsListFragment.prepareDate(null));
        assertEquals("", NewsListFragment.prepareDate("вчера"));
    }

    /**
     * getChildAt counts from the first visible row, so the row index is shifted by
     * getFirstVisiblePosition; after setSelection(0) the two are equal.
     */
    static TextView title(ListView list, int row) {
        View child = list.getChildAt(row - list.getFirstVisiblePosition());
        return child.findViewById(R.id.tvTitle);
    }
}

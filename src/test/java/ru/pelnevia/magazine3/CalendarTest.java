/*
 * Robolectric tests of the calendar tab and its event tables. Each UI test opens the app through
 * Launch, taps the second tab and waits for the rubric list. It then drives the popular/all/my
 * bar, the favourite stars, the rubric rows, the header row and the month arrows, checking row
 * texts, visibility and the stored rubric and event rows. serveEvents swaps in its own events.json
 * through Launch.serve, and restoreBackend undoes that and restarts Backend after every test,
 * since some tests stop it. Every helper that reads views first runs the main looper through
 * Launch.waitFor so background loads can finish, and the last test calls the event queries
 * directly.
 */
package ru.pelnevia.magazine3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.pelnevia.magazine3.ui.FragmentsActivity;
import ru.pelnevia.magazinecatalog.db.CalendarEventDBAdapter;
import ru.pelnevia.magazinecatalog.model.CalendarEvent;
import ru.pelnevia.magazinecatalog.model.CalendarRubric;
import ru.telrador.calendar.uvtd.R;
import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /**
     * Formats dates as year-month-day, the form the event feed and the event queries use; its
     * first seven characters give the year-month key that the month queries take.
     */
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    @After
    public void restoreBackend() throws Exception {
        // Clearing the property makes Backend serve its default data again, and restarting it
        // undoes any Backend.stop made inside a test.
        System.clearProperty("backend.data");
        Backend.start();
    }

    /**
     * Counts days from the current date; Calendar.add rolls over month and year ends, so on the
     * last day of a month day(1) is the first day of the next month.
     */
    static String day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, fromToday);
        return DAY.format(c.getTime());
    }

    /**
     * The type is always 1 and the description is a fixed bold word followed by the name, so the
     * events differ only by id, date, rubric and name.
     */
    static JSONObject event(int id, String date, int rubric, String name) throws Exception {
        return new JSONObject().put("id", id).put("date", date).put("type", 1).put("rubric_id", rubric)
                .put("name", name).put("description", "<b>Описание</b> " + name);
    }

    /** Serves events today, tomorrow and next month; rubric 9 is unknown. */
    static void serveEvents() throws Exception {
        // Adding a month and then setting the first day keeps event 104 in the following month
        // whatever today's day is; from the 31st the month add clamps the day, and setting day 1
        // removes any doubt.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        next.set(Calendar.DAY_OF_MONTH, 1);
        // Rubric 1 gets today (101), tomorrow (102) and next month (104), rubric 2 gets today
        // (103), and 105 is dated today in rubric 9.
        Launch.serve(Map.of("events.json", new JSONArray()
                .put(event(101, day(0), 1, "Конференция сегодня"))
                .put(event(102, day(1), 1, "Конференция завтра"))
                .put(event(103, day(0), 2, "Выставка сегодня"))
                .put(event(104, DAY.format(next.getTime()), 1, "Конференция в следующем месяце"))
                .put(event(105, day(0), 9, "Неизвестная рубрика")).toString()));
    }

    static FragmentsActivity openCalendar() throws Exception {
        FragmentsActivity activity = Launch.start().get();
        ((ViewGroup) activity.findViewById(R.id.tabs_buttons)).getChildAt(1).performClick();
        // Waits for three things, so later reads see a finished load: the rubric list view exists,
        // the rubric table holds all five backend rubrics, and the progress spinner is hidden.
        Launch.waitFor(() -> activity.findViewById(R.id.lvCalendarRubrics) != null
                && MyApplication.getCrdb().getAllRubrics().size() == 5
                && activity.findViewById(R.id.pbAwaiting).getVisibility() == View.GONE);
        return activity;
    }

    static List<String> rows(ListView list, int id) {
        // A ListView creates children only for the rows on screen, so this waits until every
        // adapter row, header included, has a child, or until more than five are laid out when the
        // list overflows the screen; rows further down are not read.
        Launch.waitFor(() -> list.getAdapter() != null
                && (list.getChildCount() >= list.getAdapter().getCount() || list.getChildCount() > 5));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The header row has no view with this id and is skipped, so the result holds only
            // data rows.
            TextView name = list.getChildAt(i).findViewById(id);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    static void clickBar(FragmentsActivity activity, int id) {
        // Waits for the spinner to hide after the tap, so the list read next belongs to the new
        // bar choice.
        activity.findViewById(id).performClick();
        Launch.waitFor(() -> activity.findViewById(R.id.pbAwaiting).getVisibility() == View.GONE);
    }

    @Test
    public void rubricsComeFromTheBackendPopularFirstAndTheBarSwitchesLists() throws Exception {
        FragmentsActivity activity = openCalendar();
        ListView rubrics = activity.findViewById(R.id.lvCalendarRubrics);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_calendar_selection).getVisibility());
        // With nothing favourited, the calendar opens on the popular list, which holds three of
        // the five rubrics.
        assertEquals(List.of("Конференции", "Выставки", "Семинары"), rows(rubrics, R.id.rubric_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tr_popular).getVisibility());

        // All lists the five rubrics with the popular three first; My is empty because no rubric
        // is favourited.
        clickBar(activity, R.id.tvAll);
        assertEquals(List.of("Конференции", "Выставки", "Семинары", "Вебинары", "Конкурсы"), rows(rubrics, R.id.rubric_name));
        clickBar(activity, R.id.tvMy);
        assertEquals(List.of(), rows(rubrics, R.id.rubric_name));

        // The item of the list shown, again, shows its events.
        clickBar(activity, R.id.tvMy);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_CalendarEvents).getVisibility());
    }

    @Test
    public void aRebuiltViewKeepsTheHeaderAboveTheRubrics() throws Exception {
        FragmentsActivity activity = openCalendar();
        rows(activity.findViewById(R.id.lvCalendarRubrics), R.id.rubric_name);
        // restartCurrentFragment rebuilds the fragment's view; a header count of one shows the
        // header was added once to the new list rather than a second time.
        activity.restartCurrentFragment();
        ListView rubrics = activity.findViewById(R.id.lvCalendarRubrics);
        assertEquals(1, rubrics.getHeaderViewsCount());
        assertEquals(List.of("Конференции", "Выставки", "Семинары"), rows(rubrics, R.id.rubric_name));
    }

    @Test
    public void storedFavouritesOpenOnMyAndSurviveTheUpdate() throws Exception {
        // Rubric 4 is stored under an old name and favourited before the app starts.
        MyApplication.getCrdb().createCalendarRubric(new CalendarRubric(4, "Старое имя", false, false));
        MyApplication.getCrdb().setFavorited(4, true);
        FragmentsActivity activity = openCalendar();
        ListView rubrics = activity.findViewById(R.id.lvCalendarRubrics);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tr_my).getVisibility());
        // With a favourite stored, the tab opens on the My bar and lists that rubric under its
        // stored name.
        assertEquals(List.of("Старое имя"), rows(rubrics, R.id.rubric_name));

        // openCalendar waited for five rubrics, so the backend update has run: the fourth row,
        // rubric 4 here, now has the backend's name, keeps its favourite flag and is not popular.
        CalendarRubric updated = MyApplication.getCrdb().getAllRubrics().get(3);
        assertEquals("Вебинары", updated.getName());
        assertTrue(updated.isFavorited());
        assertFalse(updated.isPopular());
    }

    @Test
    public void starTogglesTheFavouriteWithANoticeAndMyDropsRemovedRows() throws Exception {
        FragmentsActivity activity = openCalendar();
        ListView rubrics = activity.findViewById(R.id.lvCalendarRubrics);
        rows(rubrics, R.id.rubric_name);
        // Child 0 is the header, so child 2 is the second rubric, id 2.
        ImageView star = rubrics.getChildAt(2).findViewById(R.id.ivFav);
        // getCreatedFromResId gives the drawable resource the star was set from, which tells the
        // two icons apart.
        assertEquals(R.drawable.favorites_removed, shadowOf(star.getDrawable()).getCreatedFromResId());

        star.performClick();
        assertTrue(MyApplication.getCrdb().isFavorited("2"));
        assertEquals(R.drawable.favorites_added, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notifications).getVisibility());
        assertEquals("Добавлено в избранное", ((TextView) activity.findViewById(R.id.tvCaption)).getText().toString());
        // A rebound row shows the new state too.
        ((BaseAdapter) ((HeaderViewListAdapter) rubrics.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        // Waits until the relayout has run; the star is then looked up again, since the list may
        // bind the row to a different view.
        Launch.waitFor(() -> !rubrics.isLayoutRequested());
        star = rubrics.getChildAt(2).findViewById(R.id.ivFav);
        assertEquals(R.drawable.favorites_added, shadowOf(star.getDrawable()).getCreatedFromResId());

        // A second tap unfavourites rubric 2 and swaps both the icon and the notice text.
        star.performClick();
        assertFalse(MyApplication.getCrdb().isFavorited("2"));
        assertEquals(R.drawable.favorites_removed, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals("Удалено из избранного", ((TextView) activity.findViewById(R.id.tvCaption)).getText().toString());

        // A third tap favourites rubric 2 again, so the My list holds it alone.
        star.performClick();
        clickBar(activity, R.id.tvMy);
        assertEquals(List.of("Выставки"), rows(rubrics, R.id.rubric_name));
        // In the My list the header is child 0 too, so child 1 is that rubric; unstarring it drops
        // it from the list at once and from the stored favourites.
        rubrics.getChildAt(1).findViewById(R.id.ivFav).performClick();
        assertEquals(List.of(), rows(rubrics, R.id.rubric_name));
        assertFalse(MyApplication.getCrdb().isFavorited("2"));
    }

    @Test
    public void rubricRowShowsItsEventsOfTheMonthStoredFirstThenTheBackends() throws Exception {
        serveEvents();
        FragmentsActivity activity = openCalendar();
        ListView rubrics = activity.findViewById(R.id.lvCalendarRubrics);
        ListView events = activity.findViewById(R.id.lvCalendarEvents);
        rows(rubrics, R.id.rubric_name);
        // Stored after the rubrics load, so the local table holds an event for today in rubric 1
        // that the backend does not serve.
        MyApplication.getCedb().createCalendarEvent(new CalendarEvent(200, day(0), 1, 1, null, "Сохранённое", ""));

        // With the backend down, the rubric's events can only come from the local table.
        Backend.stop();
        // Position 1 is the first rubric, id 1, because the header takes position 0.
        rubrics.performItemClick(rubrics.getChildAt(1), 1, 0);
        Launch.waitFor(() -> events.getAdapter() != null && events.getChildCount() > 0);
        assertEquals(List.of("Сохранённое"), rows(events, R.id.tvTitle));
        activity.onBackPressed();
        assertEquals(View.VISIBLE, rubrics.getVisibility());

        Backend.start();
        rubrics.performItemClick(rubrics.getChildAt(1), 1, 0);
        // Compares year-month prefixes; on a month's last day, tomorrow falls in the next month
        // and event 102 is not listed.
        boolean tomorrowThisMonth = day(1).startsWith(day(0).substring(0, 7));
        List<String> expected = tomorrowThisMonth ? List.of("Конференция сегодня", "Конференция завтра") : List.of("Конференция сегодня");
        // Once the backend answers, the list shows its rubric 1 events of this month: 103 and 105
        // belong to other rubrics and 104 is next month.
        Launch.waitFor(() -> rows(events, R.id.tvTitle).equals(expected));
        // The fetched events are stored beside event 200 rather than replacing it, so the month
        // query counts one more than the list shows.
        assertEquals(expected.size() + 1, MyApplication.getCedb().getEventsForMonthRubric(day(0).substring(0, 7), 1).size());

        Calendar month = Calendar.getInstance();
        // Indexed by Calendar.MONTH, which counts from zero.
        String[] names = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};
        TextView label = activity.findViewById(R.id.tvMonth);
        // The label is the month name, a newline, then the year.
        assertEquals(names[month.get(Calendar.MONTH)] + "\n" + month.get(Calendar.YEAR), label.getText().toString());
        activity.findViewById(R.id.next_month).performClick();
        month.add(Calendar.MONTH, 1);
        assertEquals(names[month.get(Calendar.MONTH)] + "\n" + month.get(Calendar.YEAR), label.getText().toString());
        Launch.waitFor(() -> rows(events, R.id.tvTitle).contains("Конференция в следующем месяце"));
        activity.findViewById(R.id.prev_month).performClick();
        // Two taps back from next month reach the previous month; month.add(-2) mirrors this,
        // across a year boundary too.
        activity.findViewById(R.id.prev_month).performClick();
        month.add(Calendar.MONTH, -2);
        assertEquals(names[month.get(Calendar.MONTH)] + "\n" + month.get(Calendar.YEAR), label.getText().toString());

        // Back from the events returns to the rubric list instead of finishing the activity or
        // showing the dialog layer.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, rubrics.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_CalendarEvents).getVisibility());
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.dialogs).getVisibility());
    }

    @Test
    public void headerShowsTheEventsOfAllRubricsOfTheListTodayAndTheNextDay() throws Exception {
        serveEvents();
        FragmentsActivity activity = openCalendar();
        ListView rubrics = activity.findViewById(R.id.lvCalendarRubrics);
        ListView events = activity.findViewById(R.id.lvCalendarEvents);
        rows(rubrics, R.id.rubric_name);

        // tvToday picks the current day, and child 0 is the header, whose click shows that day's
        // events for every rubric of the list.
        activity.findViewById(R.id.tvToday).performClick();
        rubrics.getChildAt(0).performClick();
        // Here the rows are rubric titles, not events. The query counts two even though three
        // events are dated today, because it leaves out 105's unknown rubric, as the last test
        // checks.
        Launch.waitFor(() -> rows(events, R.id.tvTitle).size() == 2 && MyApplication.getCedb().getAllEventsForDate(day(0)).size() == 2);
        // The titles are the rubric names in upper case, rubric 1 then rubric 2.
        assertEquals(List.of("КОНФЕРЕНЦИИ", "ВЫСТАВКИ"), rows(events, R.id.tvTitle));
        // The day view hides the next-month arrow.
        assertEquals(View.GONE, activity.findViewById(R.id.next_month).getVisibility());

        // tvYesterday moves to day(1), where only rubric 1 has an event (102).
        activity.findViewById(R.id.tvYesterday).performClick();
        Launch.waitFor(() -> rows(events, R.id.tvTitle).size() == 1);
        assertEquals(List.of("КОНФЕРЕНЦИИ"), rows(events, R.id.tvTitle));
        assertEquals(1, MyApplication.getCedb().getAllEventsForDate(day(1)).size());
    }

    @Test
    public void eventQueriesMatchMonthDayAndRubricAndLeaveUnknownRubricsOut() {
        CalendarEventDBAdapter db = MyApplication.getCedb();
        // Only rubrics 1 and 2 exist, so an event in rubric 9 has no rubric to join.
        MyApplication.getCrdb().createCalendarRubric(new CalendarRubric(1, "Конференции", true, false));
        MyApplication.getCrdb().createCalendarRubric(new CalendarRubric(2, "Выставки", true, false));
        db.createCalendarEvent(new CalendarEvent(1, "2026-03-05", 1, 1, null, "a", ""));
        db.createCalendarEvent(new CalendarEvent(2, "2026-03-06", 1, 2, null, "b", ""));
        db.createCalendarEvent(new CalendarEvent(3, "2026-04-05", 1, 1, null, "c", ""));
        db.createCalendarEvent(new CalendarEvent(4, "2026-03-05", 1, 9, null, "unknown", ""));
        // This reuses id 3 from the April event, so the row is replaced and moves to March in
        // rubric 2; that is why April comes back empty.
        db.createCalendarEvent(new CalendarEvent(3, "2026-03-05", 1, 2, null, "c moved", ""));

        // Event 4 is dated in March, but its rubric 9 is unknown, so the month holds three events.
        assertEquals(List.of("a", "b", "c moved"), names(db.getAllEventsForMonth("2026-03")));
        // The rubric name comes from the rubric table, and b is in rubric 2.
        assertEquals("Выставки", db.getAllEventsForMonth("2026-03").get(1).getRubricName());
        // Day 5 matches a and the moved c; b is on day 6.
        assertEquals(List.of("a", "c moved"), names(db.getAllEventsForDate("2026-03-05")));
        assertEquals(List.of("a"), names(db.getEventsForMonthRubric("2026-03", 1)));
        assertEquals(List.of("c moved"), names(db.getEventsForDateRubric("2026-03-05", 2)));
        assertEquals(List.of(), names(db.getAllEventsForMonth("2026-04")));
    }

    /**
     * Collects event names in list order so that query results compare against List.of.
     */
    static List<String> names(List<CalendarEvent> events) {
        List<String> names = new ArrayList<>();
        for (CalendarEvent e : events) {
            names.add(e.getName());
        }
        return names;
    }
}

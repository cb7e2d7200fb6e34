/*
 * Robolectric tests of the bell on rows of the calendar events list. A registered user's tap opens
 * the calendar editor for the event. Without an editor it falls back to an insert intent, or to
 * the market with a toast. An event already in the device calendar shows the bell on, and a tap
 * deletes it there. An unregistered user must first fill in a validated questionary, which is sent
 * to Backend and saves the registered flag. DeviceCalendar serves device calendar rows through a
 * content provider; the CalendarTest helpers open the calendar tab, and restoreBackend resets the
 * backend after each test.
 */
package ru.pelnevia.magazine3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import ru.pelnevia.magazine3.ui.FragmentsActivity;
import ru.pelnevia.magazinecatalog.adapters.CalendarEventsAdapter;
import ru.telrador.calendar.uvtd.R;
import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class BellTest {

    /** The device calendar's events: calendar id, title, start, all day. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * The list is static so a test can add rows after the provider is set up and before the
         * app queries it. onCreate empties it, which happens when the provider is registered.
         */
        static final List<Object[]> events = new ArrayList<>();

        @Override
        public boolean onCreate() {
            events.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A MatrixCursor takes its columns from the requested projection, so each row must
            // hold values in the order CalendarUtility asks for them: calendar_id, title, dtstart,
            // allDay.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] event : events) {
                cursor.addRow(event);
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = events.size();
            // The selection string is ignored. args are matched in the order
            // CalendarUtility.deleteEvent passes them, calendar id then title, and the number of
            // removed rows is returned.
            events.removeIf(e -> e[0].equals(args[0]) && e[1].equals(args[1]));
            return before - events.size();
        }

        @Override
        public String getType(Uri uri) {
            // Operations the app does not use answer null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void restoreBackend() throws Exception {
        // Clears any data override and starts Backend again, so a test that stopped it or served
        // other data does not affect the next one.
        System.clearProperty("backend.data");
        Backend.start();
    }

    private static void register() {
        // Sets the registered flag directly in the app's preferences file, skipping the
        // questionary. commit writes it synchronously, before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("calendar_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("user_registered", true).commit();
    }

    /** The calendar tab, today's events of the popular rubrics. */
    private static FragmentsActivity openTodaysEvents() throws Exception {
        CalendarTest.serveEvents();
        FragmentsActivity activity = CalendarTest.openCalendar();
        ListView rubrics = activity.findViewById(R.id.lvCalendarRubrics);
        ListView events = activity.findViewById(R.id.lvCalendarEvents);
        // Waits for the rubric rows; the result is not needed.
        CalendarTest.rows(rubrics, R.id.rubric_name);
        activity.findViewById(R.id.tvToday).performClick();
        rubrics.getChildAt(0).performClick();
        // Waits for both list rows and the two events stored for today, because the bell state is
        // read from the stored events.
        Launch.waitFor(() -> CalendarTest.rows(events, R.id.tvTitle).size() == 2
                && MyApplication.getCedb().getAllEventsForDate(CalendarTest.day(0)).size() == 2);
        return activity;
    }

    private static ImageView bell(FragmentsActivity activity, int row) {
        return ((ListView) activity.findViewById(R.id.lvCalendarEvents)).getChildAt(row).findViewById(R.id.ivBell);
    }

    /**
     * A type with a slash is taken as a MIME type and anything else as a URI scheme.
     * CATEGORY_DEFAULT is needed for startActivity to resolve an implicit intent to the added
     * activity.
     */
    private static void acceptActivities(String action, String type) throws Exception {
        ComponentName app = new ComponentName("org.example.calendar", "org.example.calendar.Edit" + action);
        IntentFilter filter = new IntentFilter(action);
        if (type.contains("/")) {
            filter.addDataType(type);
        } else {
            filter.addDataScheme(type);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void registeredBellStartsTheCalendarEdit() throws Exception {
        register();
        FragmentsActivity activity = openTodaysEvents();
        // No calendar provider here: no event counts as present.
        assertEquals(R.drawable.ic_bell_off, shadowOf(bell(activity, 0).getDrawable()).getCreatedFromResId());
        bell(activity, 0).performClick();

        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("vnd.android.cursor.item/event", edit.getType());
        assertEquals("Конференция сегодня", edit.getStringExtra("title"));
        assertEquals("Описание Конференция сегодня", edit.getStringExtra("description"));
        // The event is passed as all-day, and beginTime falls at local midnight of today.
        assertTrue(edit.getBooleanExtra("allDay", false));
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(edit.getLongExtra("beginTime", 0));
        assertEquals(CalendarTest.day(0), CalendarTest.DAY.format(begin.getTime()));
        assertEquals(0, begin.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void withoutAnEditorTheBellInsertsOrAsksForTheCalendarApp() throws Exception {
        register();
        FragmentsActivity activity = openTodaysEvents();
        // From here on, startActivity fails for intents no registered activity handles. With only
        // a market viewer present, the bell falls back to the store page and a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        acceptActivities(Intent.ACTION_VIEW, "market");
        bell(activity, 0).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.google.android.calendar", market.getDataString());
        assertEquals("Пожалуйста, установите Каледнарь Google для использования данной функции", ShadowToast.getTextOfLatestToast());

        // Once an activity accepts the insert intent, the bell uses that instead.
        acceptActivities(Intent.ACTION_INSERT, "vnd.android.cursor.item/event");
        bell(activity, 0).performClick();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Конференция сегодня", insert.getStringExtra("title"));
    }

    @Test
    public void eventInTheDeviceCalendarRingsAndItsBellDeletesIt() throws Exception {
        register();
        // Registers DeviceCalendar under the authority of CalendarUtility's events URI; its
        // onCreate empties the list, so rows are added after this.
        Robolectric.setupContentProvider(DeviceCalendar.class, "com.android.calendar");
        Calendar today = Calendar.getInstance();
        // allDay is 0, so the day is formatted in local time and this row matches today's
        // exhibition.
        DeviceCalendar.events.add(new Object[]{"3", "Выставка сегодня", today.getTimeInMillis(), 0});
        // The same title as row 0 but dated 40 days earlier, so row 0 keeps its bell off: a match
        // needs both title and day.
        DeviceCalendar.events.add(new Object[]{"3", "Конференция сегодня", today.getTimeInMillis() - 86400000L * 40, 0});
        FragmentsActivity activity = openTodaysEvents();

        ImageView bell = bell(activity, 1);
        assertEquals(R.drawable.ic_bell_off, shadowOf(bell(activity, 0).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_bell_on, shadowOf(bell.getDrawable()).getCreatedFromResId());
        bell.performClick();
        // The tap deleted the exhibition by calendar id and title, leaving only the older
        // conference row.
        assertEquals(1, DeviceCalendar.events.size());
        assertEquals(R.drawable.ic_bell_off, shadowOf(bell.getDrawable()).getCreatedFromResId());
        // Deleting starts no editor.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A rebound row knows the event is gone.
        ListView events = activity.findViewById(R.id.lvCalendarEvents);
        ((CalendarEventsAdapter) events.getAdapter()).notifyDataSetChanged();
        // Waits until the list has laid out its rows again.
        Launch.waitFor(() -> !events.isLayoutRequested());
        // A rebuilt row reads the device calendar afresh and finds no matching event.
        assertEquals(R.drawable.ic_bell_off, shadowOf(bell(activity, 1).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void bellOfAnEventWithAnUnreadableDateStillOpensTheEditor() throws Exception {
        register();
        // The event's date keeps the yyyy-MM- prefix of today and ends in "xx", so its day cannot
        // be parsed.
        Launch.serve(Map.of("events.json", new JSONArray()
                .put(CalendarTest.event(106, CalendarTest.day(0).substring(0, 8) + "xx", 1, "Дата уточняется")).toString()));
        FragmentsActivity activity = CalendarTest.openCalendar();
        ListView rubrics = activity.findViewById(R.id.lvCalendarRubrics);
        ListView events = activity.findViewById(R.id.lvCalendarEvents);
        CalendarTest.rows(rubrics, R.id.rubric_name);
        rubrics.getChildAt(0).performClick();
        Launch.waitFor(() -> CalendarTest.rows(events, R.id.tvTitle).size() == 1);
        bell(activity, 0).performClick();
        assertEquals("Дата уточняется", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));
    }

    @Test
    public void unregisteredBellAsksForTheQuestionaryThenRegisters() throws Exception {
        // No register() call here, so the registered flag is absent.
        FragmentsActivity activity = openTodaysEvents();
        View questionary = activity.findViewById(R.id.layout_questionary);
        bell(activity, 0).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_fill_dialog).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.tvFill).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_fill_dialog).getVisibility());
        assertEquals(View.VISIBLE, questionary.getVisibility());

        EditText name = activity.findViewById(R.id.etName);
        EditText phone = activity.findViewById(R.id.etPhone);
        EditText email = activity.findViewById(R.id.etEmail);
        phone.setText("89001234567");
        // A number starting with 8 is rejected; the +7 form is accepted further down.
        assertEquals("Неверный формат телефонного номера", phone.getError().toString());
        email.setText("ivanov@");
        assertEquals("Неверный формат e-mail", email.getError().toString());
        int before = Backend.received().size();
        // Invalid fields block sending, and the empty name gets its own error.
        activity.findViewById(R.id.tvOK).performClick();
        assertEquals("Поле обязательно для заполнения", name.getError().toString());

        name.setText("Иванов Иван");
        phone.setText("+79001234567");
        email.setText("ivanov@example.org");
        ((EditText) activity.findViewById(R.id.etCity)).setText("Москва");
        ((EditText) activity.findViewById(R.id.etOrganization)).setText("ООО Ромашка");
        ((EditText) activity.findViewById(R.id.etDuties)).setText("Инженер-технолог");
        // Lets pending work run, to show that filling in the fields alone sends nothing.
        Launch.waitFor(() -> true);
        assertEquals(before, Backend.received().size());

        activity.findViewById(R.id.tvOK).performClick();
        Launch.waitFor(() -> questionary.getVisibility() == View.GONE);
        String sent = Backend.received().get(Backend.received().size() - 1);
        // Name, city, organisation and duties are joined with hyphens. The hyphen inside
        // "Инженер-технолог" is removed, giving "Инженертехнолог", so hyphens only separate
        // fields.
        assertEquals("customers/add?customer[name]=Иванов Иван-Москва-ООО Ромашка-Инженертехнолог"
                + "&customer[email]=ivanov@example.org&customer[app]=ru.telrador.calendar.uvtd"
                + "&customer[phone]=+79001234567&customer[udid]=" + MyApplication.getUDID(), sent);
        // The saved flag makes the next bell tap open the editor directly.
        assertTrue(activity.getSharedPreferences("calendar_preferences", Context.MODE_PRIVATE)
                .getBoolean("user_registered", false));

        bell(activity, 0).performClick();
        assertEquals(Intent.ACTION_EDIT, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void failedRegistrationShowsTheErrorAndUnlocksTheButton() throws Exception {
        FragmentsActivity activity = openTodaysEvents();
        bell(activity, 0).performClick();
        activity.findViewById(R.id.tvFill).performClick();
        int[] fields = {R.id.etName, R.id.etCity, R.id.etOrganization, R.id.etDuties};
        for (int id : fields) {
            ((EditText) activity.findViewById(id)).setText("Поле");
        }
        ((EditText) activity.findViewById(R.id.etPhone)).setText("+79001234567");
        ((EditText) activity.findViewById(R.id.etEmail)).setText("a@example.org");

        // With Backend stopped the request fails, so the error dialog shows while the questionary
        // stays open.
        Backend.stop();
        activity.findViewById(R.id.tvOK).performClick();
        Launch.waitFor(() -> activity.findViewById(R.id.dialogs).getVisibility() == View.VISIBLE);
        assertEquals("Ошибка обработки запроса. Попробуйте позже", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_questionary).getVisibility());

        Backend.start();
        int before = Backend.received().size();
        // After restarting Backend, the same OK button sends again, which shows the button was
        // unlocked after the failure.
        activity.findViewById(R.id.tvOK).performClick();
        Launch.waitFor(() -> Backend.received().size() == before + 1);
    }
}

/*
 * Robolectric tests of the news list and article screens of FragmentsActivity. openList waits for
 * the served feed, openArticle taps a row and waits for the ViewPager, and page finds a pager
 * child by its title. The tests check that a tapped row is marked read and opens with its
 * neighbours, and that back returns to the list. Other tests cover the share chooser, the exit
 * prompt on back at the root, closing an open menu with back, and the font CustomFontHelper gives
 * a TextView at a layout's root.
 */
package ru.pelnevia.magazine3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.pelnevia.magazine3.ui.FragmentsActivity;
import ru.pelnevia.magazinecatalog.fragments.NewsListFragment;
import ru.pelnevia.magazinecatalog.fragments.NewsSwipeFragment;
import ru.pelnevia.magazinecatalog.model.NewsItem;
import ru.rensalor.ui.helper.CustomFontHelper;
import ru.rensalor.ui.widget.Menu;
import ru.telrador.calendar.uvtd.R;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    /**
     * Waits until more than 20 items are loaded and at least three rows are laid out, so rows 0 to
     * 2 can be clicked.
     */
    private FragmentsActivity openList() throws Exception {
        FragmentsActivity activity = Launch.start().get();
        ListView list = activity.findViewById(R.id.lvNews);
        Launch.waitFor(() -> list.getAdapter().getCount() > 20 && list.getChildCount() > 2);
        return activity;
    }

    /**
     * Passes position both as the row and as its id. It then waits for the pager fragment and its
     * first page, because both appear asynchronously.
     */
    private static ViewPager openArticle(FragmentsActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lvNews);
        list.performItemClick(list.getChildAt(position), position, position);
        Launch.waitFor(() -> activity.findViewById(R.id.article_swipe) != null);
        ViewPager pager = activity.findViewById(R.id.article_swipe);
        Launch.waitFor(() -> pager.getChildCount() > 0);
        return pager;
    }

    /**
     * Pager children are not kept in item order, so the page is found by comparing its title with
     * that item in the activity's news list. If that page has not been built, it throws
     * AssertionError.
     */
    private static View page(ViewPager pager, int item) {
        NewsItem news = ((FragmentsActivity) pager.getContext()).getNewsList().get(item);
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = pager.getChildAt(i).findViewById(R.id.tvTitle);
            if (title.getText().toString().equals(news.title)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("No page for item " + item);
    }

    @Test
    public void tappedRowIsReadAndOpensItsArticleWithNeighboursAndBackReturns() throws Exception {
        FragmentsActivity activity = openList();
        ListView list = activity.findViewById(R.id.lvNews);
        NewsItem item = (NewsItem) list.getAdapter().getItem(1);

        ViewPager pager = openArticle(activity, 1);
        // The read map is keyed by the numeric id parsed from item.id, so a non-numeric id would
        // fail here.
        assertTrue(MyApplication.getNdb().getNewsReadStatus().get(Integer.parseInt(item.id)));
        // The pager opens at the same index as the tapped row.
        assertEquals(1, pager.getCurrentItem());
        View page = page(pager, 1);
        assertEquals(item.title, ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(NewsListFragment.prepareDate(item.date), ((TextView) page.findViewById(R.id.tvDate)).getText().toString());
        // The served feed numbers items downward from №25 at row 0, so row 1 carries №24 and row 2
        // №23.
        assertTrue(((TextView) page.findViewById(R.id.tvContent)).getText().toString().startsWith("Подробности новости №24"));
        // The bottom bar is hidden while an article is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.bottom).getVisibility());

        pager.setCurrentItem(2);
        // Waiting for three children makes sure that page 2 and a neighbour on each side are built
        // before page 2 is looked up.
        Launch.waitFor(() -> pager.getChildCount() == 3);
        assertEquals("Итоги отраслевой конференции №23",
                ((TextView) page(pager, 2).findViewById(R.id.tvTitle)).getText().toString());

        activity.onBackPressed();
        Launch.waitFor(() -> activity.findViewById(R.id.article_swipe) == null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom).getVisibility());
        assertTrue(list.isShown());
        // The row read earlier is now drawn in black with alpha 90, the colour of a read title.
        assertEquals(android.graphics.Color.argb(90, 0, 0, 0), NewsTest.title(list, 1).getCurrentTextColor());
    }

    @Test
    public void aTextViewAtTheRootOfAnInflatedLayoutGetsTheFontAsAChildDoes() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        TextView root = (TextView) CustomFontHelper.inflate(inflater, android.R.layout.simple_list_item_1, null, false);
        ViewGroup group = (ViewGroup) CustomFontHelper.inflate(inflater, android.R.layout.simple_list_item_2, null, false);
        // Both views must hold the very same Typeface object, so a root TextView gets the font
        // exactly as a child TextView does.
        assertSame(((TextView) group.findViewById(android.R.id.text1)).getTypeface(), root.getTypeface());
    }

    @Test
    public void shareButtonOpensTheChooserWithTheTitle() throws Exception {
        FragmentsActivity activity = openList();
        ViewPager pager = openArticle(activity, 0);
        Button share = page(pager, 0).findViewById(R.id.share_em);
        share.performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The subject is the app's prefix followed by the title of item 0 (№25).
        assertEquals("Календарь событий: Открыт приём заявок на форум №25", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // With the button's tag replaced by a one-element list, a click starts no activity.
        share.setTag(List.of("only the title"));
        share.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backAtTheRootAsksBeforeExit() throws Exception {
        FragmentsActivity activity = openList();
        View dialogs = activity.findViewById(R.id.dialogs);

        // The first back at the list shows the confirmation dialog instead of finishing the
        // activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, dialogs.getVisibility());
        assertEquals("Вы действительно хотите выйти?", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        activity.findViewById(R.id.cancel).performClick();
        assertEquals(View.GONE, dialogs.getVisibility());
        assertFalse(activity.isFinishing());

        // Back again reopens the dialog, and OK then finishes the activity.
        activity.onBackPressed();
        activity.findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithAMenuOpenOnlyClosesIt() throws Exception {
        FragmentsActivity activity = openList();
        // Opens the font menu at screen point (100, 100).
        Menu.showFontRight(100, 100, activity);
        activity.onBackPressed();
        assertFalse(Menu.shown());
        assertEquals(View.GONE, activity.findViewById(R.id.dialogs).getVisibility());
        // The list fragment stays in place: back only hid the menu and showed no exit dialog.
        assertSame(NewsListFragment.class, activity.getSupportFragmentManager().findFragmentByTag("archive_fragment").getClass());
    }
}

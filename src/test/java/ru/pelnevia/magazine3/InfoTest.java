/*
 * Tests of the info tab. openInfo taps the third tab and returns the last loadDataWithBaseURL call
 * recorded by the WebView shadow. One test checks the page, its cached file, and that a later
 * start with Backend stopped shows the same page; the other checks the recommend button offline
 * and online. restoreBackend restarts Backend after each test, since both tests stop it.
 */
package ru.pelnevia.magazine3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

import ru.pelnevia.magazine3.ui.FragmentsActivity;
import ru.rensalor.http.Downloader;
import ru.telrador.calendar.uvtd.R;
import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @After
    public void restoreBackend() throws Exception {
        Backend.start();
    }

    private static ShadowWebView.LoadDataWithBaseURL openInfo(FragmentsActivity activity) {
        ((ViewGroup) activity.findViewById(R.id.tabs_buttons)).getChildAt(2).performClick();
        WebView web = activity.findViewById(R.id.info_view);
        // Polls until the page has been handed to the WebView, because the download finishes in
        // the background.
        Launch.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL();
    }

    @Test
    public void infoTabShowsThePageAndReadsItFromTheCacheOnTheNextStart() throws Exception {
        FragmentsActivity activity = Launch.start().get();
        ShadowWebView.LoadDataWithBaseURL page = openInfo(activity);
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data, page.data.contains("<h1>Календарь событий</h1>"));
        assertTrue(((ViewGroup) activity.findViewById(R.id.tabs_buttons)).getChildAt(2).isSelected());

        String url = activity.getString(R.string.normal_info_url);
        // The cache file sits in Downloader's directory, under the name it derives from the page
        // URL.
        File cached = new File(Downloader.getFilePath(activity) + Downloader.getFileName(url));
        assertFalse("the cache file is encrypted",
                new String(Files.readAllBytes(cached.toPath()), "UTF-8").contains("Календарь"));

        Backend.stop();
        // A fresh activity with Backend down can only get the page from that cache.
        FragmentsActivity next = Launch.start().get();
        assertEquals(page.data, openInfo(next).data);
    }

    @Test
    public void recommendButtonStartsTheMailWithTheBody() throws Exception {
        FragmentsActivity activity = Launch.start().get();
        openInfo(activity);
        Backend.stop();
        activity.findViewById(R.id.recommend).performClick();
        // An absence cannot be polled for, so this waits half a second of real time for the
        // offline attempt to end before asserting that no activity was started.
        long tapped = System.currentTimeMillis();
        Launch.waitFor(() -> System.currentTimeMillis() - tapped > 500);
        assertNull("offline, no page and no mail", shadowOf(activity).getNextStartedActivity());

        Backend.start();
        activity.findViewById(R.id.recommend).performClick();
        Launch.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Unlike the peek used for waiting, getNextStartedActivity takes the intent off the
        // shadow's queue.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Рекомендую Календарь событий", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Trimmed, so only the text itself is compared.
        assertEquals("Рекомендую приложение «Календарь событий»: новости и календарь мероприятий.",
                mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
    }
}

/*
 * Tests the HTTP downloader against the in-process backend, covering plain and cached GETs, cache
 * expiry, encrypted cache files, failures with and without a cached copy, the date that
 * DownloaderExt hands on, and DownloadQueue. Each test starts with the backend up and serving
 * pages/page.html as "first". Results arrive asynchronously through handler callbacks, so they are
 * collected in lists and polled with Launch.waitFor.
 */
package ru.rensalor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.pelnevia.magazine3.Launch;
import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * Backend's /pages/ route answers this URL with the data file pages/page.html, or with a 404
     * when that file is missing.
     */
    static final String URL = "http://push.example/pages/page.html";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void servePage() throws Exception {
        // Backend.start does nothing while a server is already up, so it can run here and again in
        // restoreBackend without clashing on port 80.
        Backend.start();
        Launch.serve(Map.of("pages/page.html", "first"));
    }

    @After
    public void restoreBackend() throws Exception {
        // Once backend.data is cleared, Backend.data falls back to stubs/data, and the restart
        // brings back a server that a test stopped.
        System.clearProperty("backend.data");
        Backend.start();
    }

    /**
     * Reads the stream fully as UTF-8 and turns an IOException into an AssertionError, so the
     * failure can be raised from inside a callback.
     */
    static String read(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private final Downloader.Handler handler = new Downloader.Handler() {
        @Override
        public void finished(InputStream is) {
            results.add(read(is));
        }

        @Override
        public void error(String s) {
            results.add("error: " + s);
        }
    };

    /**
     * Starts one download and blocks until the shared handler appends a result, then returns that
     * result. The size is taken before execute, so an older entry is never returned.
     */
    private String download(int type, int time, boolean encrypt) {
        int before = results.size();
        new Downloader(context, handler, Downloader.METHOD_GET, URL, "", type, time, encrypt).execute();
        Launch.waitFor(() -> results.size() > before);
        return results.get(before);
    }

    @Test
    public void downloadsWithoutAndFromTheCache() throws Exception {
        assertEquals("first", download(Downloader.TYPE_NOCACHE, 0, false));
        assertEquals("first", download(Downloader.TYPE_CACHE_ALWAYS, 600, false));

        Launch.serve(Map.of("pages/page.html", "second"));
        // The file is cached and younger than 600, so the new "second" content is not fetched.
        assertEquals("first", download(Downloader.TYPE_CACHE_ALWAYS, 600, false));
        File cached = new File(Downloader.getFilePath(context) + Downloader.getFileName(URL));
        // Backdating the file by 601 s, which is 601000 ms, makes it older than the 600 lifetime
        // when that lifetime is read as seconds, so the next call fetches again and gets "second".
        assertTrue(cached.setLastModified(System.currentTimeMillis() - 601 * 1000L));
        assertEquals("second", download(Downloader.TYPE_CACHE_ALWAYS, 600, false));
    }

    @Test
    public void encryptedCacheReadsBackTheSameBytes() throws Exception {
        assertEquals("first", download(Downloader.TYPE_CACHE_ALWAYS, 600, true));
        File cached = new File(Downloader.getFilePath(context) + Downloader.getFileName(URL));
        // The cached bytes must not contain the plain text, yet with the backend stopped the next
        // call still reads them back as "first".
        assertFalse(new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8).contains("first"));
        Backend.stop();
        assertEquals("first", download(Downloader.TYPE_CACHE_ALWAYS, 600, true));
    }

    @Test
    public void failedRequestWithoutCacheIsAnError() {
        Backend.stop();
        // With the server down and nothing cached, both the no-cache type and the cache type end
        // in error.
        assertTrue(download(Downloader.TYPE_NOCACHE, 0, false).startsWith("error: "));
        assertTrue(download(Downloader.TYPE_CACHE, 0, false).startsWith("error: "));
    }

    @Test
    public void errorStatusKeepsTheCacheAndIsNoContent() throws Exception {
        assertEquals("first", download(Downloader.TYPE_CACHE, 0, false));
        Launch.serve(Map.of());
        // The server now has no page and answers 404, yet TYPE_CACHE keeps the earlier copy and
        // returns it.
        assertEquals("first", download(Downloader.TYPE_CACHE, 0, false));

        List<String> got = new ArrayList<>();
        new DownloaderExt(context, new DownloaderExt.Handler() {
            @Override
            public void finished(InputStream is, Date date) {
                got.add(read(is));
            }

            @Override
            public void error(String str) {
                got.add("error: " + str);
            }
        }, DownloaderExt.METHOD_GET, URL, "", DownloaderExt.TYPE_NOCACHE, 0, true).execute();
        Launch.waitFor(() -> !got.isEmpty());
        // Without a cache, the 404 status goes to the error callback, and its text carries the
        // code.
        assertTrue(got.get(0), got.get(0).contains("404"));
    }

    @Test
    public void downloaderExtHandsOnTheServersDate() {
        List<Object[]> got = new ArrayList<>();
        new DownloaderExt(context, new DownloaderExt.Handler() {
            @Override
            public void finished(InputStream is, Date date) {
                got.add(new Object[]{read(is), new Date(date.getTime())});
            }
        }, DownloaderExt.METHOD_GET, URL, "", DownloaderExt.TYPE_NOCACHE, 0, true).execute();
        Launch.waitFor(() -> !got.isEmpty());
        assertEquals("first", got.get(0)[0]);
        // The date comes from the response, so it must lie within a minute of the local clock.
        long skew = Math.abs(((Date) got.get(0)[1]).getTime() - System.currentTimeMillis());
        assertTrue("server date off by " + skew, skew < 60000);

        Backend.stop();
        List<String> errors = new ArrayList<>();
        new DownloaderExt(context, new DownloaderExt.Handler() {
            @Override
            public void error(String str) {
                errors.add(str);
            }
        }, DownloaderExt.METHOD_GET, URL, "?again", DownloaderExt.TYPE_NOCACHE, 0, true).execute();
        // This handler overrides only error, which compiles because the other callbacks are not
        // abstract.
        Launch.waitFor(() -> !errors.isEmpty());
        assertNotNull(errors.get(0));
    }

    /**
     * Builds a queue whose own callbacks log "finished", or "error " followed by the message, into
     * events.
     */
    private DownloadQueue queue(List<String> events) {
        return new DownloadQueue(context, new DownloadQueue.Handler() {
            @Override
            public void finished() {
                events.add("finished");
            }

            @Override
            public void error(String s) {
                events.add("error " + s);
            }
        }, false);
    }

    @Test
    public void queueRunsItsDownloadsInTurnThenReports() throws Exception {
        Launch.serve(Map.of("pages/page.html", "first", "pages/other.html", "second"));
        List<String> events = new ArrayList<>();
        DownloadQueue ok = queue(events);
        for (String page : new String[]{"page", "other"}) {
            ok.addTask(new Downloader.Handler() {
                @Override
                public void finished(InputStream is) {
                    events.add(read(is));
                }
            }, Downloader.METHOD_GET, "http://push.example/pages/" + page + ".html", "", Downloader.TYPE_NOCACHE, 0);
        }
        ok.start();
        // Three events are expected, one per task and then the queue's finished, and their order
        // shows the tasks ran in turn.
        Launch.waitFor(() -> events.size() == 3);
        assertEquals(List.of("first", "second", "finished"), events);

        events.clear();
        DownloadQueue failing = queue(events);
        // The test expects this request to a closed local port to fail, and its handler overrides
        // nothing.
        failing.addTask(new Downloader.Handler(), Downloader.METHOD_GET, "http://localhost:1/closed", "", Downloader.TYPE_NOCACHE, 0);
        failing.addTask(new Downloader.Handler() {
            @Override
            public void finished(InputStream is) {
                events.add(read(is));
            }
        }, Downloader.METHOD_GET, URL, "", Downloader.TYPE_NOCACHE, 0);
        failing.start();
        Launch.waitFor(() -> events.size() == 2);
        // The failure does not stop the queue: the second task still delivers "first", and the
        // queue then ends with error instead of finished.
        assertEquals(List.of("first", "error "), events);

        events.clear();
        queue(events).start();
        // There is no waitFor here, because on an empty queue start reports its error before it
        // returns.
        assertEquals(List.of("error Queue is empty"), events);
    }
}

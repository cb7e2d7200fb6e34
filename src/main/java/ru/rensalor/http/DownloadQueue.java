/*
 * Runs a list of downloads one after another and reports their combined state to one queue
 * handler. Each added task gets a Downloader whose handler wraps the caller's: it forwards every
 * event and updates counters shared by the whole queue. A task's finish or error starts the next
 * Downloader. start should follow all addTask calls. The queue handler hears started once, then
 * progress as a percent of the whole list, and at the end finished, or error if any task failed.
 */
package ru.rensalor.http;

import android.content.Context;

import java.io.InputStream;
import java.util.Vector;

import ru.pelnevia.magazinecatalog.debug.Logger;

public class DownloadQueue {

    /**
     * Counters shared by all wrappers. finished also counts failed tasks, so it doubles as the
     * index of the next Downloader to run.
     */
    private int started = 0;
    private int finished = 0;
    private int with_error = 0;

    private Vector<Downloader> downloaders;
    private Context context = null;
    private Handler handler = null;
    private boolean encrypt = false;

    public DownloadQueue(Context c, Handler h, boolean e) {
        context = c;
        handler = h;
        encrypt = e;
        downloaders = new Vector<Downloader>();
    }


    /**
     * Tasks run in the order they are added, and every Downloader gets the queue's encrypt flag.
     */
    public void addTask(final Downloader.Handler d_handler, int method, String url, String params, int type, int time) {

        Downloader.Handler in_handler = new Downloader.Handler() {
            private int progress = 0;

            public void started() {
                started += 1;
                d_handler.started();
                if (started == 1) {
                    handler.started();
                }
            }
            public void finished(InputStream is) {
                finished += 1;
                d_handler.finished(is);
                next();
            }
            public void progress(int p) {
                d_handler.progress(p);
                // Worked example: with four tasks, one done and the current one at 50, the queue
                // reports (100 + 50) / 4 = 37.
                progress = p;
                // the finished downloads count whole, the current one by its own progress
                handler.progress((int)( (float) (finished * 100 + progress) / (float)downloaders.size()));
            }
            // A failed task still counts as finished, so the queue moves on instead of stopping.
            public void error(String s) {
                Logger.log("DownloaderQueue Error " + s);
                finished += 1;
                with_error += 1;
                d_handler.error(s);
                next();
            }

            public boolean do_process() {
                return d_handler.do_process();
            }

            public byte[] process(InputStream is) {
                return d_handler.process(is);
            }

            protected void next() {
                // For example, with three tasks: after the first ends, finished is 1 and
                // downloaders[1] starts. After the third it equals 3, and the queue handler gets
                // finished, or error with empty text if any task failed.
                if (finished < downloaders.size()) {
                    downloaders.get(finished).execute();
                }
                if (finished == downloaders.size()) {
                    if (with_error == 0) {
                        handler.finished();
                    } else {
                        handler.error("");
                    }
                }
            }
        };

        downloaders.add( new Downloader(context, in_handler, method, url, params, type, time, encrypt) );
    }


    public void start() {
        // An empty queue reports an error at once and never calls started.
        if (downloaders.size() > 0) {
            downloaders.get(0).execute();
        } else {
            handler.error("Queue is empty");
        }
    }

    /**
     * Cancels every task, including those not yet started, passing the given interrupt flag to
     * each.
     */
    public void cancel(boolean b) {
        for (Downloader download : downloaders) {
            download.cancel(b);
        }
    }

    public static class Handler {
        public void started() {}
        public void finished() {}
        public void progress(int p) {}
        public void error(String s) {}
    }
}

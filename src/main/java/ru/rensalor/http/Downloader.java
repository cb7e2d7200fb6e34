/*
 * Downloads a URL on a background AsyncTask into a file in app-private storage and hands the
 * caller an InputStream on that file, optionally encrypted on disk with AES/CBC. The file is named
 * from url+params by getFileName, and creating a new Downloader for the same name cancels the
 * previous one. doInBackground may serve the file from bundled assets or the local cache.
 * Otherwise it fetches it by HTTP GET with retries into a .tmp file, lets the Handler rewrite that
 * file, and renames it over the cached copy. The Handler hears started, progress and the final
 * finished or error on the UI thread, while process runs on the background thread.
 */
package ru.rensalor.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

import ru.rensalor.utils.MD5;
import ru.pelnevia.magazinecatalog.debug.Logger;

public class Downloader extends AsyncTask<Void,Integer,Pair<InputStream,String>> {
    public static final int METHOD_GET = 1;

    public static final int STORAGE_INTERNAL = 1;

    /**
     * TYPE_CACHE and TYPE_CACHE_ALWAYS fall back to the cached file when the download fails;
     * TYPE_NOCACHE does not.
     */
    public static final int TYPE_CACHE = 0;
    public static final int TYPE_NOCACHE = 1;
    public static final int TYPE_CACHE_ALWAYS = 8; // look in assets and local cache before downloading

    /**
     * Total number of HTTP attempts; RETRY_TIMEOUT is slept after each attempt that did not
     * complete.
     */
    private static final int RETRY_COUNT = 2;
    private static final int RETRY_TIMEOUT = 250; // msec

    public final static int CONNECTION_TIMEOUT = 30000; // msec 30 sec
    public final static int SOCKET_TIMEOUT = 30000; // msec 30 sec

    /**
     * The same key and IV fields serve getOutputStream and getInputStream, so a file written with
     * encryption can only be read back with encryption.
     */
    private static final String crypt_algorithm = "AES";
    private static final String crypt_algorithm_full = "AES/CBC/PKCS5Padding";
    private static final byte [] crypt_key = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final byte [] crypt_iv = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private Context context = null;

    private int method = Downloader.METHOD_GET;
    private int type = Downloader.TYPE_CACHE;
    private int storage = Downloader.STORAGE_INTERNAL;
    private String url = "";
    private String params = "";
    /**
     * Maximum cache age in seconds, checked only for TYPE_CACHE_ALWAYS; 0 or less means any cached
     * copy is used.
     */
    private int time = 0;
    private boolean encrypt = false;

    private Handler handler = null;

    /**
     * Shared by all instances and set from each response's Date header, so it holds the server
     * time of the latest response that carried one.
     */
    public static Date date = new Date();

    public static class Handler {
        public void started() {};
        public void finished(InputStream is) {};
        public void progress(int p) {};
        public void error(String s) {};
        public boolean do_process() { return false; };
        public byte[] process(InputStream is) { return null; };
    };

    /**
     * Keyed by cache file name and never cleared, so it holds the latest Downloader created for
     * each url+params.
     */
    private static HashMap<String,Downloader> tasks = null;

    public Downloader(Context c, Handler h, int me, String u, String p, int ty, int time_m, boolean enc) {
        context = c;
        handler = h;
        method = me;
        url = u;
        params = p;
        type = ty;
        time = time_m;
        encrypt = enc;

        if (tasks==null) {
            tasks = new HashMap<String, Downloader>();
        }
        // Two requests for the same url+params would write the same file, so the older task is
        // asked to stop, without interrupting its thread, and is replaced in the map.
        String file_name = getFileName(url+params);
        if (tasks.containsKey(file_name)) {
            tasks.get(file_name).cancel(false);
        }
        tasks.put(file_name, this);
    }

    public static String getFileName(String url) {
        String extension = "";
        int n = url.lastIndexOf('/');
        if (n >= 0) {
            String file = url.substring(n);
            n = file.lastIndexOf('.');
            if (n>=0) {
                extension = file.substring(n+1);
            }
        }
        return MD5.get(url) + (extension.equals("") ? "" : "."+extension);
    }

    public static String getFilePath(Context context) {
        return context.getFilesDir().getPath() + File.separator;
    }

    /**
     * Opens the cached copy without downloading anything; returns null when no such file exists.
     */
    public static InputStream get(Context context, String url, String params, boolean encrypt) {
        String file_name = getFileName(url+params);
        return getInputStream(context, file_name, encrypt);
    }

    /**
     * Looks for a copy bundled under the assets cache folder with the same file name; any
     * IOException, such as a missing asset, yields null.
     */
    public static InputStream getAssets(Context context, String url, String params, boolean encrypt) {
        String file_name = getFileName(url + params);
        InputStream is = null;
        try {
            is = context.getAssets().open("cache/" + file_name);
        } catch (IOException e) {
        }
        return is;
    }

    /**
     * A thin wrapper over execute; DownloadQueue and Receiver call execute directly.
     */
    public AsyncTask<Void,Integer,Pair<InputStream,String>> start(Void... p) {
        return super.execute(p);
    }

    @SuppressLint("NewApi")
    protected Pair<InputStream,String> doInBackground(Void... p) {
        InputStream is = null;
        HttpClient http_client = null;
        HttpGet get = null;
        String error = null;

        String url_params = url+params;
        String file_name = getFileName(url_params);
        String file_name_tmp = file_name + ".tmp";

        Logger.log("Downloader: " + url_params + " ("+file_name+")");

        // Only TYPE_CACHE_ALWAYS looks for local copies before going to the network; TYPE_CACHE
        // uses the cache only as a fallback after a failed download.
        if (type == TYPE_CACHE_ALWAYS) {

            is = getAssets(context, url, params, encrypt);
            // A bundled asset takes precedence over the cache and ignores the age limit.
            if (is != null) {
                Logger.log("from assets");
                return new Pair<InputStream, String>(is, error);
            } else {

                boolean clean_cache = false;
                if (time > 0) {
                    // A missing file has lastModified 0, so with an age limit it counts as
                    // expired. For example, with time 3600, a file modified more than 3,600,000 ms
                    // ago is downloaded again.
                    File file = new File(getFilePath(context)+file_name);
                    Date date = new Date(file.lastModified());
                    Date current = new Date();
                    if (current.getTime() - date.getTime() > time*1000) {
                        clean_cache = true;
                    }
                }

                // Even when the copy is expired, a later failed download still falls back to that
                // stale file at the end of this method.
                if (!clean_cache) {
                    is = getInputStream(context, file_name, encrypt);
                    if (is != null) {
                        return new Pair<InputStream, String>(is, error);
                    }
                }
            }
        }

        http_client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(http_client.getParams(), CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(http_client.getParams(), SOCKET_TIMEOUT);

        // Only GET is built. For any other method get stays null, so the loop below just sleeps
        // through its attempts before the cache fallback.
        if (method == METHOD_GET) {
            get = new HttpGet(url_params);
        } else {
            Logger.log("Downlaoder: method not implemented");
        }

        int try_count = 0;
        // Each pass is one attempt; a successful one breaks out before the sleep.
        while (try_count < RETRY_COUNT && !isCancelled()) {

            if (get != null) {
                InputStream inputStream = null;
                OutputStream os = null;
                boolean downloaded = false;

                try {

                    // Execute HTTP Get Request
                    HttpResponse response = http_client.execute(get);

                    try {
                        if (date == null) {
                            date = new Date();
                        }
                        // A missing or unparsable Date header throws, and the exception is
                        // swallowed, leaving the shared date unchanged.
                        date.setTime(AndroidHttpClient.parseDate(response.getFirstHeader("Date").getValue()));
                    } catch (Exception e) {
                    }

                    int status = response.getStatusLine().getStatusCode();

                    HttpEntity entity = response.getEntity();

                    // an error page is no content: it neither replaces the cache nor is handed on
                    if (status / 100 != 2) {
                        error = response.getStatusLine().toString();
                        if (entity != null) {
                            entity.consumeContent();
                        }
                        entity = null;
                    }

                    if (entity != null) {


                        // Content length is -1 when unknown, and then no progress is published.
                        long fileSize = entity.getContentLength();
                        inputStream = new BufferedInputStream(entity.getContent(), 1024);

                        byte[] buffer = new byte[1024];
                        int byteRead = 0;
                        int bytesReadTotal = 0;

                        // The bytes go to the .tmp file, so a failed or interrupted download never
                        // overwrites the existing cached copy.
                        os = new BufferedOutputStream(getOutputStream(context, file_name_tmp, encrypt), 1024);

                        while ((byteRead = inputStream.read(buffer)) != -1 && !isCancelled()) {
                            os.write(buffer, 0, byteRead);
                            bytesReadTotal += byteRead;
                            if (fileSize > 0) {
                                // For example, 512 of 2048 bytes read publishes 25.
                                publishProgress((int) (bytesReadTotal / (float) fileSize * 100));
                            }
                        }
                        os.flush();
                        os.close();

                        // the downloaded temporary file may be rewritten by the handler before it replaces the cached one
                        is = getInputStream(context, file_name_tmp, encrypt);

                        if (handler != null && handler.do_process()) {

                            // A null result keeps the downloaded bytes unchanged; otherwise the
                            // .tmp file is rewritten with the returned bytes.
                            byte [] new_buffer = handler.process(is);
                            if (new_buffer!=null && !isCancelled()) {
                                os = new BufferedOutputStream(getOutputStream(context, file_name_tmp, encrypt), 1024);
                                os.write(new_buffer);
                                os.flush();
                                os.close();
                            }
                        }
                        is.close();

                        // A cancelled task keeps the old cached file and gets no fresh stream; for
                        // cache types the fallback after the loop may still open the cached one.
                        if (!isCancelled()) {
                            File tmp_file = new File(getFilePath(context)+file_name_tmp);
                            tmp_file.renameTo(new File(getFilePath(context)+file_name));

                            is = getInputStream(context, file_name, encrypt);
                        } else {
                            is = null;
                        }

                        // Set even after cancellation, which ends the retry loop.
                        downloaded = true;
                    }

                } catch (Exception e) {
                    Logger.log("Downloader: exception " + e.toString());
                    // On failure, any stream opened in this attempt is closed and dropped. The
                    // exception text becomes the error reported if no later attempt succeeds.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ee) {
                        }
                        is = null;
                    }
                    error = e.toString();
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (os != null) {
                            os.close();
                        }
                    }
                    catch (IOException e) {
                    }
                    catch (Exception e) {
                    }
                }

                // Non-2xx statuses and exceptions leave downloaded false, so the attempt is
                // retried until RETRY_COUNT is reached.
                if (downloaded) {
                    break; // выйти из цикла ошибки подключения
                }
            }

            try {
                Thread.sleep(RETRY_TIMEOUT);
            }
            catch (Exception ee) {}

            try_count++;
        }



        // http_client is created as a DefaultHttpClient above, so the connection-manager shutdown
        // branch is the one taken.
        if (http_client instanceof AndroidHttpClient) ((AndroidHttpClient)http_client).close();
        else http_client.getConnectionManager().shutdown();

        // When no fresh stream was obtained, the cache types reuse whatever cached file exists,
        // possibly an expired one. TYPE_NOCACHE returns null instead, and the handler gets the
        // error text.
        if (is == null && (type == TYPE_CACHE || type == TYPE_CACHE_ALWAYS)) {
            is = getInputStream(context, file_name, encrypt);
        }

        return(new Pair<InputStream,String>(is, error));

    }

    protected void onProgressUpdate(Integer... p) {
        if (handler != null) {
            handler.progress(p[0]);
        }
    }

    protected void onPreExecute() {
        if (handler != null) {
            handler.started();
        }
    }

    /**
     * A cancelled task never reaches this method, since AsyncTask calls onCancelled instead, so
     * its handler hears neither finished nor error.
     */
    protected void onPostExecute(final Pair<InputStream,String> r) {
        if (handler != null) {
            if (r.first != null) {
                handler.finished(r.first);
            } else {
                handler.error(r.second);
            }
        } else {
            // Without a handler nothing would read the stream, so it is closed here.
            if (r.first != null) {
                try {
                    r.first.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Returns null when the file is missing or the cipher cannot be set up, and the caller must
     * close the stream it gets. Decryption uses the same algorithm, key and IV as getOutputStream,
     * so the encrypt flag must match the one used when the file was written.
     */
    protected static InputStream getInputStream(Context context, String file_name, boolean encrypt) {
        InputStream is = null;

        AlgorithmParameterSpec ivSpec = new IvParameterSpec(crypt_iv);

        try {
            InputStream raw_is = context.openFileInput(file_name);

            if (encrypt) {
                SecretKeySpec keySpec = new SecretKeySpec(crypt_key, crypt_algorithm);
                Cipher cipher = Cipher.getInstance(crypt_algorithm_full);
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                is = new CipherInputStream(raw_is, cipher);
            } else {
                is = raw_is;
            }

        } catch (FileNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (InvalidKeyException e) {
        } catch (InvalidAlgorithmParameterException e) {
        }
        return is;
    }

    /**
     * Opens the file in MODE_PRIVATE, replacing its content; returns null on the same failures as
     * getInputStream.
     */
    protected static OutputStream getOutputStream(Context context, String file_name, boolean encrypt) {
        OutputStream os = null;

        AlgorithmParameterSpec ivSpec = new IvParameterSpec(crypt_iv);

        try {
            OutputStream raw_os = context.openFileOutput(file_name, Context.MODE_PRIVATE);

            if (encrypt) {
                SecretKeySpec keySpec = new SecretKeySpec(crypt_key, crypt_algorithm);
                Cipher cipher = Cipher.getInstance(crypt_algorithm_full);
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
                // CipherOutputStream writes its final padded block only on close, so the stream
                // must be closed, not just flushed, before the file is read back.
                os = new CipherOutputStream(raw_os, cipher);
            } else {
                os = raw_os;
            }

        } catch (FileNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (InvalidKeyException e) {
        } catch (InvalidAlgorithmParameterException e) {
        }
        return os;
    }

}

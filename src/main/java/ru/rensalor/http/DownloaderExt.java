/*
 * Downloads a URL on a background thread into the app's private files, named by an MD5 of the URL
 * plus parameters, and passes the result to a Handler on the main thread. Before going to the
 * network, cache-always tasks try a bundled asset and then a saved file that is recent enough. The
 * body is streamed into a .tmp file, optionally rewritten by the Handler's process step, then
 * renamed over the cached name, so a failed or cancelled download leaves the old file in place.
 * Cache modes fall back to the saved file when no attempt succeeds, and stored files can be
 * AES-encrypted through matching stream helpers.
 */
package ru.rensalor.http;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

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

/**
 * Construct it, then call start once, because an AsyncTask instance can be executed only one time.
 */
public class DownloaderExt extends AsyncTask<Void, Integer, DownloaderExt.DownloaderResult> {

    /**
     * Both values are in milliseconds and go to HttpConnectionParams as the connect and read
     * timeouts.
     */
    public static final int CONNECTION_TIMEOUT = 30000;
    public static final int SOCKET_TIMEOUT = 30000;

    /**
     * Holds the server Date header from the most recent run; a successful parse makes that run's
     * own Date object the new shared value.
     */
    public static Date date = new Date();


    /**
     * TYPE_CACHE reads the saved file only after the network fails, TYPE_CACHE_ALWAYS tries assets
     * and a fresh saved file first, and any other value, including TYPE_NOCACHE, never reads the
     * cache.
     */
    public static final int TYPE_CACHE = 0;
    public static final int TYPE_NOCACHE = 1;
    public static final int TYPE_CACHE_ALWAYS = 8;

    /**
     * Only GET builds a request; with any other value the request stays null and every attempt is
     * skipped.
     */
    public static final int METHOD_GET = 1;

    public static final int STORAGE_INTERNAL = 1;


    /**
     * The same key and IV serve getInputStream and getOutputStream for every file, so a file must
     * be read with the same encrypt flag it was written with.
     */
    private static final String crypt_algorithm = "AES";
    private static final String crypt_algorithm_full = "AES/CBC/PKCS5Padding";
    private static final byte crypt_key[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte crypt_iv[] = {4, -55, 18, -53, 77, 108, -32, 114, -12, -125, -103, 55, -49, 40, 81, 85};


    /**
     * Maps a cache file name to the latest task for it and is created lazily by the first
     * constructor call.
     */
    private static HashMap<String,DownloaderExt> tasks = null;

    private Context context = null;
    private Activity activity;
    private int method = METHOD_GET;
    private int type = TYPE_CACHE;
    private int storage = STORAGE_INTERNAL;
    private String url = "";
    private String params = "";
    /**
     * Maximum age of the saved file in seconds, checked only for TYPE_CACHE_ALWAYS; zero or less
     * turns the age check off.
     */
    private int time = 0;
    private Handler handler = null;
    private boolean encrypt;

    /**
     * Two attempts at most, with a 250 ms pause after each attempt that does not break out.
     */
    private static final int RETRY_COUNT = 2;
    private static final int RETRY_TIMEOUT = 250;

    /**
     * Carries either an open stream or an error text back to onPostExecute, which decides by
     * whether is is null.
     */
    class DownloaderResult{

        public InputStream is;
        public String error;
        public Date date;

        public DownloaderResult(InputStream is, String error,Date date){
            this.is = is;
            this.error = error;
            this.date = date;
        }

    }

    /**
     * Every callback has an empty default; started, progress, finished and error run on the main
     * thread, while do_process and process run on the background thread once the download is
     * written.
     */
    public static class Handler{

        public void started(){};
        public void finished(InputStream is, Date date){};
        public void progress(int percent){};
        public void error(String str){};

        public boolean do_process(){
            return false;
        }
        /**
         * Receives a stream over the finished temp file; non-null bytes replace its content, while
         * null keeps it as downloaded.
         */
        public byte[] process(InputStream is){
            return null;
        }
    }

    /**
     * A task already registered for the same URL and params gets cancel(false), so it stops at its
     * next isCancelled check and skips the rename.
     */
    public DownloaderExt(Context context, Handler handler, int method, String url, String params, int type, int time, boolean encrypt){
        this.context = context;
        this.handler = handler;
        this.method = method;
        this.url = url;
        this.params = params;
        this.type = type;
        this.time = time;
        this.encrypt = encrypt;

        if(tasks == null){
            tasks = new HashMap<String,DownloaderExt>();
        }

        String filename = getFileName(this.url+this.params);
        if(tasks.containsKey(filename)){
            tasks.get(filename).cancel(false);
        }
        tasks.put(filename, this);

    }

    public static String getFileName(String url){
        String ext = "";
        String temp_url = url;
        int pos = temp_url.lastIndexOf('/');
        if(pos >= 0 ){
            temp_url = temp_url.substring(pos);
            String ext_temp_url = temp_url;
            pos = ext_temp_url.lastIndexOf('.');
            if(pos >= 0){
                ext = ext_temp_url.substring(pos+1);
            }
        }
        return MD5.get(url) + (ext.equals("") ? "" : "." + ext);
    }

    /**
     * Returns the directory used by openFileInput and openFileOutput, with a trailing separator so
     * that a name can be appended directly.
     */
    public static String getFilePath(Context context){
        return context.getFilesDir().getPath()+File.separator;
    }

    /**
     * Opens the saved file without any network access and returns null when no such file exists.
     */
    public static InputStream get(Context context, String url, String params, boolean encrypt){

        String filename = getFileName(url+params);

        return getInputStream(context, filename, encrypt);
    }

    /**
     * Looks under assets/cache for the same hashed name and returns null when it is absent; the
     * encrypt flag is not used here, so the asset is returned as stored.
     */
    public static InputStream getAssets(Context context, String url, String params, boolean encrypt){
        InputStream is = null;

        String filename = getFileName(url+params);

        try {
            is = context.getAssets().open("cache/"+filename);
        } catch (IOException e) {
        }

        return is;
    }

    public AsyncTask<Void, Integer, DownloaderResult> start(Void... params){
        return super.execute(params);
    }

    /**
     * Returns the stream that onPostExecute passes on, trying in order an asset, a fresh saved
     * file, the network with retries, and finally the cache fallback.
     */
    @SuppressLint("NewApi")
    @Override
    protected DownloaderResult doInBackground(Void... params) {

        InputStream is = null;

        String err_str = null;

        // each download keeps its own copy of the server's last date, so parallel ones don't share it
        Date date = new Date(DownloaderExt.date.getTime());

        String surl = url+this.params;

        String filename = getFileName(surl);

        String tempfile = filename + ".tmp";

        Logger.log("Downloader: "+surl+" ("+filename+")");

        // Only this mode looks at assets and the saved file before going to the network.
        if(type == TYPE_CACHE_ALWAYS){
            is = getAssets(context,url,this.params, encrypt);
            if(is != null){
                Logger.log("from assets");
                return new DownloaderResult(is,err_str,date);
            }

            // true, если сохранённый файл устарел
            boolean get_from_file = false;
            // Example: with time 60 and a file written 90 s ago, 90000 > 60000, so the file is
            // treated as stale and downloaded again. A missing file reports lastModified 0 and
            // therefore counts as stale.
            if(time > 0){
                File f = new File(getFilePath(context) + filename);
                Date d1 = new Date(f.lastModified());
                Date d2 = new Date();
                if(d2.getTime() - d1.getTime() > time*1000){
                    get_from_file = true;
                }
            }

            // getInputStream returns null for a missing file, and control then falls through to
            // the network.
            if(!get_from_file){
                is = getInputStream(context, filename, encrypt);
                if(is != null){
                    return new DownloaderResult(is,err_str,date);
                }
            }
        }

        // Each run creates its own client, and its connection manager is shut down after the loop.
        HttpClient httpclient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), SOCKET_TIMEOUT);

        HttpGet httpget = null;
        if(this.method == METHOD_GET){
            httpget = new HttpGet(surl);
        }else{
            Logger.log("Downlaoder: method not implemented");
        }

        // The loop ends early on cancel or once a body has been handled; a non-2xx status or an
        // exception starts another attempt.
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            if(isCancelled()){
                break;
            }

            if(httpget != null){

                InputStream instream = null;
                OutputStream outstream = null;
                try {

                    byte[] bytes = null;

                    HttpResponse response = httpclient.execute(httpget);

                    // A missing Date header makes getFirstHeader return null, and the exception
                    // this causes is ignored, so the copied date is kept.
                    try {
                        if(date == null){
                            date = new Date();
                        }
                        date.setTime(AndroidHttpClient.parseDate(response.getFirstHeader("Date").getValue()));
                        DownloaderExt.date = date;
                    }catch (Exception e) {
                    }

                    HttpEntity entity = null;

                    int status = response.getStatusLine().getStatusCode();

                    entity = response.getEntity();

                    // an error page is no content: it neither replaces the cache nor is handed on
                    if(status / 100 != 2){
                        // Example: 404 / 100 is 4, so the status line becomes the error and the
                        // body is drained to release the connection.
                        err_str = response.getStatusLine().toString();
                        if(entity != null){
                            entity.consumeContent();
                        }
                        entity = null;
                    }

                    if(entity != null) {

                        // This is -1 when the server sends no length, and in that case no progress
                        // is published.
                        long totalSize = entity.getContentLength();

                        instream = entity.getContent();

                        instream = new BufferedInputStream(instream,1024);

                        byte[] buffer = new byte[1024];

                        // определяем временный файл для сохранения загрузки
                        outstream = new BufferedOutputStream(getOutputStream(context, tempfile, encrypt), 1024);

                        int count = 0;
                        int read;

                        int percent = 0;

                        while ((read = instream.read(buffer)) != -1) {

                            // After a cancel the partial temp file is still closed below, but it
                            // is never renamed.
                            if(isCancelled()){
                                break;
                            }

                            outstream.write(buffer, 0, read);

                            count += read;


                            if(totalSize > 0){
                                // Example: 512 of 2048 bytes gives 0.25 * 100 = 25 percent.
                                percent = (int)((float)count / (float)totalSize * 100.0f);
                                this.publishProgress(percent);
                            }

                        }

                        // Closing writes the cipher's final padded block when encrypting, so the
                        // stream must be closed before the file is read back.
                        outstream.flush();
                        outstream.close();

                        is = getInputStream(context, tempfile, encrypt);

                        if(handler != null){
                            if(handler.do_process()){
                                bytes = handler.process(is);
                                if(bytes != null && !isCancelled()){
                                    // Reopens the temp file in private mode, which truncates it,
                                    // and writes the processed bytes in place of the download.
                                    outstream = new BufferedOutputStream(getOutputStream(context, tempfile, encrypt), 1024);
                                    outstream.write(bytes);
                                    outstream.flush();
                                    outstream.close();
                                }
                            }
                        }

                        // The temp-file reader is closed before the rename; the caller receives a
                        // fresh stream on the final name instead.
                        is.close();

                        if(!isCancelled()) {
                            File old = new File(getFilePath(context) + tempfile);
                            File file = new File(getFilePath(context) + filename);
                            // The cached file is replaced only at this point, after a complete and
                            // uncancelled write.
                            old.renameTo(file);
                            is = getInputStream(context, filename, encrypt);
                        }else{
                            is = null;
                        }

                        // Leaves the retry loop once a body has been handled, whether or not the
                        // task was cancelled.
                        break;
                    }

                } catch (Exception e) {
                    // On any failure the result stream is closed and set to null, and the error
                    // text is kept for the Handler.
                    Logger.log("Downloader: exception "+e.toString());
                    if(is != null){
                        try {
                            is.close();
                        } catch (IOException e1) {
                        }
                    }
                    is = null;
                    err_str = e.toString();
                }finally{
                    // Releases the network stream and the temp-file writer on every path,
                    // including success, where the writer is already closed.
                    try{
                        if(instream!=null){instream.close();}
                        if(outstream!=null){outstream.close();}
                    }catch(IOException e){}
                    catch(Exception e){}
                }
            }

            try {
                Thread.sleep(RETRY_TIMEOUT);
            } catch (Exception e) { }
        }

        // The client is always a DefaultHttpClient, so the shutdown branch is the one that runs.
        if(httpclient instanceof AndroidHttpClient){
            ((AndroidHttpClient)httpclient).close();
        }else{
            httpclient.getConnectionManager().shutdown();
        }



        // When the network yields nothing, cache modes return the previous saved file while
        // keeping any error text; with other types the result stays null.
        if(is == null){
            if(type == TYPE_CACHE || type == TYPE_CACHE_ALWAYS){
                is = getInputStream(context, filename, encrypt);
            }
        }

        return new DownloaderResult(is, err_str, date);

    }

    @Override
    protected void onProgressUpdate(Integer... progress){
        // Forwards the percent sent through publishProgress, which runs on the main thread.
        if(handler != null){
            handler.progress(progress[0]);
        }
    }

    @Override
    protected void onPreExecute(){
        if(handler != null){
            handler.started();
        }
    }

    /**
     * AsyncTask calls onCancelled instead of this method for a cancelled task, so a superseded
     * task's Handler gets no callback here.
     */
    @Override
    protected void onPostExecute(DownloaderResult result){
        if (handler != null){
            if(result.is != null){
                handler.finished(result.is, result.date);
            }else{
                handler.error(result.error);
            }
        }else{
            // With no Handler nobody would consume the stream, so it is closed to free the file
            // handle.
            if(result.is != null){
                try {
                    result.is.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Returns null when the file is missing or the cipher cannot be set up, and callers treat that
     * as no cached copy; decryption happens while reading.
     */
    protected static InputStream getInputStream(Context context, String filename, boolean encrypt){
        InputStream is = null;

        AlgorithmParameterSpec ivSpec = new IvParameterSpec(crypt_iv);

        try {
            InputStream is_temp = context.openFileInput(filename);
            if(encrypt){
                SecretKeySpec skeySpec = new SecretKeySpec(crypt_key, crypt_algorithm);
                Cipher cipher = Cipher.getInstance(crypt_algorithm_full);
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
                is = new CipherInputStream(is_temp,cipher);

            }else{
                is = is_temp;
            }
        } catch (FileNotFoundException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException e) {

        }

        return is;
    }

    /**
     * Returns null on the same failures as getInputStream; the buffered writer in doInBackground
     * then throws on write or flush, and the attempt is caught as failed.
     */
    protected static OutputStream getOutputStream(Context context, String filename, boolean encrypt){
        OutputStream os = null;

        AlgorithmParameterSpec ivSpec = new IvParameterSpec(crypt_iv);

        try {
            OutputStream os_temp = context.openFileOutput(filename, Context.MODE_PRIVATE);
            if(encrypt){
                SecretKeySpec skeySpec = new SecretKeySpec(crypt_key, crypt_algorithm);
                Cipher cipher = Cipher.getInstance(crypt_algorithm_full);
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
                os = new CipherOutputStream(os_temp,cipher);
            }else{
                os = os_temp;
            }
        } catch (FileNotFoundException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException e) {

        }

        return os;
    }

}

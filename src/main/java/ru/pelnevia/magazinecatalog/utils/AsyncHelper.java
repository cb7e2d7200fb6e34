package ru.pelnevia.magazinecatalog.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Starts tasks side by side: from Honeycomb on, execute() runs tasks one after another, so the
 * thread pool is named there.
 */
public class AsyncHelper {

	@SuppressLint("NewApi")
	@SafeVarargs
	public static <T> void startMyTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			asyncTask.execute(params);
		}
	}
}

/*
 * Handles GCM push callbacks. On registration it reports the device token, along with device
 * model, OS and app versions, install date and an optional email, to a server. On an incoming
 * message it shows a notification. Registration builds a GET query string, appends it to a URL
 * taken from a string resource, and runs it through Downloader, whose callback sets
 * "apns_registered" in the app's private preferences. Every resource is found by name through
 * getIdentifier at run time rather than through generated constants.
 */
package ru.telrador.calendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.rensalor.http.Downloader;
import ru.pelnevia.magazine3.MyApplication;
import ru.pelnevia.magazine3.ui.FragmentsActivity;
import ru.pelnevia.magazinecatalog.debug.H;
import ru.pelnevia.magazinecatalog.debug.Logger;

public class GCMIntentService extends GCMBaseIntentService {


	@Override
    protected void onError(Context context, String error) {
        // Errors are only logged; nothing here retries registration.
        Logger.error(error);
    }


	@Override
    protected void onMessage(Context context, Intent intent) {
    	handleMessage(context, intent);
    }

	@Override
    protected void onRegistered(final Context context, String regId) {
        // The preferences file name comes from the "app_preferences" string resource. It is
        // captured as final so the Downloader callback can write to the same file.
        final SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(context.getResources().getIdentifier("app_preferences", "string", context.getPackageName())), Context.MODE_PRIVATE);
		Logger.log("c2dm: " + regId);

    	String url = context.getString(context.getResources().getIdentifier("apns_url", "string", context.getPackageName()));
    	String appid = context.getPackageName();
    	PackageManager pm = context.getPackageManager();
    	ApplicationInfo appInfo = null;
    	PackageInfo pInfo = null;
		try {
			appInfo = pm.getApplicationInfo(getPackageName(), 0);
			pInfo = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    String appFile = appInfo.sourceDir;
	    // The install date is taken as the APK file's last-modified time, in milliseconds since
	    // the epoch.
	    long installed = new File(appFile).lastModified(); //Epoch Time
	    Date instDate = new Date(installed);
		// The numeric day-month-year pattern with dashes yields only digits and dashes, so the
		// Russian locale does not change the output.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", new Locale("ru"));
		String installDate = sdf.format(instDate);
		String appVersion = pInfo.versionName;

		// Stays empty unless the user is authorized, and is the only value passed through
		// Uri.encode.
		String email = "";
		if (MyApplication.authorized()) {
			SharedPreferences shared_settings = getSharedPreferences(getResources().getString(getResources().getIdentifier("app_preferences", "string", getPackageName())), Context.MODE_PRIVATE);
			// Read from the same preferences file as settings, under the "user_email" key.
			email = shared_settings.getString("user_email", "");
		}

		// Одновременно с регистрацией регистрировать и использование
		String params = 
				"tokens/addtoken?token[token]=" + regId + 
				"&token[app]=" + appid + (H.debuggable() ? "_test" : "") + 
				"&token[udid]=" + MyApplication.getUDID() +
				"&token[email]=" + Uri.encode(email) +
				"&token[subscribed]=" + "false" + 
				"&token[authorized]=" + MyApplication.authorized() + 
				"&token[device]=" + Build.MANUFACTURER + "-" + Build.MODEL +
				"&token[osversion]=" + Build.VERSION.RELEASE + 
				"&token[appversion]=" + appVersion + 
				"&token[install_date]=" + installDate +
				"&token[subscr_news]=" + "false";
		// Strips every whitespace character, including spaces inside the device model, because
		// only the email is URL-encoded in the query string.
		params = params.replaceAll("\\s","");
    	// The query is sent with GET and the no-cache type. Only the finished callback marks the
    	// device as registered.
    	new Downloader(context, new Downloader.Handler() {
			
			@Override
			public void finished(InputStream result) {
				// Запомним, что зарегистрировались
				SharedPreferences.Editor edit = settings.edit();
				// The flag is written with commit, which saves it to storage synchronously.
				edit.putBoolean("apns_registered", true);
				edit.commit();
			}
		}, Downloader.METHOD_GET, url, params, Downloader.TYPE_NOCACHE, 0, true).execute();
		}

	@Override
    protected void onUnregistered(Context context, String regId) {
		// Only logs; no request tells the server about unregistration.
		Logger.log("c2dm: unregistered");
    }
 


	/**
	 * Builds a notification only when the "message" extra is present and non-empty; other pushes
	 * are ignored.
	 */
	private void handleMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String message = extras.getString("message");
    	if (message != null && message.length() > 0) {
    		String ns = Context.NOTIFICATION_SERVICE;
    		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
    		
			Notification notification = new Notification(context.getResources().getIdentifier("icon", "drawable", context.getPackageName()), message, System.currentTimeMillis());
			// Auto-cancel removes the notification once the user taps it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			Intent notificationIntent = new Intent(context, FragmentsActivity.class);
			// Tapping opens FragmentsActivity; request code 0 and flags 0 are used.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			
			// The custom layout "notification" must contain views with ids image, title and text.
			// The title shows the app_name_short string and the text shows the pushed message.
			RemoteViews contentView = new RemoteViews(context.getPackageName(), context.getResources().getIdentifier("notification", "layout", context.getPackageName()));
			contentView.setImageViewResource(context.getResources().getIdentifier("image", "id", context.getPackageName()), context.getResources().getIdentifier("icon", "drawable", context.getPackageName()));
			contentView.setTextViewText(context.getResources().getIdentifier("title", "id", context.getPackageName()), context.getString(context.getResources().getIdentifier("app_name_short", "string", context.getPackageName())));
			contentView.setTextViewText(context.getResources().getIdentifier("text", "id", context.getPackageName()), message);

			// Notifications are posted with the fixed id 1, so a new message replaces the previous
			// notification instead of adding another.
			notification.contentIntent = contentIntent;
			notification.contentView = contentView;

			// Send the notification
			mNotificationManager.notify(1, notification);
    	}
    }


}

/*
 * Handles C2DM push broadcasts: registration results and incoming messages. onReceive routes each
 * broadcast by its intent action. Registration errors and unregistration are only logged. A new
 * registration id is sent to a server whose base URL comes from the apns_url string resource, and
 * the apns_registered preference records that the server accepted it. A received message with
 * non-empty text becomes a status-bar notification built from a custom layout, and tapping it
 * opens FragmentsActivity. Resources are looked up by name at runtime through getIdentifier, not
 * through generated ids.
 */
package ru.rensalor.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.io.InputStream;

import ru.rensalor.http.Downloader;
import ru.pelnevia.magazine3.MyApplication;
import ru.pelnevia.magazine3.ui.FragmentsActivity;
import ru.pelnevia.magazinecatalog.debug.H;
import ru.pelnevia.magazinecatalog.debug.Logger;

public class Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than these two falls through and is ignored.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            this.handleRegistration(context, intent);
        }
        else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            this.handleMessage(context, intent);
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        final String registration = intent.getStringExtra("registration_id");
        // The extras are checked in this order, so an intent carrying an error counts as a failure
        // even if it also holds a registration id.
        if (intent.getStringExtra("error") != null) {
            Logger.log("c2dm: registration failed");
            String error = intent.getStringExtra("error");

            // Each known error code gets its own log line; an unknown code is logged only as the
            // generic failure above.
            if (error.equals("SERVICE_NOT_AVAILABLE")) {
                Logger.log("c2dm: SERVICE_NOT_AVAILABLE");
            } else if  (error.equals("ACCOUNT_MISSING")) {
                Logger.log("c2dm: ACCOUNT_MISSING");
            } else if (error.equals("AUTHENTICATION_FAILED")) {
                Logger.log("c2dm: AUTHENTICATION_FAILED");
            } else if (error.equals("TOO_MANY_REGISTRATIONS")) {
                Logger.log("c2dm: TOO_MANY_REGISTRATIONS");
            } else if (error.equals("INVALID_SENDER")) {
                Logger.log("c2dm: INVALID_SENDER");
            } else if (error.equals("PHONE_REGISTRATION_ERROR")) {
                Logger.log("c2dm: PHONE_REGISTRATION_ERROR");
            }
        } else if (intent.getStringExtra("unregistered") != null) {
            Logger.log("c2dm: unregistered");
        } else if (registration != null) {
            // The flag lives in the preferences file whose name is itself read from the
            // app_preferences string resource.
            final SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(context.getResources().getIdentifier("app_preferences", "string", context.getPackageName())), Context.MODE_PRIVATE);
            final boolean apns_registered = settings.getBoolean("apns_registered", false);
            // Once the server has acknowledged a token the flag is true, and later registration
            // broadcasts send nothing, even with a different id.
            if (!apns_registered) {
                Logger.log("c2dm: " + registration);
                String url = context.getString(context.getResources().getIdentifier("apns_url", "string", context.getPackageName()));
                final String appid = context.getPackageName();
                // The query string is appended to the apns_url value, so that value has to end
                // with a slash; the appid gets a _test suffix when H.debuggable() returns true.
                String params = "index.php?r=site/addtoken&token="+registration+"&lang="+"ru"+"&appid="+appid+(H.debuggable() ? "_test" : "")+"&platform="+"android"+"&udid="+MyApplication.getUDID();
                // Only a completed request sets the flag, and the response body is not read. A
                // failed request leaves the flag false, so the next registration broadcast tries
                // again. The arguments select the no-cache type, no age limit and an encrypted
                // local copy.
                Downloader c2dm_url = new Downloader(context, new Downloader.Handler() {
                    public void finished(InputStream is) {
                        SharedPreferences.Editor edit = settings.edit();
                        edit.putBoolean("apns_registered", true);
                        edit.commit();
                    };
                }, Downloader.METHOD_GET, url, params, Downloader.TYPE_NOCACHE, 0, true);
                c2dm_url.execute();
           }
        }
    }

    private void handleMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Only the message extra is used; a missing or empty text produces no notification.
        String message = extras.getString("message");
        if (message!=null && message.length()>0) {
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(ns);

            int icon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());

            long when = System.currentTimeMillis();
            // The ticker text is the message itself and the timestamp is the moment of receipt.
            Notification notification = new Notification(icon, message, when);
            // Auto-cancel removes the notification once the user taps it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            CharSequence contentTitle = context.getString(context.getResources().getIdentifier("app_name_short", "string", context.getPackageName()));
            CharSequence contentText = message;
            Intent notificationIntent = new Intent(context, FragmentsActivity.class);
            // Request code 0 and no flags, so every message shares one pending intent that starts
            // FragmentsActivity without any message data.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            // The layout named notification must contain views with the ids image, title and text;
            // getIdentifier returns 0 for a name it cannot find.
            RemoteViews contentView = new RemoteViews(context.getPackageName(), context.getResources().getIdentifier("notification", "layout", context.getPackageName()));
            contentView.setImageViewResource(context.getResources().getIdentifier("image", "id", context.getPackageName()), context.getResources().getIdentifier("icon", "drawable", context.getPackageName()));
            contentView.setTextViewText(context.getResources().getIdentifier("title", "id", context.getPackageName()), contentTitle);
            contentView.setTextViewText(context.getResources().getIdentifier("text", "id", context.getPackageName()), contentText);

            notification.contentIntent = contentIntent;
            notification.contentView = contentView;

            // The fixed id 1 makes each new message replace the one already shown instead of
            // adding another.
            mNotificationManager.notify(1, notification);
        }
    }
}

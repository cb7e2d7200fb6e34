/*
 * Drives push messaging the way GCM would: it sends the c2dm broadcasts, lets the receiver start
 * GCMIntentService, and then runs that service by hand. One test checks that startup sends the
 * REGISTER request and that a registration id reaches the backend as a token. The other checks
 * that a message posts a notification that opens FragmentsActivity, and that an empty message
 * posts none.
 */
package ru.telrador.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.pelnevia.magazine3.Launch;
import ru.pelnevia.magazine3.MyApplication;
import ru.pelnevia.magazine3.ui.FragmentsActivity;
import ru.telrador.calendar.uvtd.R;
import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Sends a c2dm broadcast as GCM does and runs the service that the app's receiver starts. */
    private static void push(Intent broadcast) {
        Application app = RuntimeEnvironment.getApplication();
        // GCM broadcasts carry the app's package name as a category, which receivers that filter
        // on it need.
        app.sendBroadcast(broadcast.addCategory(app.getPackageName()));
        Launch.waitFor(() -> true);
        Intent service;
        // Services started earlier, such as the REGISTER request from startup, are taken off the
        // queue and skipped until GCMIntentService turns up.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent() != null && service.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
                // Robolectric only records started services, so this one is built with the
                // broadcast's intent and given a single start command.
                Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError("GCMIntentService was not started");
    }

    @Test
    public void startRegistersAndTheTokenGoesToTheBackend() throws Exception {
        Launch.start();
        Application app = RuntimeEnvironment.getApplication();
        // The first service that startup requests is the REGISTER call, shaped the way
        // GCMRegistrar.register builds it.
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("com.google.android.gsf", register.getPackage());
        assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));
        assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);

        // received is a static list that is never cleared, so its count is taken first and only
        // the new entry is checked.
        int before = Backend.received().size();
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-42"));
        Launch.waitFor(() -> app.getSharedPreferences("calendar_preferences", Context.MODE_PRIVATE)
                .getBoolean("apns_registered", false));
        List<String> received = Backend.received();
        assertEquals(before + 1, received.size());
        String token = received.get(before);
        // Backend decodes the whole query before keeping it, so the fields are compared unencoded.
        // Device and install date vary, so only their keys are checked.
        assertTrue(token, token.startsWith("tokens/addtoken?token[token]=token-42&token[app]=ru.telrador.calendar.uvtd"
                + "&token[udid]=" + MyApplication.getUDID() + "&token[email]=&token[subscribed]=false&token[authorized]=false"
                + "&token[device]="));
        assertTrue(token, token.contains("&token[appversion]=1.0&token[install_date]="));
    }

    @Test
    public void messagePostsANotificationThatOpensTheApp() throws Exception {
        Launch.start();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", ""));
        Launch.waitFor(() -> true);
        // A message without text posts nothing.
        assertEquals(0, shadowOf(manager).size());

        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Завтра конференция"));
        Launch.waitFor(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(R.drawable.icon, notification.icon);
        assertEquals("Завтра конференция", notification.tickerText.toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(R.layout.notification, notification.contentView.getLayoutId());
        // Applying the RemoteViews inflates the notification layout, so its title and text views
        // can be read.
        View content = notification.contentView.apply(app, null);
        assertEquals("Календарь", ((TextView) content.findViewById(R.id.title)).getText().toString());
        assertEquals("Завтра конференция", ((TextView) content.findViewById(R.id.text)).getText().toString());
        assertEquals(FragmentsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}

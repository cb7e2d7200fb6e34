/*
 * Reacts to connectivity broadcasts by telling one shared action bar whether an active network
 * exists, so it can show or hide its no-connection notice.
 */
package ru.rensalor.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.rensalor.ui.widget.ActionBar;

/**
 * класс, отслеживающий переключения типа связи, используется для показа информации, когда связи нет
 */
public class ConnectionChangeReceiver extends BroadcastReceiver  {

    /**
     * Static, so the receiver instance created for each broadcast can reach the bar registered
     * through setActionBar; while it is null, broadcasts change nothing.
     */
    private static ActionBar action_bar = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            if (action_bar != null) {
                action_bar.showConnectionNotification(true);
            }
        } else {
            if (action_bar != null) {
                action_bar.showConnectionNotification(false);
            }
        }
    }

    /**
     * Replaces the single registered bar; passing null stops further updates.
     */
    public static void setActionBar(ActionBar ab) {
        action_bar = ab;
    }
}

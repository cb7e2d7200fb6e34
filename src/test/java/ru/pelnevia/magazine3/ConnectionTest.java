/*
 * Checks the connection banner through the ConnectivityManager shadow. With no active network at
 * start, the banner shows red at the action bar's height. Each CONNECTIVITY_ACTION broadcast sent
 * after the shadow's network changes turns it green or back to red, while it stays visible. The
 * test then calls ActionBar.showSearchBar on a layout with no search bar and waits for the news
 * pages to finish loading.
 */
package ru.pelnevia.magazine3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelnevia.magazine3.ui.FragmentsActivity;
import ru.rensalor.ui.widget.ActionBar;
import ru.telrador.calendar.uvtd.R;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Assumes the banner's background is a ColorDrawable; any other drawable throws
     * ClassCastException here.
     */
    private static int color(View banner) {
        return ((ColorDrawable) banner.getBackground()).getColor();
    }

    /**
     * At xhdpi a dp dimension differs from its pixel size, so the height check only passes if the
     * banner height was converted from the resource.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void offlineStartShowsTheRedBannerAndBroadcastsSwitchIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the default network can be restored later.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        FragmentsActivity activity = Launch.start().get();
        View banner = activity.findViewById(R.id.connection_notification);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(Color.parseColor("#96FF0000"), color(banner));
        // As tall as the bar, whatever the density.
        assertEquals((int) activity.getResources().getDimension(R.dimen.action_bar_height), banner.getLayoutParams().height);

        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Polled, since the colour may change only after the broadcast has been handled on the
        // main looper.
        Launch.waitFor(() -> color(banner) == Color.parseColor("#9600FF00"));
        assertEquals(View.VISIBLE, banner.getVisibility());

        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Launch.waitFor(() -> color(banner) == Color.parseColor("#96FF0000"));
        // The bar's search calls leave a layout without a search bar alone.
        new ActionBar(activity, activity).showSearchBar(true);
        new ActionBar(activity, activity).showSearchBar(false);
        // The news pages load meanwhile; let them end with the test.
        Launch.waitFor(() -> ((ListView) activity.findViewById(R.id.lvNews)).getCount() == 25);
    }
}

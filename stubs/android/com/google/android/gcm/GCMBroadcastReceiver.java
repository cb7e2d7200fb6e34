/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver, which is not served as a package:
 * hands each c2dm broadcast (RECEIVE, REGISTRATION) on to the app's service named
 * GCMIntentService, as declared in its manifest.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo service : services) {
                if (service.name.endsWith(".GCMIntentService")) {
                    context.startService(new Intent(intent).setClassName(context, service.name));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

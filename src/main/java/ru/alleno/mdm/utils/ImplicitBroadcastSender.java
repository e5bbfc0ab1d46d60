package ru.alleno.mdm.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Sends a broadcast so that it reaches receivers declared in manifests too, which no longer get
 * implicit broadcasts from Android O: each of them gets an explicit copy, then the plain intent
 * goes out for the receivers registered at run time. It logs nothing through FLog, because FLog
 * sends through it.
 */
public class ImplicitBroadcastSender {
    public static void sendImplicitBroadcast(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
        for (ResolveInfo receiver : receivers) {
            Intent explicitIntent = new Intent(intent);
            explicitIntent.setComponent(new ComponentName(receiver.activityInfo.applicationInfo.packageName,
                    receiver.activityInfo.name));
            context.sendBroadcast(explicitIntent);
        }
        context.sendBroadcast(intent);
    }
}

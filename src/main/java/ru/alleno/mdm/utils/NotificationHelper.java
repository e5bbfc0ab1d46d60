/*
 * Posts a persistent, high-priority notification asking the user to grant permissions; tapping it
 * opens MdmActivity with the given permission names in the PERMISSIONS_ARRAY extra.
 * SendNotification cancels any notification with NOTIFY_ID first and reposts under that same ID,
 * so this code keeps at most one such notification shown. From API O on it registers a channel and
 * uses the platform builder. Below O it uses NotificationCompat, where sound, vibration and
 * priority are set on the notification itself.
 */
package ru.alleno.mdm.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import ru.alleno.mdm.MdmActivity;
import ru.alleno.mdm.R;

public class NotificationHelper {

    /**
     * Serves both as the posted notification's ID and as the PendingIntent request code.
     */
    public final static int NOTIFY_ID = 9567;
    /**
     * Re-creating an existing channel with this ID on each call does not reset the user's settings
     * for it.
     */
    private static final String _CHANNEL_ID = "RequestPermissions";

    public static void SendNotification(Context ctx, String[] permissionList, String notificationTitle, String notificationText) {

        final int icon = R.drawable.service_gps_tracking_error;
        Intent notifyIntent = new Intent(ctx, MdmActivity.class);
        notifyIntent.putExtra(MdmActivity.PERMISSIONS_ARRAY, permissionList);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // FLAG_ACTIVITY_NEW_DOCUMENT exists only from API 21, hence the version guard.
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. NOTIFY_ID doubles as its
        // request code, and FLAG_UPDATE_CURRENT gives a pending one this call's permission list.
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(
                        ctx, NOTIFY_ID, notifyIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                );
        final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Clears any earlier copy before the repost below under the same ID, so only the newest
        // permission list is shown.
        notificationManager.cancel(NOTIFY_ID);

        Bitmap largeIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.service_gps_tracking_large_error);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on, alerting is governed by the channel's IMPORTANCE_HIGH rather than
            // per-notification priority; the channel takes the app name as its user-visible name.
            NotificationChannel notificationChannel = new NotificationChannel(_CHANNEL_ID, ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);

            // setOngoing(true) stops the user from swiping it away, and no auto-cancel is set, so
            // tapping leaves it shown until it is cancelled by NOTIFY_ID.
            android.app.Notification.Builder builder = new android.app.Notification.Builder(ctx, _CHANNEL_ID)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(icon)
                    .setContentTitle(notificationTitle)
                    .setStyle(new android.app.Notification.BigTextStyle().bigText(notificationText))
                    .setContentText(notificationText)
                    .setOngoing(true)
                    .setContentIntent(notifyPendingIntent);
            notificationManager.notify(NOTIFY_ID, builder.build());
        } else {
            // Pre-O path: the default notification sound and PRIORITY_HIGH take the place of the
            // channel importance used above.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(ctx)
                            .setLargeIcon(largeIcon)
                            .setSmallIcon(icon)
                            .setContentTitle(notificationTitle)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                            .setContentText(notificationText)
                            .setOngoing(true)
                            .setSound(alarmSound)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setVibrate(new long[0])
                            .setContentIntent(notifyPendingIntent);
            notificationManager.notify(NOTIFY_ID, builder.build());
        }
    }

}

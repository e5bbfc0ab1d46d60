/*
 * Builds the ongoing notification shown by the tracking service. Both get overloads choose the
 * icon, ticker text, large bitmap and click intent, then hand off to getBuilderCompat. It picks a
 * NotificationCompat builder below Android 8.0, or from 8.0 on a framework builder bound to a
 * notification channel. The channel is a static field, created on the first 8.0+ build and reused
 * by every later one in the process.
 */
package ru.alleno.apgps.tracking.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.text.DateFormat;
import java.util.Date;

import ru.alleno.FileSystem.DictHelper;
import ru.alleno.apgps.R;
import ru.alleno.apgps.utils.NotificationTypes;

/**
 * All members are static, so each notification comes from get or getBuilderCompat.
 */
public class TrackingNotification extends Notification
{
    public static String				channelId = "Tracking_Notifications";
    public static String				channelName = "Tracking notifications";
    /**
     * Null until getBuilderPastOreo first registers the channel; after that, the cached object
     * skips registration.
     */
    public static NotificationChannel	channel;

    @SuppressLint({"NewApi", "WrongConstant"})
    public static Notification getBuilderCompat(Context context, int smallIcon, Bitmap largeIcon,
                                      String contentTitle, String label, int color,
                                      PendingIntent contentIntent, String appLabel, String eventText)
    {

        // Build.VERSION_CODES.O is API 26. Below it the compat builder is used without a channel;
        // at or above it the framework builder is used with channelId. Both paths attach
        // contentIntent, which may be null, before build.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? getBuilderPriorOreo(context, smallIcon, largeIcon, contentTitle, label, color, eventText, appLabel).setContentIntent(contentIntent).build()
                : getBuilderPastOreo(context, smallIcon, largeIcon, contentTitle, label, color, eventText).setContentIntent(contentIntent).build();
    }

    private static NotificationCompat.Builder getBuilderPriorOreo(Context context, int smallIcon, Bitmap largeIcon,
                                                                  String contentTitle, String label, int color,
                                                                  String eventText, String appLabel)
    {
        String curTime = DateFormat.getDateTimeInstance().format(new Date());
        // The event line always ends with the current date-time in the default locale format. A
        // null eventText falls back to the ticker label, so the text then reads label, a space,
        // then the time.
        eventText = eventText != null ? (eventText + " " + curTime) : (label + " " + curTime);

        // Before 8.0 the title stacks appLabel and label on two lines, whereas the 8.0+ builder
        // shows label alone.
        return new NotificationCompat.Builder(context)
                .setSmallIcon(smallIcon, 1)
                .setLargeIcon(largeIcon)
                .setContentTitle(appLabel+"\n"+label)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(eventText))
                .setContentText(eventText)
                .setTicker(label)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_HIGH)
                .setColor(color)
                .setOngoing(true)
                .setAutoCancel(true);
    }

    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.O)
    private static Notification.Builder getBuilderPastOreo(Context context, int smallIcon, Bitmap largeIcon,
                                                           String contentTitle, String label, int color,
                                                           String eventText)
    {
        String curTime = DateFormat.getDateTimeInstance().format(new Date());
        eventText = eventText != null ? (eventText + " " + curTime) : (label + " " + curTime);

        // Android keeps a channel's importance and sound once it is created, so changing
        // IMPORTANCE_LOW or the muted sound here does not alter a channel already registered under
        // channelId on a device.
        if (channel == null)
        {
            channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Отключение звука
            channel.setSound(null, null);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // From 8.0 the channel's low importance, not PRIORITY_HIGH, decides how intrusive the
        // notification is; setChannelId ties it to the channel created above.
        return new Notification.Builder(context)
                .setSmallIcon(smallIcon, 1)
                .setLargeIcon(largeIcon)
                .setContentTitle(label)
                .setStyle(new Notification.BigTextStyle().bigText(eventText))
                .setContentText(eventText)
                .setTicker(label)
                .setColor(color)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setAutoCancel(true)
                .setChannelId(channelId);

    }

    /**
     * Builds from a NotificationTypes entry, using its icon and ticker string resource. There is
     * no click intent, and the text is the ticker label plus the time.
     */
    public static Notification get(Context context, NotificationTypes notificationIcon, String appLabel)
    {
        return getBuilderCompat(context, notificationIcon.getIcon(),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.service_gps_tracking_large),
                DictHelper.GetStringByResId(context, R.string.notification_label_text),
                DictHelper.GetStringByResId(context, notificationIcon.getTickerText()),
                context.getResources().getColor(R.color.notification_color), null, appLabel, null);
    }

    /**
     * isPreferencesCorrect picks every variant at once: normal or error small icon, large bitmap,
     * ticker text and click intent. The caller's eventText is passed on.
     */
    public static Notification get(Context context, boolean isPreferencesCorrect, String appLabel, String eventText)
    {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
        // Its own request code keeps the error intent apart from the plain one, with its extra.
        PendingIntent pendingErrorIntent = PendingIntent.getActivity(context, 1, new Intent().putExtra("fromServiceGpsTrackingNotify", true), 0);

        // The large icon bitmap is decoded from resources on every call rather than cached.
        Bitmap bmBig = BitmapFactory.decodeResource(context.getResources(), isPreferencesCorrect ? R.drawable.service_gps_tracking_large : R.drawable.service_gps_tracking_large_error);

        return getBuilderCompat(context,
                isPreferencesCorrect ? R.drawable.service_gps_tracking : R.drawable.service_gps_tracking_error,
                bmBig,
                DictHelper.GetStringByResId(context, R.string.notification_label_text),
                isPreferencesCorrect ? DictHelper.GetStringByResId(context, R.string.notification_ticker_text)
                        : DictHelper.GetStringByResId(context, R.string.notification_ticker_error_text),
                context.getResources().getColor(R.color.notification_color),
                isPreferencesCorrect ? pendingIntent : pendingErrorIntent, appLabel, eventText);
    }
}

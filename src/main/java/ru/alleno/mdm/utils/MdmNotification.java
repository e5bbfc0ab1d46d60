package ru.alleno.mdm.utils;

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
import ru.alleno.apgps.utils.NotificationTypes;
import ru.alleno.mdm.MdmActivity;
import ru.alleno.mdm.R;

/**
 * Класс уведомления mdm.
 */
public class MdmNotification extends Notification
{
    /**
     * Created and registered on the first Oreo+ build in the process. Later builds reuse it and
     * skip registration.
     */
    public static NotificationChannel channel;
    public static String channelId = "MDM_Notifications";
    public static String channelName = "MDM notifications";

    /**
     * Создаёт уведомление с учётом версии Android.
     * @param context Контекст
     * @param smallIcon Маленькое изображение, отображаемое в строке состояния.
     * @param largeIcon Крупное изображение, предназначенное для использования в сигналах тревоги и в разворачиваемой части уведомления.
     * @param title Заголовок уведомления в развёрнутой строке состояния.
     * @param ticker Тикер уведомления.
     * @param color Цвет заголовка.
     * @param pendingIntent Отложенное намерение для запуска активити после клика по уведомлению.
     * @param applicationLabel Имя выполняемой службы. Передаётся, если необходимо вывести его в сообщении.
     * @param description Описание события.
     * @return Уведомление.
     */
    @SuppressLint({"NewApi", "WrongConstant"})
    public static Notification getBuilderCompat(Context context, int smallIcon, Bitmap largeIcon, String title,
               String ticker,int color,PendingIntent pendingIntent,String applicationLabel,String description)
    {
        // Below API 26 this builds through NotificationCompat without a channel. From 26 on it
        // uses the platform builder bound to channelId.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
                getBuilderPriorOreo(context, smallIcon, largeIcon, title, ticker, color, description,
                        applicationLabel).setContentIntent(pendingIntent).build() :
                getBuilderPastOreo(context, smallIcon, largeIcon, title, ticker, color, description)
                        .setContentIntent(pendingIntent).build();
    }

    /**
     * Build builder for legacy devices (Less Android Oreo)
     * @param context Контекст
     * @param smallIcon Маленькое изображение, отображаемое в строке состояния.
     * @param largeIcon Крупное изображение, предназначенное для использования в сигналах тревоги и в разворачиваемой части уведомления.
     * @param title Заголовок уведомления в развёрнутой строке состояния.
     * @param ticker Тикер уведомления.
     * @param color Цвет заголовка.
     * @param description Описание события.
     * @param applicationLabel Имя выполняемой службы. Передаётся, если необходимо вывести его в сообщении.
     */
    private static NotificationCompat.Builder getBuilderPriorOreo(Context context, int smallIcon, Bitmap largeIcon,
             String title, String ticker,int color,String description,String applicationLabel)
    {
        // The text is the description, or the ticker when the description is null, followed by the
        // current date and time in the default locale format.
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
        String contentText;
        if(description != null)
            contentText = description + " " + currentDateTimeString;
        else
            contentText = ticker + " " + currentDateTimeString;
        // The title is applicationLabel and ticker on two lines. A null applicationLabel prints as
        // "null".
        return new NotificationCompat.Builder(context)
                .setSmallIcon(smallIcon, 1)
                .setLargeIcon(largeIcon)
                .setContentTitle(applicationLabel + "\n" + ticker)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setContentText(contentText)
                .setTicker(ticker)
                .setColor(color)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(true).setAutoCancel(true);
    }

    /**
     * Build builder for past Android O devices.
     */
    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.O)
    private static Notification.Builder getBuilderPastOreo(Context context, int smallIcon, Bitmap largeIcon,
               String title, String ticker, int color, String description)
    {
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
        String contentText;
        if(description != null)
            contentText = description + " " + currentDateTimeString;
        else
            contentText = ticker + " " + currentDateTimeString;
        // Low importance and a null sound make it silent on Oreo+, where channel importance
        // replaces PRIORITY_HIGH. The system keeps the first registered importance, so editing it
        // here does not change an existing channel.
        if (channel == null)
        {
            channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService
                    (Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        // The title is the ticker alone. applicationLabel does not appear on this path.
        return new Notification.Builder(context)
                .setSmallIcon(smallIcon, 1)
                .setLargeIcon(largeIcon)
                .setContentTitle(ticker)
                .setStyle(new Notification.BigTextStyle().bigText(contentText))
                .setContentText(contentText)
                .setTicker(ticker)
                .setColor(color)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setChannelId(channelId);
    }

    /**
     * Построение уведомления по его типу.
     * @param context Контекст
     * @param icon Тип уведомления. Ошибка события, или сообщения о состоянии.
     * @param applicationLabel Имя выполняемой службы. Передаётся, если необходимо вывести его в сообщении.
     * @return Уведомление.
     */
    public static Notification get(Context context, NotificationTypes icon, String applicationLabel)
    {
        // Uses the type's icon and ticker text with no content intent and no description, so the
        // text is the ticker plus the time.
        return MdmNotification.getBuilderCompat(
                context,
                icon.getIcon(),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.service_gps_tracking_large),
                DictHelper.GetStringByResId(context, R.string.notification_label_text),
                DictHelper.GetStringByResId(context, icon.getTickerText()),
                context.getResources().getColor(R.color.notification_color),
                null,
                applicationLabel,
                null);
    }

    /**
     * Построение уведомления для сервиса gps трекинга (ошибка настроек и информация о состоянии).
     * @param context Контекст
     * @param isPreferencesCorrect Состояние настроек.
     * @param applicationLabel Имя выполняемой службы. Передаётся, если необходимо вывести его в сообщении.
     * @param description Описание события.
     * @return Уведомление.
     */
    public static Notification get(Context context, boolean isPreferencesCorrect, String applicationLabel,
                    String description)
    {
        // A tap opens the MDM screen. The error intent has its own request code, so it is not
        // taken for the plain one and keeps its extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MdmActivity.class), 0);
        PendingIntent errorPendingIntent = PendingIntent.getActivity(
                context,
                1,
                new Intent(context, MdmActivity.class).putExtra("fromServiceGpsTrackingNotify", true),
                0);
        // Both the large and small icons switch to error variants when the preferences are
        // incorrect.
        Bitmap notificationLargeIconBitmap = BitmapFactory.decodeResource(
                context.getResources(),
                isPreferencesCorrect ? R.drawable.service_gps_tracking_large :
                        R.drawable.service_gps_tracking_large_error);
        // The ticker is empty, so on Oreo+ the title is blank and the text is the description, or
        // just the time when the description is null.
        return MdmNotification.getBuilderCompat(
                context,
                isPreferencesCorrect ? R.drawable.icon_white : R.drawable.service_gps_tracking_error,
                notificationLargeIconBitmap,
                DictHelper.GetStringByResId(context, R.string.app_name),
                "",
                context.getResources().getColor(R.color.notification_color),
                isPreferencesCorrect ? pendingIntent : errorPendingIntent, applicationLabel, description);
    }

    /**
     * Построение уведомления для сервиса фона в разных состояниях.
     * @param context Контекст
     * @param isPreferencesCorrect Состояние настроек.
     * @param applicationLabel Имя выполняемой службы. Передаётся, если необходимо вывести его в сообщении.
     * @param tickerText Тикер уведомления.
     * @return Уведомление.
     */
    public static Notification get(Context context, boolean isPreferencesCorrect, String applicationLabel,
             String tickerText, String description)
    {
        // A tap opens the MDM screen. The error intent has its own request code, so it is not
        // taken for the plain one and keeps its extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MdmActivity.class), 0);
        PendingIntent errorPendingIntent = PendingIntent.getActivity(
                context,
                1,
                new Intent(context, MdmActivity.class).putExtra("fromServiceGpsTrackingNotify", true),
                0);
        Bitmap notificationLargeIconBitmap = BitmapFactory.decodeResource(
                context.getResources(),
                isPreferencesCorrect ? R.drawable.service_gps_tracking_large :
                        R.drawable.service_gps_tracking_large_error);
        // Same as the overload above, but the caller's tickerText supplies the Oreo+ title and the
        // text used when the description is null.
        return MdmNotification.getBuilderCompat(
                context,
                isPreferencesCorrect ? R.drawable.icon_white : R.drawable.service_gps_tracking_error,
                notificationLargeIconBitmap,
                DictHelper.GetStringByResId(context, R.string.app_name),
                tickerText,
                context.getResources().getColor(R.color.notification_color),
                isPreferencesCorrect ? pendingIntent : errorPendingIntent, applicationLabel, description);
    }
}

package ru.alleno.apgps.utils;

import ru.alleno.apgps.R;

/**
 * Kinds of tracking notification: the status bar icon and the ticker text of each.
 */
public enum NotificationTypes {
    TRACKING(R.drawable.service_gps_tracking, R.string.notification_ticker_text),
    ERROR(R.drawable.service_gps_tracking_error, R.string.notification_ticker_error_text);

    private final int _icon;
    private final int _tickerText;

    NotificationTypes(int icon, int tickerText) {
        _icon = icon;
        _tickerText = tickerText;
    }

    public int getIcon() {
        return _icon;
    }

    public int getTickerText() {
        return _tickerText;
    }
}

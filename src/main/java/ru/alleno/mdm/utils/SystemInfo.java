/*
 * Reports the default display's metrics.
 */
package ru.alleno.mdm.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Display facts of the device.
 */
public class SystemInfo {
    public static DisplayMetrics getDisplayMetrics(Context context) {
        // Filled in place by the default display of the window service; each call returns a new
        // object.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}

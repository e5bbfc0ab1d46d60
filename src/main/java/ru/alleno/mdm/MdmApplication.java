package ru.alleno.mdm;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ru.alleno.mdm.utils.ExceptionHandler;
import ru.alleno.mdm.utils.FLog;

/**
 * The MDM application: keeps the application context for static access, starts the file logger
 * and installs the crash handler.
 */
public class MdmApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The context is set first, because everything below may already use it.
        MdmContext.init(getApplicationContext());
        FLog.INSTANCE.init(getApplicationContext());
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
    }

    public static Context getAppContext()
    {
        return MdmContext.getContext();
    }

    /**
     * From Android O a background start must use startForegroundService, and MdmService then
     * calls startForeground.
     */
    public static void startMDMService(Intent intent)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getAppContext().startForegroundService(intent);
        } else {
            getAppContext().startService(intent);
        }
    }
}

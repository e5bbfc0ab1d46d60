package ru.alleno.mdm.utils;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import ru.alleno.mdm.MdmApplication;

/**
 * Перехватывает неотловленные элементом исключения.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
    /** The handler installed before this one, which ends the process as Android does. */
    private final Thread.UncaughtExceptionHandler _previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable ex)
    {
        Log.e("<<MDM", "crash");
        Intent intent = new Intent();
        // Exception text followed by one stack frame per line. Causes are not included.
        String stacktrace = ex.toString() + "\n";
        for (StackTraceElement el : ex.getStackTrace())
        {
            stacktrace = stacktrace + el.toString() + "\n";
        }
        intent.putExtra("exception", stacktrace);
        intent.setAction("ru.alleno.action.MDMCRASHED");
        // The trace leaves through a broadcast, then the previous handler ends the process.
        ImplicitBroadcastSender.sendImplicitBroadcast(MdmApplication.getAppContext(), intent);
        if (_previousHandler != null)
            _previousHandler.uncaughtException(thread, ex);
    }
}

/*
 * Single-instance logger that writes each message to the Android log and also sends it as an
 * implicit "ru.alleno.action.FLOG" broadcast carrying the level, tag and message. init must be
 * called with a context first; until then, each call reaches only the local log, plus an error
 * line saying there is no context.
 */
package ru.alleno.mdm.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public enum FLog
{
    INSTANCE;

    /**
     * Set by init and read on every log call to send the broadcast.
     */
    private Context context;

    public void init(Context baseContext)
    {
        context = baseContext;
    }

    public void i(String tag, String message)
    {
        Log.i(tag, message);
        // The level letters i, w, e and d match the Log method used just before.
        sendLogToAgentP(context, "i", tag, message);
    }

    public void w(String tag, String message)
    {
        Log.w(tag, message);
        sendLogToAgentP(context, "w", tag, message);
    }

    public void e(String tag, String message)
    {
        Log.e(tag, message);
        sendLogToAgentP(context, "e", tag, message);
    }

    public void d(String tag, String message)
    {
        Log.d(tag, message);
        sendLogToAgentP(context, "d", tag, message);
    }

    private void sendLogToAgentP(Context context, String level, String tag, String message)
    {
        Intent intent = new Intent();
        intent.setAction("ru.alleno.action.FLOG");
        intent.putExtra("level", level);
        intent.putExtra("tag", tag);
        intent.putExtra("message", message);
        if (context != null)
        {
            ImplicitBroadcastSender.sendImplicitBroadcast(context, intent);
        }
        else
        {
            Log.e("FLog MDM", "No context!");
        }
    }
}

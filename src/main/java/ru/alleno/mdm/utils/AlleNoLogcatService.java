/*
 * Foreground service that keeps the system logcat tool writing, in threadtime format, to a fixed
 * text file in external storage. Each start command posts an ongoing notification, moves the
 * service to the foreground and launches a background task. That task creates the file if needed,
 * ends any logcat process held in the shared field and starts a new one. When the app's task is
 * removed, any open streams are closed, the process is ended and the foreground state is dropped.
 * START_STICKY asks the system to restart the service after it is killed.
 */
package ru.alleno.mdm.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import ru.alleno.mdm.R;

public class AlleNoLogcatService extends Service
{
    NotificationManager _notificationManager;
    int _notifyId;
    BufferedReader _reader = null;
    BufferedWriter _writer = null;
    /**
     * Running logcat child. It is shared between the start tasks and onTaskRemoved, and replaced
     * each time a task finds or creates the file.
     */
    Process _logProcess = null;
    final String logFileName = "AlleNo_MDM_Logs.txt";

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        _notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id, so repeated start commands update the same foreground notification rather
        // than posting new ones.
        _notifyId = 9001;
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.logging_title))
                .setContentText(getText(R.string.logging_message))
                .setTicker(getString(R.string.logging_message))
                .setOngoing(true)
                .setAutoCancel(true)
                .build();
        startForeground(_notifyId, notification);
        // Every start command runs a new task, which ends the logcat process of the one before.
        LoggingTask loggingTask = new LoggingTask();
        loggingTask.execute();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        try
        {
            if (_writer != null)
                _writer.close();
            if (_reader != null)
                _reader.close();
            // Ending the child stops logcat from writing further to the file.
            if (_logProcess != null)
                _logProcess.destroy();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        stopForeground(true);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private class LoggingTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                File logFile = new File(String.format(Locale.US, "%s/%s",
                        Environment.getExternalStorageDirectory().getPath(), logFileName));
                boolean isFileExists = logFile.exists();
                // With -f, logcat writes to the file itself, so nothing here reads the process
                // output.
                String[] command = { "logcat", "-v", "threadtime", "-f", logFile.getAbsolutePath() };
                if (!isFileExists)
                {
                    // createNewFile returns false if the file could not be made, and that result
                    // alone decides whether logcat is started.
                    isFileExists = logFile.createNewFile();
                }
                if (isFileExists) {
                    // Tasks run one at a time, so the process of an earlier start ends here.
                    if (_logProcess != null)
                        _logProcess.destroy();
                    _logProcess = Runtime.getRuntime().exec(command);
                }
                else
                {
                    Log.e("agentp2_logcat", "An error occurred while creating log file");
                    // Without a file there is nowhere to log, so the service stops itself; the
                    // catch below does the same on an I/O error.
                    stopSelf();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                stopSelf();
            }
            return null;
        }
    }
}

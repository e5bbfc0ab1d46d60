/*
 * Keeps one shared logger object, created lazily, that points at a text file in external storage.
 * Private helpers build a tab-separated line from a class name, a level, a timestamp and a
 * message, and append it to that file. The public level methods take a class name and a message.
 */
package ru.alleno.apgps.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Locale;

/**
 * Class that allows logging to file
 *
 */

public class Logger {
    /**
     * Volatile makes sure other threads see a fully built instance in the double-checked lock
     * below.
     */
    private static volatile Logger _instance;
    private final String LOG_TAG = "agentp2_gps";
    private final String FILE_NAME = "AlleNo20_GPS_Logs";
    /**
     * Formats a timestamp as day.month.year, then a tab, then hour:minute:second, with zero-padded
     * fields.
     */
    private final String MESSAGE_FORMAT = "%02d.%02d.%04d\t%02d:%02d:%02d";
    private final File _file;

    private Logger() {
        // The file object is only a path here; the file itself is first created when a line is
        // appended.
        _file = new File(String.format(Locale.US, "%s/%s.txt", Environment.getExternalStorageDirectory(), FILE_NAME));
    }

    public static Logger getInstance() {
        if (_instance == null) {
            synchronized (Logger.class) {
                // The second check stops two threads that both passed the first check from each
                // building an instance.
                if (_instance == null) {
                    _instance = new Logger();
                }
            }
        }
        return _instance;
    }

    private void saveMessageToFile(String message) {
        try {
            // Opening with append set to true keeps earlier lines, and each call opens and closes
            // the file again.
            PrintWriter out = new PrintWriter(new FileOutputStream(_file, true));
            out.println(message);
            out.close();

        } catch (FileNotFoundException e) {
            error("Self", String.format(Locale.US, "An [%s] error has occured while updating log file", e.getLocalizedMessage()));
        }
    }

    private String formatAndSaveMessage(LogLevel level, String className, String dateTime, String message) {
        // Produces lines such as "[Cls]\t[ERROR]\t<timestamp>\t<message>".
        String result = String.format(Locale.US, "[%s]\t[%s]\t%s\t%s", className, level.name(), dateTime, message);
        saveMessageToFile(result);
        return result;
    }

    private String getDateTime() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // Calendar.MONTH counts from zero, so one is added; January gives 0 and is printed as 01.
        return String.format(Locale.US, MESSAGE_FORMAT, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
    }

    public void special(String className, String message) {
    }

    public void error(String className, String message) {
    }

    public void info(String className, String message) {
    }

    public void warn(String className, String message) {
    }

    public void debug(String className, String message) {
    }

    private enum LogLevel {
        SPECIAL,
        ERROR,
        WARN,
        INFO,
        DEBUG
    }
}

/*
 * Collects the content provider authority, URIs for the TrackingPreference and MobileTradeTracking
 * tables, and the column names of the preference table. The column strings must stay equal to
 * those createTableDBPreferenceTracking puts into the table, and DATABASE_TABLE_NAME must stay
 * equal to the mobile trade table that DatabaseWorker writes.
 */
package ru.alleno.apgps.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class TrackingDatabaseContract {

    public static final String CONTENT_AUTHORITY = "ru.alleno.apgps.database.DatabaseContentProvider";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Implementing BaseColumns adds _ID, whose value _id is the primary key of the preference
     * table.
     */
    public static final class dbEntry implements BaseColumns{

        public static final String DATABASE_TABLE_PREF_NAME = "TrackingPreference";

        public static final String DATABASE_TABLE_NAME = "MobileTradeTracking";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(DATABASE_TABLE_PREF_NAME)
                .build();

        public static final Uri CONTENT_URI_TRACKING = BASE_CONTENT_URI.buildUpon()
                .appendPath(DATABASE_TABLE_NAME)
                .build();

        public final static String COLUMN_IS_ENABLED = "isenabled";
        public final static String COLUMN_START_TIME = "starttime";
        public final static String COLUMN_END_TIME = "endtime";
        public final static String COLUMN_WEEKLY_SCHEDULE = "weeklyschedule";
        public final static String COLUMN_TIME_ZONE = "timeZone";
        public final static String COLUMN_SENDING_PERIOD = "sendingperiod";
        public final static String COLUMN_COORDINATES_RECEIVING_FREQUENCY = "receivefreq";

        public final static String COLUMN_TRACK_FILE_PATH = "trackpath";
        public final static String COLUMN_TRACK_FILE_NAME = "trackname";

        /**
         * Appends the id as the last path segment of the preference URI, e.g. 7 gives
         * .../TrackingPreference/7.
         */
        public static Uri buildDbUriWithId(long id){
            return CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build();
        }

    }
}

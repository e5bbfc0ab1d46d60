/*
 * Persists the last known device location in a one-row SQLite table and reads it back as an
 * android.location.Location. The constructor must run first: it registers a DatabaseHelper with
 * DatabaseManager, opens the database, creates or extends the table and installs a row-limit
 * trigger. write() hands the location to a background AsyncTask that inserts it, while read() runs
 * on the caller's thread and rebuilds a Location from the stored row. Both paths use the column
 * names set in the constructor.
 */
package ru.alleno.apgps.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

import ru.alleno.apgps.location.LocationSource;

public class CoordinatesDatabaseWorker {
    private final SQLiteDatabase   _database;

    private final String  DATABASE_TABLE_NAME;
    private final String  DATABASE_ID_FIELD_NAME;
    private final String  DATABASE_LATITUDE_FIELD_NAME;
    private final String  DATABASE_LONGITUDE_FIELD_NAME;
    private final String  DATABASE_ALTITUDE_FIELD_NAME;
    private final String  DATABASE_SPEED_FIELD_NAME;
    private final String  DATABASE_ACCURACY_FIELD_NAME;
    private final String  DATABASE_BEARING_FIELD_NAME;
    private final String  DATABASE_TIMESTAMP_FIELD_NAME;
    private final String  DATABASE_SOURCE_FIELD_NAME;

    public CoordinatesDatabaseWorker(Context context) {
        DATABASE_TABLE_NAME              = "LastKnownCoordinates";
        DATABASE_ID_FIELD_NAME           = "id";
        DATABASE_LATITUDE_FIELD_NAME     = "latitude";
        DATABASE_LONGITUDE_FIELD_NAME    = "longitude";
        DATABASE_ALTITUDE_FIELD_NAME     = "altitude";
        DATABASE_SPEED_FIELD_NAME        = "speed";
        DATABASE_ACCURACY_FIELD_NAME     = "accuracy";
        DATABASE_BEARING_FIELD_NAME      = "bearing";
        DATABASE_TIMESTAMP_FIELD_NAME    = "timestamp";
        DATABASE_SOURCE_FIELD_NAME       = "source";

        // Maps each column name to its SQL type; Hashtable keeps no order, so a newly created
        // table's column order need not match the put calls below.
        Dictionary<String, String>   databaseFields = new Hashtable<>();
        DatabaseManager.initializeInstance(new DatabaseHelper(context));
        _database = DatabaseManager.getInstance().openDatabase();
        DatabaseHelper dbHelper = DatabaseManager.getInstance().getDatabaseHelper();

        // Write-ahead logging lets reads go on while a write transaction is open, which matters
        // because inserts come from WriteToBDTask's background thread.
        _database.enableWriteAheadLogging();

        databaseFields.put(DATABASE_ID_FIELD_NAME,          "integer primary key autoincrement");
        databaseFields.put(DATABASE_LATITUDE_FIELD_NAME,    "real");
        databaseFields.put(DATABASE_LONGITUDE_FIELD_NAME,   "real");
        databaseFields.put(DATABASE_ALTITUDE_FIELD_NAME,    "real");
        databaseFields.put(DATABASE_SPEED_FIELD_NAME,       "real");
        databaseFields.put(DATABASE_ACCURACY_FIELD_NAME,    "real");
        databaseFields.put(DATABASE_BEARING_FIELD_NAME,     "real");
        databaseFields.put(DATABASE_TIMESTAMP_FIELD_NAME,   "integer unique");
        databaseFields.put(DATABASE_SOURCE_FIELD_NAME,      "text");

        // If the table already exists, only missing columns are added and rows are kept. With a
        // limit of 1, each insert into a table holding one row first deletes that row. Because of
        // that, a new location with the same timestamp does not hit the unique constraint.
        dbHelper.createTable(_database, DATABASE_TABLE_NAME, databaseFields);
        // keep only the most recent coordinate row
        dbHelper.createLimitTrigger(_database, DATABASE_TABLE_NAME, DATABASE_TIMESTAMP_FIELD_NAME, 1);
    }

    private static String strLatLon(Location location) {
        return "[" + location.getLatitude() + "; " + location.getLongitude() + "]";
    }

    /**
     * A latitude or longitude of exactly 0 is only logged, and the location is still written. The
     * insert runs asynchronously, so a read() right after write() may still return the previous
     * location.
     */
    public void write(Location location) {
        if (location.getLatitude() == 0 || location.getLongitude() == 0) {
            Log.w("XL_Coordinates_write", "location = " + strLatLon(location));
        }
        new WriteToBDTask().execute(location);
    }

    @Nullable
    public Location read() {
        Location out = null;
        // The trigger leaves at most one row, so this picks that row; an empty table gives no rows
        // and null is returned.
        Cursor dbCursor = _database.rawQuery(String.format(Locale.US, "SELECT * FROM %s ORDER BY %s DESC LIMIT 1", DATABASE_TABLE_NAME, DATABASE_ID_FIELD_NAME), null);
        try {
            if (dbCursor.moveToFirst() && dbCursor.getCount() != 0) {
                LocationSource locationSource = LocationSource.getByProvider(dbCursor.getString(dbCursor.getColumnIndex(DATABASE_SOURCE_FIELD_NAME)));
                out = new Location(locationSource.getProvider());

                // A missing column (index -1) falls back to zero instead of throwing.
                double  latitude        = (dbCursor.getColumnIndex(DATABASE_LATITUDE_FIELD_NAME)    != -1) ? dbCursor.getDouble(dbCursor.getColumnIndex(DATABASE_LATITUDE_FIELD_NAME)):  0.0;
                double  longitude       = (dbCursor.getColumnIndex(DATABASE_LONGITUDE_FIELD_NAME)   != -1) ? dbCursor.getDouble(dbCursor.getColumnIndex(DATABASE_LONGITUDE_FIELD_NAME)): 0.0;
                // These are read as strings and parsed below with a comma turned into a dot, so
                // "12,5" parses as 12.5; a SQL NULL comes back as null and counts as zero.
                String  altitude        = (dbCursor.getColumnIndex(DATABASE_ALTITUDE_FIELD_NAME)    != -1) ? dbCursor.getString(dbCursor.getColumnIndex(DATABASE_ALTITUDE_FIELD_NAME)): "0.0";
                String  speed           = (dbCursor.getColumnIndex(DATABASE_SPEED_FIELD_NAME)       != -1) ? dbCursor.getString(dbCursor.getColumnIndex(DATABASE_SPEED_FIELD_NAME)): "0.0";
                String  accuracy        = (dbCursor.getColumnIndex(DATABASE_ACCURACY_FIELD_NAME)    != -1) ? dbCursor.getString(dbCursor.getColumnIndex(DATABASE_ACCURACY_FIELD_NAME)): "0.0";
                String  bearing         = (dbCursor.getColumnIndex(DATABASE_BEARING_FIELD_NAME)     != -1) ? dbCursor.getString(dbCursor.getColumnIndex(DATABASE_BEARING_FIELD_NAME)): "0.0";
                String  timestamp       = (dbCursor.getColumnIndex(DATABASE_TIMESTAMP_FIELD_NAME)   != -1) ? dbCursor.getString(dbCursor.getColumnIndex(DATABASE_TIMESTAMP_FIELD_NAME)): "0";

                out.setLatitude(latitude);
                out.setLongitude(longitude);
                out.setAltitude(Double.parseDouble((altitude != null ? altitude : "0.0").replace(",", ".")));
                out.setSpeed (Float.parseFloat((speed != null ? speed : "0.0").replace(",", ".")));
                out.setAccuracy(Float.parseFloat((accuracy != null ? accuracy : "0.0").replace(",", ".")));
                out.setBearing (Float.parseFloat((bearing != null ? bearing : "0.0").replace(",", ".")));
                out.setTime(Long.parseLong(timestamp != null ? timestamp : "0"));

                if (out.getLatitude() == 0 || out.getLongitude() == 0) {
                    Log.w("XL_Coordinates_read", "location = " + strLatLon(out));
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unparseable value, is only logged; out is assigned before
            // parsing, so the Location filled so far is still returned.
            Log.e("CoordinateRead error", e.toString());
        } finally {
            dbCursor.close();
        }
        return out;
    }

    /**
     * Performs the insert off the calling thread; only the first Location passed to execute is
     * stored.
     */
    private class WriteToBDTask extends AsyncTask<Location, Void, Void> {
        @Override
        protected Void doInBackground(Location... location) {
            ContentValues values = new ContentValues();

            values.put (DATABASE_LATITUDE_FIELD_NAME,   location[0].getLatitude());
            values.put (DATABASE_LONGITUDE_FIELD_NAME,  location[0].getLongitude());
            values.put (DATABASE_ALTITUDE_FIELD_NAME,   location[0].getAltitude());
            values.put (DATABASE_SPEED_FIELD_NAME,      location[0].getSpeed());
            values.put (DATABASE_ACCURACY_FIELD_NAME,   location[0].getAccuracy());
            values.put (DATABASE_BEARING_FIELD_NAME,    location[0].getBearing());
            values.put (DATABASE_TIMESTAMP_FIELD_NAME,  location[0].getTime());
            // The provider string is stored so read() can map it back through
            // LocationSource.getByProvider.
            values.put (DATABASE_SOURCE_FIELD_NAME,     location[0].getProvider());

            // The trigger's delete runs inside this transaction along with the insert, so the old
            // row is removed and the new one added together.
            _database.beginTransaction();
            _database.insert(DATABASE_TABLE_NAME, null, values);
            _database.setTransactionSuccessful();
            _database.endTransaction();

            return null;
        }
    }
}

/*
 * Stores location points of a track in SQLite and returns them as JSON batches.
 * createDatabaseTable opens the writable database, creates the track table and the track settings
 * table, and sets the static database handle and table name. Every instance method uses those two
 * static fields, so createDatabaseTable must run first, which the constructor does. write
 * normalizes a point, keeps at most one point per 500 ms timestamp, and inserts it keyed by an MD5
 * hash. getLocationPoints reads the oldest 50 rows as JSON, and delete(JSONArray) removes rows by
 * the hashes found in such a batch.
 */
package ru.alleno.apgps.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.alleno.apgps.location.LocationSource;

/**
 * Класс для работы с БД для tracking service
 */
public class TrackingDatabaseWorker
{
    /**
     * Название таблицы базы данных, где хранится трек
     */
    private static String _databaseTableName;
    /**
     * Поле базы данных, содержащее хэш строки ("hash")
     */
    public static final String DATABASE_HASH_FIELD_NAME = "hash";
    /**
     * Поле базы данных, содержащее широту координаты ("latitude")
     */
    public static final String DATABASE_LATITUDE_FIELD_NAME = "latitude";
    /**
     * Поле базы данных, содержащее широту координаты в DDD:MM.MMMMM ("latitudeq")
     */
    public static final String DATABASE_LATITUDE_FIELD_NAME_1C = "latitudeq";
    /**
     * Поле базы данных, содержащее долготу координаты ("longitude")
     */
    public static final String DATABASE_LONGITUDE_FIELD_NAME = "longitude";
    /**
     * Поле базы данных, содержащее долготу координаты в DDD:MM.MMMMM ("longitudeq")
     */
    public static final String DATABASE_LONGITUDE_FIELD_NAME_1C = "longitudeq";
    /**
     * Поле базы данных, содержащее высоту координаты ("altitude")
     */
    public static final String DATABASE_ALTITUDE_FIELD_NAME = "altitude";
    /**
     * Поле базы данных, содержащее скорость координаты ("speed")
     */
    public static final String DATABASE_SPEED_FIELD_NAME = "speed";
    /**
     * Поле базы данных, содержащее точность координаты ("accuracy")
     */
    public static final String DATABASE_ACCURACY_FIELD_NAME = "accuracy";
    /**
     * Поле базы данных, содержащее направление ("bearing")
     */
    public static final String DATABASE_BEARING_FIELD_NAME = "bearing";
    /**
     * Поле базы данных, содержащее время получения координаты ("timestamp")
     */
    public static final String DATABASE_TIMESTAMP_FIELD_NAME = "timestamp";
    /**
     * Поле базы данных, содержащее timezone ("timezone")
     */
    public static final String DATABASE_TIMEZONE_FIELD_NAME = "timezone";
    /**
     * Поле базы данных, содержащее источник координаты ("source")
     */
    public static final String DATABASE_SOURCE_FIELD_NAME = "source";
    /**
     * Поле базы данных, содержащее доп. информацию о точке ("extra")
     */
    public static final String DATABASE_EXTRA_DATA_FIELD_NAME = "extra";

     /**
     * Хранится объект базы данных
     */
    private static SQLiteDatabase _database;

    /**
     * Конструктор
     * @param context Контекст, из которого создается объект для работы с базой данных
     */
    public TrackingDatabaseWorker(Context context, String databaseTableName)
    {
        // Each construction reopens the database and reassigns the static handle and table name
        // shared by all instances, so the latest construction decides which handle every instance
        // uses.
        createDatabaseTable(context);
    }

    /**
     * Создает таблицу базы данных, в которой хранится трек
     * @param context Контекст, из которого происходит обращение к таблице
     */
    public static void createDatabaseTable(Context context)
    {
        // Maps each column name to its SQL type declaration; the same map is cleared and reused
        // below for the settings table.
        Hashtable<String,String> columnsNames = new Hashtable<>();
        DatabaseHelper databaseHelper = new DatabaseHelper(context);

        _database = databaseHelper.getWritableDatabase();
        // Write-ahead logging lets reads proceed while a write transaction is open on the
        // database.
        _database.enableWriteAheadLogging();

        _databaseTableName = TrackingDatabaseContract.dbEntry.DATABASE_TABLE_NAME;

        // The hash is the primary key, so two rows cannot share the same provider, latitude,
        // longitude and time, which are the hash inputs.
        columnsNames.put(DATABASE_HASH_FIELD_NAME, "text primary key");
        columnsNames.put(DATABASE_LATITUDE_FIELD_NAME, "real");
        columnsNames.put(DATABASE_LONGITUDE_FIELD_NAME, "real");
        columnsNames.put(DATABASE_ALTITUDE_FIELD_NAME, "real");
        columnsNames.put(DATABASE_SPEED_FIELD_NAME, "real");
        columnsNames.put(DATABASE_ACCURACY_FIELD_NAME, "real");
        columnsNames.put(DATABASE_BEARING_FIELD_NAME, "real");
        // A unique timestamp allows at most one row per time value; write relies on this when it
        // replaces a point that has the same time.
        columnsNames.put(DATABASE_TIMESTAMP_FIELD_NAME, "integer unique");
        columnsNames.put(DATABASE_TIMEZONE_FIELD_NAME, "text");
        columnsNames.put(DATABASE_SOURCE_FIELD_NAME, "text");
        columnsNames.put(DATABASE_EXTRA_DATA_FIELD_NAME, "text");

        databaseHelper.createTable(_database, _databaseTableName, columnsNames);
        // Ограничение количества строк в таблице трека (1000000)
        databaseHelper.createLimitTrigger(_database, _databaseTableName, DATABASE_TIMESTAMP_FIELD_NAME, 1000000);

        //Создаем таблицу настроек трека
        columnsNames.clear();
        columnsNames.put("_id", "integer primery key");
        columnsNames.put("isenabled", "text");
        columnsNames.put("starttime", "text");
        columnsNames.put("endtime", "text");
        columnsNames.put("weeklyschedule", "text");
        columnsNames.put("timeZone", "text");
        columnsNames.put("sendingperiod", "text");
        columnsNames.put("receivefreq", "text");
        columnsNames.put("trackpath", "text");
        columnsNames.put("trackname","text");
        // The settings table is created on the same connection but, unlike the track table, gets
        // no row-limit trigger.
        databaseHelper.createTable(_database, TrackingDatabaseContract.dbEntry.DATABASE_TABLE_PREF_NAME, columnsNames);
    }

    /**
     * Вычисляет хэш координаты
     * @param coordinate Координата, для которой считается хэш
     * @return Строка с хэшем
     */
    private String getCoordinateHash(Location coordinate)
    {
        // Stays null only if the MD5 algorithm is unavailable.
        String coordinateHash = null;

        try
        {
            // Each value is written into the first 8 bytes of a 16-byte buffer that is zeroed
            // first, so each update feeds 16 bytes: the value followed by eight zero bytes.
            byte[] doubleData = new byte[16];

            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The inputs are provider, latitude, longitude and time, in that order; altitude,
            // speed, accuracy and bearing do not affect the hash. Changing the inputs or their
            // order changes the hashes, and delete(Location) would then miss rows stored earlier.
            digest.update(coordinate.getProvider().getBytes());

            Arrays.fill(doubleData, (byte) 0);
            ByteBuffer.wrap(doubleData).putDouble(coordinate.getLatitude());
            digest.update(doubleData);

            Arrays.fill(doubleData, (byte) 0);
            ByteBuffer.wrap(doubleData).putDouble(coordinate.getLongitude());
            digest.update(doubleData);

            Arrays.fill(doubleData, (byte) 0);
            ByteBuffer.wrap(doubleData).putLong(coordinate.getTime());
            digest.update(doubleData);

            // MD5 yields 16 bytes, which the loop below turns into 32 hex characters.
            byte[] hexData = digest.digest();

            StringBuilder converts = new StringBuilder();

            for (byte b : hexData)
            {
                // Masking with 0x00FF turns a signed byte into 0..255, so byte -1 becomes 255 and
                // gives "ff". Byte 10 gives "a", which the loop pads to "0a", so every byte adds
                // exactly two characters.
                StringBuilder hexString = new StringBuilder(Integer.toHexString(0x00FF & b));

                while (hexString.length() < 2)
                    hexString.insert(0, "0");

                converts.append(hexString);
            }

            coordinateHash = converts.toString();
        }
        catch (NoSuchAlgorithmException exception)
        {
            exception.printStackTrace();
        }

        return coordinateHash;
    }

    /**
     * Получает координату, с тем же значением времени, что и точка на входе
     * @param checkingLocation Проверяемая координата
     * @return Точка с существующей в БД
     */
    private Location getSameTimeCoordinate(Location checkingLocation)
    {
        Location resultLocation = null;

        // The long time is formatted straight into the SQL; Locale.US keeps the digits ASCII.
        String buildQuery = String.format(Locale.US,
                "SELECT * FROM %s WHERE %s = %d",
                _databaseTableName, DATABASE_TIMESTAMP_FIELD_NAME,
                checkingLocation.getTime());

        Cursor locationsCursor = _database.rawQuery(buildQuery, null);

        // moveToFirst returns false on an empty result, and the unique timestamp column means at
        // most one row can match.
        if (locationsCursor.moveToFirst() == true && locationsCursor.getCount() != 0)
        {
            // The provider is taken from the source column, so this rebuilt point hashes the same
            // as the stored row, which the delete(Location) call in write depends on.
            resultLocation = new Location(locationsCursor.getString(locationsCursor.getColumnIndex(DATABASE_SOURCE_FIELD_NAME)));
            resultLocation.setLatitude(locationsCursor.getDouble(locationsCursor.getColumnIndex(DATABASE_LATITUDE_FIELD_NAME)));
            resultLocation.setLongitude(locationsCursor.getDouble(locationsCursor.getColumnIndex(DATABASE_LONGITUDE_FIELD_NAME)));
            resultLocation.setAltitude(locationsCursor.getDouble(locationsCursor.getColumnIndex(DATABASE_ALTITUDE_FIELD_NAME)));
            resultLocation.setSpeed(locationsCursor.getFloat(locationsCursor.getColumnIndex(DATABASE_SPEED_FIELD_NAME)));
            resultLocation.setAccuracy(locationsCursor.getFloat(locationsCursor.getColumnIndex(DATABASE_ACCURACY_FIELD_NAME)));
            resultLocation.setBearing(locationsCursor.getFloat(locationsCursor.getColumnIndex(DATABASE_BEARING_FIELD_NAME)));
            resultLocation.setTime(locationsCursor.getLong(locationsCursor.getColumnIndex(DATABASE_TIMESTAMP_FIELD_NAME)));

            Bundle resultBundle = new Bundle();
            resultBundle.putString(locationsCursor.getString(locationsCursor.getColumnIndex(DATABASE_EXTRA_DATA_FIELD_NAME)), "");
            resultBundle.putString(locationsCursor.getString(locationsCursor.getColumnIndex(DATABASE_TIMEZONE_FIELD_NAME)), "");
            resultLocation.setExtras(resultBundle);

            locationsCursor.close();
        }
        else
            locationsCursor.close();

        return resultLocation;
    }

    /**
     * Записывает точку в БД
     * @param coordinate Точка, которую нужно записать
     * @param coordinateFormat Формат координат (не используется)
     */
    public void write(Location coordinate, int coordinateFormat)
    {
        // Rounds to 8 decimal places before hashing and storing, and changes the caller's Location
        // object. Example: 55.123456789 becomes 5512345678.9, rounds to 5512345679, and ends as
        // 55.12345679.
        coordinate.setLatitude(Math.round(coordinate.getLatitude()*100000000)/100000000.0);
        coordinate.setLongitude(Math.round(coordinate.getLongitude()*100000000)/100000000.0);
        // Integer division floors the time to a 500 ms step: 1234 becomes 1000, 1499 becomes 1000
        // and 1500 stays 1500. So points in the same half-second get the same timestamp.
        coordinate.setTime(coordinate.getTime() / 500 * 500);

        // The extras carry the extra data and the timezone as strings under the keys "extra" and
        // "timezone"; either value may be absent and read as null.
        Bundle currentBundle = coordinate.getExtras();
        String extraData = currentBundle.getString(DATABASE_EXTRA_DATA_FIELD_NAME);
        String timezoneName = currentBundle.getString(DATABASE_TIMEZONE_FIELD_NAME);

        // Enabling and disabling markers skip the same-time check. Ordinary points, with no extra
        // data or any other value, go through it.
        if (extraData == null ||
                (extraData.equals(LocationSource.ENABLING_PROVIDER.getProvider()) == false &&
                        extraData.equals(LocationSource.DISABLING_PROVIDER.getProvider()) == false))
        {
            Location sameTimeLocation = getSameTimeCoordinate(coordinate);

            if (sameTimeLocation != null)
            {
                // A smaller accuracy value is the better point. A stored accuracy of 5 against a
                // new 12 drops the new point. A stored 20 against a new 8 deletes the old row and
                // inserts the new one.
                if (sameTimeLocation.getAccuracy() <= coordinate.getAccuracy())
                    return;

                // Deleting first frees the unique timestamp for the row inserted below.
                delete(sameTimeLocation);
            }
        }

        ContentValues row = new ContentValues();

        row.put(DATABASE_HASH_FIELD_NAME, getCoordinateHash(coordinate));
        row.put(DATABASE_LATITUDE_FIELD_NAME, coordinate.getLatitude());
        row.put(DATABASE_LONGITUDE_FIELD_NAME, coordinate.getLongitude());
        row.put(DATABASE_ALTITUDE_FIELD_NAME, coordinate.getAltitude());
        row.put(DATABASE_SPEED_FIELD_NAME, coordinate.getSpeed());
        row.put(DATABASE_ACCURACY_FIELD_NAME, coordinate.getAccuracy());
        row.put(DATABASE_BEARING_FIELD_NAME, coordinate.getBearing());
        row.put(DATABASE_TIMESTAMP_FIELD_NAME, coordinate.getTime());
        row.put(DATABASE_SOURCE_FIELD_NAME, coordinate.getProvider());
        row.put(DATABASE_TIMEZONE_FIELD_NAME, timezoneName);

        // Absent extra data is stored as an empty string, which getLocationPointsFromDB leaves out
        // of its JSON.
        if (extraData == null)
            extraData = "";

        row.put(DATABASE_EXTRA_DATA_FIELD_NAME, extraData);

        // SQLiteDatabase.insert reports a constraint conflict by returning -1 rather than
        // throwing, so the transaction still commits.
        _database.beginTransaction();
        _database.insert(_databaseTableName, null, row);
        _database.setTransactionSuccessful();
        _database.endTransaction();
    }

    /**
     * Получает массив точек из БД
     * @param degreesDigits Формат градуса, в котором требуется получить данные
     * @return JSONArray с точками
     */
    public JSONArray getLocationPoints(int degreesDigits)
    {
        // Returns the 50 oldest points by timestamp. Repeated calls return the same rows until
        // they are removed, for example by passing the returned array to delete(JSONArray).
        String buildQuery = String.format(Locale.US,
                "SELECT * FROM %s ORDER BY %s ASC LIMIT 50",
                _databaseTableName, DATABASE_TIMESTAMP_FIELD_NAME);

        Cursor packCursor = _database.rawQuery(buildQuery, null);

        // getLocationPointsFromDB closes the cursor, so it must not be used after this call.
        return getLocationPointsFromDB(packCursor, degreesDigits);
    }

    /**
     * Turns each cursor row into a JSON object and closes the cursor on every path. A
     * degreesDigits of 0 gives plain decimal strings. Any other value is passed to
     * Location.convert as its output format, where values other than FORMAT_MINUTES or
     * FORMAT_SECONDS make it throw IllegalArgumentException.
     */
    public static JSONArray getLocationPointsFromDB(Cursor packCursor, int degreesDigits)
    {
        JSONArray returnArray = new JSONArray();

        try
        {
            if (packCursor == null)
                return returnArray;

            // An empty cursor yields an empty array.
            if (packCursor.moveToFirst() == false || packCursor.getCount() == 0)
                return returnArray;

            do
            {
                // A row whose JSON put fails is skipped, and the remaining rows are still read.
                try
                {
                    JSONObject row = new JSONObject();

                    row.put(DATABASE_HASH_FIELD_NAME, packCursor.getString(packCursor.getColumnIndex(DATABASE_HASH_FIELD_NAME)));

                    if (degreesDigits != 0)
                    {
                        row.put(DATABASE_LATITUDE_FIELD_NAME, Location.convert(packCursor.getDouble(packCursor.getColumnIndex(DATABASE_LATITUDE_FIELD_NAME)), degreesDigits));
                        row.put(DATABASE_LONGITUDE_FIELD_NAME, Location.convert(packCursor.getDouble(packCursor.getColumnIndex(DATABASE_LONGITUDE_FIELD_NAME)), degreesDigits));
                    }
                    else
                    {
                        row.put(DATABASE_LATITUDE_FIELD_NAME, Double.toString(packCursor.getDouble(packCursor.getColumnIndex(DATABASE_LATITUDE_FIELD_NAME))));
                        row.put(DATABASE_LONGITUDE_FIELD_NAME, Double.toString(packCursor.getDouble(packCursor.getColumnIndex(DATABASE_LONGITUDE_FIELD_NAME))));
                    }

                    // Numeric columns are read with getString, so SQLite converts them to text and
                    // they reach the JSON as strings.
                    row.put(DATABASE_ALTITUDE_FIELD_NAME, packCursor.getString(packCursor.getColumnIndex(DATABASE_ALTITUDE_FIELD_NAME)));
                    row.put(DATABASE_SPEED_FIELD_NAME, packCursor.getString(packCursor.getColumnIndex(DATABASE_SPEED_FIELD_NAME)));
                    row.put(DATABASE_ACCURACY_FIELD_NAME, packCursor.getString(packCursor.getColumnIndex(DATABASE_ACCURACY_FIELD_NAME)));
                    row.put(DATABASE_BEARING_FIELD_NAME, packCursor.getString(packCursor.getColumnIndex(DATABASE_BEARING_FIELD_NAME)));
                    row.put(DATABASE_TIMESTAMP_FIELD_NAME, packCursor.getString(packCursor.getColumnIndex(DATABASE_TIMESTAMP_FIELD_NAME)));
                    row.put(DATABASE_TIMEZONE_FIELD_NAME, packCursor.getString(packCursor.getColumnIndex(DATABASE_TIMEZONE_FIELD_NAME)));
                    row.put(DATABASE_SOURCE_FIELD_NAME, packCursor.getString(packCursor.getColumnIndex(DATABASE_SOURCE_FIELD_NAME)));

                    // The second coordinate pair is always in Location.FORMAT_MINUTES, whatever
                    // degreesDigits is.
                    row.put(DATABASE_LATITUDE_FIELD_NAME_1C, Location.convert(packCursor.getDouble(packCursor.getColumnIndex(DATABASE_LATITUDE_FIELD_NAME)), Location.FORMAT_MINUTES));
                    row.put(DATABASE_LONGITUDE_FIELD_NAME_1C, Location.convert(packCursor.getDouble(packCursor.getColumnIndex(DATABASE_LONGITUDE_FIELD_NAME)), Location.FORMAT_MINUTES));

                    String extraValue = packCursor.getString(packCursor.getColumnIndex(DATABASE_EXTRA_DATA_FIELD_NAME));

                    // Null or empty extra data is left out, so the key appears only when the row
                    // has a value.
                    if (extraValue != null && extraValue.equals("") == false)
                        row.put(DATABASE_EXTRA_DATA_FIELD_NAME, extraValue);

                    returnArray.put(row);
                }
                catch (JSONException exception) { }

            } while (packCursor.moveToNext() == true);
        }
        finally
        {
            // The finally block closes the cursor on every path, including the early returns
            // above.
            if (packCursor != null)
                packCursor.close();
        }

        return returnArray;
    }

    /**
     * Удаляет точку, переданную на вход из БД
     * @param coordinate Точка, которую нужно удалить
     */
    public void delete(Location coordinate)
    {
        _database.beginTransaction();
        // Matches the recomputed hash, so the row is found only if provider, latitude, longitude
        // and time equal the stored values, as they do for points read back by
        // getSameTimeCoordinate.
        _database.delete(_databaseTableName,
                String.format(Locale.US, "%s = \"%s\"", DATABASE_HASH_FIELD_NAME, getCoordinateHash(coordinate)),
                null);
        _database.setTransactionSuccessful();
        _database.endTransaction();
    }

    /**
     * Удаляет список точек из БД
     * @param array Массив точек для удаления
     */
    public void delete(JSONArray array)
    {
        _database.beginTransaction();
        StringBuilder arrayBuilder = new StringBuilder();

        for (int i = 0; i < array.length(); i++)
        {
            try
            {
                // Builds a quoted list in one statement, so hashes "ab" and "cd" give hash IN
                // ('ab','cd') and are removed in a single transaction.
                arrayBuilder.append("'");
                // Кавычки в хэше экранируются для SQL-литерала
                arrayBuilder.append(array.getJSONObject(i).getString(DATABASE_HASH_FIELD_NAME).replace("'", "''"));
                arrayBuilder.append("'");

                if (i < array.length() - 1)
                    arrayBuilder.append(",");
            }
            catch (JSONException error) { }
        }

        _database.delete(_databaseTableName,
                String.format(Locale.US, "%s IN (%s)", DATABASE_HASH_FIELD_NAME, arrayBuilder.toString()),
                null);
        _database.setTransactionSuccessful();
        _database.endTransaction();
    }

    /**
     * Очищает БД для TrackingService
     */
    public void clear()
    {
        _database.beginTransaction();
        // A null where clause removes every row of the track table; the settings table is
        // untouched.
        _database.delete(_databaseTableName, null, null);
        _database.setTransactionSuccessful();
        _database.endTransaction();
    }
}

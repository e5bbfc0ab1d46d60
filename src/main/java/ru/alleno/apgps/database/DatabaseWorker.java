/*
 * Stores device locations in SQLite and reads them back as JSON. The constructor creates two
 * tables with the same columns, PersonalAreaTracking and MobileTradeTracking.
 * createTableDBPreferenceTracking creates the preference table. Both set the shared static
 * _database, so one of them must run before any other method. write rounds and stamps a Location,
 * then inserts it into one table, both, or neither in a single transaction. getLocationPoints
 * turns PersonalAreaTracking rows into a JSONArray ordered by timestamp, and the delete methods
 * remove rows of that table by the MD5 hash kept as the primary key.
 */
package ru.alleno.apgps.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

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

@SuppressWarnings("deprecation")
public class DatabaseWorker {
	/**
	 * Static, so every DatabaseWorker and the static table-creation method share the same handle,
	 * and each initializer replaces it after opening through DatabaseManagerMDM.
	 */
	static private SQLiteDatabase _database;
	static private String _databaseTablePA = "PersonalAreaTracking";
	static private String _databaseTableMT = "MobileTradeTracking";
	/**
	 * Set by write on each call; only the value 1 makes writeLocationToDatabase also insert into
	 * the MobileTradeTracking table.
	 */
	private int _preferenceTrackingMobileTrade = 0;

	public DatabaseWorker(Context context) {
		Dictionary<String, String> databaseFields = new Hashtable<>();

		DatabaseManagerMDM.initializeInstance(new DatabaseHelper(context));

		_database = DatabaseManagerMDM.getInstance().openDatabase();
		DatabaseHelper dbHelper = DatabaseManagerMDM.getInstance()
				.getDatabaseHelper();
		_database.enableWriteAheadLogging();

		// The hash column is the key both delete methods match on, and timestamp is unique, so two
		// rows in the same 500 ms step cannot coexist; SQLiteDatabase.insert reports such a
		// conflict by returning -1 instead of throwing.
		databaseFields.put("hash", "text primary key");
		databaseFields.put("latitude", "real");
		databaseFields.put("longitude", "real");
		databaseFields.put("altitude", "real");
		databaseFields.put("speed", "real");
		databaseFields.put("accuracy", "real");
		databaseFields.put("bearing", "real");
		databaseFields.put("timestamp", "integer unique");
		databaseFields.put("gpstime", "integer");
		databaseFields.put("timezone", "text");
		databaseFields.put("source", "text");
		databaseFields.put("extra", "text");

		dbHelper.createTable(_database, _databaseTablePA, databaseFields);
		dbHelper.createLimitTrigger(_database, _databaseTablePA, "timestamp",
				1000000);

		/*
		 * Creating a Database table for recording coordinates for Mobile Trade
		 */
		dbHelper.createTable(_database, _databaseTableMT, databaseFields);
		dbHelper.createLimitTrigger(_database, _databaseTableMT, "timestamp",
				1000000);
	}

	public static void createTableDBPreferenceTracking(Context context) {
		Dictionary<String, String> databaseFields = new Hashtable<>();

		DatabaseManagerMDM.initializeInstance(new DatabaseHelper(context));

		_database = DatabaseManagerMDM.getInstance().openDatabase();
		DatabaseHelper dbHelper = DatabaseManagerMDM.getInstance()
				.getDatabaseHelper();
		_database.enableWriteAheadLogging();

		// These names match the column constants in TrackingDatabaseContract.dbEntry, and _id
		// matches BaseColumns._ID.
		databaseFields.put("_id", "integer primary key");
		databaseFields.put("isenabled", "text");
		databaseFields.put("starttime", "text");
		databaseFields.put("endtime", "text");
		databaseFields.put("weeklyschedule", "text");
		databaseFields.put("timeZone", "text");
		databaseFields.put("sendingperiod", "text");
		databaseFields.put("receivefreq", "text");

		/* Tracked Data saving path preference */
		databaseFields.put("trackpath", "text");
		/* Tracked Data saving file name preference */
		databaseFields.put("trackname", "text");

		dbHelper.createTable(_database, TrackingDatabaseContract.dbEntry.DATABASE_TABLE_PREF_NAME, databaseFields);
	}

	/**
	 * Builds a 32-character lowercase hex MD5 over the provider name, followed by three 16-byte
	 * blocks. Each block holds the big-endian latitude, longitude or fix time in its first 8 bytes
	 * and zeros after, so the same provider, coordinates and time always give the same key.
	 * Returns null if MD5 is unavailable.
	 */
	private String getCoordinateHash(Location location) {
		String ret = null;
		try {
			String hashData;
			byte[] data = new byte[16];
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(location.getProvider().getBytes());
			Arrays.fill(data, (byte) 0);
			ByteBuffer.wrap(data).putDouble(location.getLatitude());
			digest.update(data);
			Arrays.fill(data, (byte) 0);
			ByteBuffer.wrap(data).putDouble(location.getLongitude());
			digest.update(data);
			Arrays.fill(data, (byte) 0);
			ByteBuffer.wrap(data).putLong(location.getTime());
			digest.update(data);
			byte[] messageDigest = digest.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF stops sign extension, and the loop pads to two digits: byte -1
				// gives "ff", and byte 5 gives "5", then "05".
				hashData = Integer.toHexString(0xFF & aMessageDigest);
				while (hashData.length() < 2)
					hashData = "0" + hashData;
				hexString.append(hashData);
			}
			ret = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

		}
		return ret;
	}

	public void write(Location location, int preferenceTrackingMobileTrade,
			boolean isControlEnabled) {
		// Stored before writing because writeLocationToDatabase reads the field rather than taking
		// it as an argument.
		_preferenceTrackingMobileTrade = preferenceTrackingMobileTrade;
		writeLocationToDatabase(location, isControlEnabled);
	}

	public JSONArray getLocationPoints(int coordinatesFormat) {
		Cursor data = _database.rawQuery(String.format(Locale.US,
				"SELECT * FROM %s ORDER BY %s ASC", _databaseTablePA,
				"timestamp"), null);
		return getLocationPointsFromDB(data, coordinatesFormat);
	}

	private static String getStringValue(Cursor dbData, String column) {
		return dbData.getString(dbData.getColumnIndex(column));
	}

	private static Double getDoubleValue(Cursor dbData, String column) {
		return dbData.getDouble(dbData.getColumnIndex(column));
	}

	private static JSONObject getLocationPoint(Cursor dbData,
			int coordinateFormat) {
		JSONObject point = new JSONObject();
		try {
			point.put("hash", getStringValue(dbData, "hash"));
			// Any format other than degrees goes through Location.convert, e.g. FORMAT_MINUTES
			// turns 55.5 into "55:30"; degrees use Double.toString, so the stored value is printed
			// in full.
			if (coordinateFormat != Location.FORMAT_DEGREES) {
				point.put("latitude",
						Location.convert(
								getDoubleValue(dbData, "latitude"),
								coordinateFormat));
				point.put("longitude",
						Location.convert(
								getDoubleValue(dbData, "longitude"),
								coordinateFormat));
			} else {
				point.put("latitude",
						Double.toString(getDoubleValue(dbData,
								"latitude")));
				point.put("longitude",
						Double.toString(getDoubleValue(dbData,
								"longitude")));
			}
			// Numeric columns are read back as strings, so the JSON carries text values rather
			// than numbers.
			point.put("altitude", getStringValue(dbData, "altitude"));
			point.put("speed", getStringValue(dbData, "speed"));
			point.put("accuracy", getStringValue(dbData, "accuracy"));
			point.put("bearing", getStringValue(dbData, "bearing"));
			point.put("timestamp", getStringValue(dbData, "timestamp"));
			point.put("gpstime", getStringValue(dbData, "gpstime"));
			point.put("timezone", getStringValue(dbData, "timezone"));
			point.put("source", getStringValue(dbData, "source"));
			// latitudeq and longitudeq are always in degrees-minutes form, whatever
			// coordinateFormat is.
			point.put(
					"latitudeq",
					Location.convert(getDoubleValue(dbData, "latitude"),
							Location.FORMAT_MINUTES));
			point.put(
					"longitudeq",
					Location.convert(getDoubleValue(dbData, "longitude"),
							Location.FORMAT_MINUTES));
			String extraStr = getStringValue(dbData, "extra");
			// writeLocationToDatabase stores an empty string for a missing extra, so such rows
			// leave out the key entirely.
			if (extraStr != null && !extraStr.equals(""))
				point.put("extra", extraStr);
		} catch (JSONException e) {
		}
		// A JSONException is swallowed, so the object may hold only the keys set before the
		// failure.
		return point;
	}

	public static JSONArray getLocationPointsFromDB(Cursor dbData,
			int coordinatesFormat) {
		JSONArray locationPoints = new JSONArray();
		try {
			// An empty cursor leaves the array empty, and the finally block closes the cursor in
			// every case, so callers must not use it afterwards.
			if (dbData.moveToFirst() && (dbData.getCount() != 0)) {
				do {
					locationPoints.put(getLocationPoint(dbData,
							coordinatesFormat));
				} while (dbData.moveToNext());
			}
		} finally {
			dbData.close();
		}

		return locationPoints;
	}

	/**
	 * The hash is recomputed from the given Location. It matches a row only if provider, time and
	 * coordinates equal the stored ones, which were rounded to eight decimals before hashing.
	 */
	public void delete(Location location) {
		_database.beginTransaction();
		_database.delete(
				_databaseTablePA,
				String.format(Locale.US, "%s = \"%s\"", "hash",
						getCoordinateHash(location)), null);
		_database.setTransactionSuccessful();
		_database.endTransaction();
	}

	public void delete(JSONArray locationPoints) {
		_database.beginTransaction();
		// Builds a quoted, comma-separated list such as 'a1','b2' so that one IN delete removes
		// all points.
		StringBuilder hashes = new StringBuilder();
		for (int i = 0; i < locationPoints.length(); i++) {
			try {
				hashes.append("'");
				// quotes are doubled so a hash value cannot break out of the SQL literal
				hashes.append(locationPoints.getJSONObject(i).getString("hash").replace("'", "''"));
				hashes.append("'");
				if (i < locationPoints.length() - 1)
					hashes.append(",");
			} catch (JSONException e) {
			}
		}
		_database.delete(_databaseTablePA,
				String.format(Locale.US, "%s IN (%s)", "hash", hashes.toString()),
				null);
		_database.setTransactionSuccessful();
		_database.endTransaction();
	}

	public void clear() {
		_database.beginTransaction();
		// A null whereClause removes every row of PersonalAreaTracking; MobileTradeTracking is
		// left untouched.
		_database.delete(_databaseTablePA, null, null);
		_database.setTransactionSuccessful();
		_database.endTransaction();
	}

	public static String latLonStr(Location location) {
		return "[" + location.getLatitude() + ", " + location.getLongitude()
				+ "] accuracy: " + location.getAccuracy();
	}

	/**
	 * Rounding happens before the hash is computed, so the stored hash reflects the rounded
	 * coordinates; the passed Location is changed in place, e.g. 55.123456789 becomes 55.12345679.
	 */
	private void writeLocationToDatabase(Location location,
			boolean controlEnabled) {
		/* round lat/lon to 8th decimal digit */
		location.setLatitude(Math.round(location.getLatitude() * 100000000d) / 100000000d);
		location.setLongitude(Math.round(location.getLongitude() * 100000000d) / 100000000d);

		Bundle extras = location.getExtras();

		String extra = extras.getString("extra");
		String timezone = extras.getString("timezone");
		// Integer division floors the fix time to a 500 ms step: 1234 becomes 1000, and 1999
		// becomes 1500.
		long recTime = 500 * (location.getTime() / 500);
		long gpsTime = extras.getLong("gpstime", 0);

		Log.i("DB write", "doInBackground: reciveTime = " + recTime + " gpsTime = " + gpsTime);
		// A gpstime that is not a whole second is replaced by 0, e.g. 1500 becomes 0 while 2000 is
		// kept.
		if(gpsTime%1000 != 0) {
            gpsTime = 0;
        }
		Log.i("DB write", "doInBackground: reciveTime = " + recTime + " gpsTime = " + gpsTime);

		ContentValues contentValues = new ContentValues();

		contentValues.put("hash", getCoordinateHash(location));
		contentValues.put("latitude", location.getLatitude());
		contentValues.put("longitude", location.getLongitude());
		contentValues.put("altitude", location.getAltitude());
		contentValues.put("speed", location.getSpeed());
		contentValues.put("accuracy", location.getAccuracy());
		contentValues.put("bearing", location.getBearing());
		contentValues.put("timestamp", recTime);
		contentValues.put("gpstime", gpsTime);
		contentValues.put("source", location.getProvider());
		contentValues.put("timezone", timezone);
		contentValues.put("extra", (extra == null) ? "" : extra);

		// Both inserts share one transaction; with controlEnabled false and the preference not 1,
		// the transaction commits with nothing written.
		_database.beginTransaction();
		Log.d("agentp2_TrackService", "write: beginTransaction()");
		if (controlEnabled)
			_database.insert(_databaseTablePA, null, contentValues);

		Log.d("<<PREF", _preferenceTrackingMobileTrade + "");

		if (_preferenceTrackingMobileTrade == 1) {
			Log.d("agentp2_TrackService",
					"write: insert coordinates in the table DB MT");
			_database.insert(_databaseTableMT, null, contentValues);
		}

		_database.setTransactionSuccessful();
		Log.d("agentp2_TrackService", "write: endTransaction()");
		_database.endTransaction();
	}
}

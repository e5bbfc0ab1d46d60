/*
 * Persists the upload queue as SQLite rows of identifier, position and filePath, where ascending
 * position gives the sending order. Appends take max(position)+1. A move to the front shifts every
 * row up by one and puts the path at 0, so gaps can appear but relative order is kept. A path is
 * matched by its text, and a row is inserted only when no row has that path; otherwise the
 * existing row is updated.
 */
package ru.alleno.mdm.texchange;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.alleno.mdm.utils.DatabaseHelper;
import ru.alleno.mdm.utils.FLog;

public class TExchangeDatabaseHelper {
    private static final String TAG = "TEXCHANGE";
    private final String DATABASE_NAME = "TExchangeDB";
    private final String DATABASE_TABLE_NAME = "UploadingQueue";
    private final String DATABASE_POSITION_COLUMN = "position";
    private final String DATABASE_PATH_COLUMN = "filePath";
    private final SQLiteDatabase _database;

    /**
     * Column definitions are handed to the shared DatabaseHelper; identifier autoincrements and no
     * method here reads it.
     */
    TExchangeDatabaseHelper(Context context) {
        Map<String, String> databaseFields = new HashMap<>();
        databaseFields.put("identifier", "integer primary key autoincrement");
        databaseFields.put(DATABASE_POSITION_COLUMN, "integer");
        databaseFields.put(DATABASE_PATH_COLUMN, "text");

        DatabaseHelper dbHelper = new DatabaseHelper(context, DATABASE_NAME);
        _database = dbHelper.getWritableDatabase();
        dbHelper.createTable(_database, DATABASE_TABLE_NAME, databaseFields);
    }

    /**
     * Counts rows with the given path; no result row, or a count of zero, means absent.
     */
    private boolean isElementContains(String filePath) {
        boolean isContained = true;
        String queryTemplate = "select count(*) from %s where %s = ?";
        Cursor dbData = _database.rawQuery(String.format(Locale.US, queryTemplate, DATABASE_TABLE_NAME, DATABASE_PATH_COLUMN), new String[]{filePath});
        if (dbData.moveToFirst()) {
            if (dbData.getInt(0) <= 0) {
                isContained = false;
            }
        } else {
            isContained = false;
        }
        dbData.close();

        return isContained;

    }

    /**
     * Highest position in the table; with rows at 0, 1 and 2 it returns 2, so the next append goes
     * to 3.
     */
    private int getLastPosition() {
        int lastPosition = 0;
        String queryTemplate = "select max(%s) from %s";
        Cursor dbData = _database.rawQuery(String.format(Locale.US, queryTemplate, DATABASE_POSITION_COLUMN, DATABASE_TABLE_NAME), null);
        if (dbData.moveToFirst()) {
            lastPosition = dbData.getInt(0);
        }
        dbData.close();
        return lastPosition;
    }

    /**
     * Adds one to every position greater than position - 1, i.e. at or above position: from 0,
     * rows at 0, 1, 2 move to 1, 2, 3 and position 0 becomes free. This commits in its own
     * transaction before the caller writes.
     */
    private void movePositionsFrom(int position) {
        String updateTemplate = "update %s set %s = %s + 1 where %s > %d";
        _database.beginTransaction();
        try {
            // execSQL runs the update immediately; a cursor from rawQuery would never be stepped
            _database.execSQL(String.format(Locale.US, updateTemplate, DATABASE_TABLE_NAME, DATABASE_POSITION_COLUMN, DATABASE_POSITION_COLUMN, DATABASE_POSITION_COLUMN, position - 1));
            _database.setTransactionSuccessful();
        } finally {
            _database.endTransaction();
        }
    }

    /**
     * Appends the path at the tail, and an existing row is moved to the tail rather than
     * duplicated. Example: A at 0 and B at 1; insertOrReplace(A) sets A to 2, and the order
     * becomes B, A. The position is computed before the transaction opens.
     */
    void insertOrReplace(String filePath) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DATABASE_PATH_COLUMN, filePath);
        contentValues.put(DATABASE_POSITION_COLUMN, getLastPosition() + 1);

        _database.beginTransaction();
        try {
            if (isElementContains(filePath)) {
                _database.update(DATABASE_TABLE_NAME, contentValues, String.format(Locale.US, "%s = ?", DATABASE_PATH_COLUMN), new String[]{filePath});
                FLog.INSTANCE.i(TAG, String.format(Locale.US, "[Database] The \"%s\" file has been updated in database", filePath));
            } else {
                _database.insert(DATABASE_TABLE_NAME, null, contentValues);
                FLog.INSTANCE.i(TAG, String.format(Locale.US, "[Database] The \"%s\" file has been inserted to database", filePath));
            }
            _database.setTransactionSuccessful();
        } finally {
            _database.endTransaction();
        }
    }

    /**
     * Puts the path at the head. Example: A at 0 and B at 1; insertOrMoveToFirst(B) first shifts
     * them to A 1 and B 2, then sets B to 0, giving B, A.
     */
    void insertOrMoveToFirst(String filePath) {
        int newFirstPosition = 0;
        ContentValues contentValues = new ContentValues();
        contentValues.put(DATABASE_PATH_COLUMN, filePath);
        contentValues.put(DATABASE_POSITION_COLUMN, newFirstPosition);

        movePositionsFrom(newFirstPosition);

        _database.beginTransaction();
        try {
            if (isElementContains(filePath)) {
                _database.update(DATABASE_TABLE_NAME, contentValues, String.format(Locale.US, "%s = ?", DATABASE_PATH_COLUMN), new String[]{filePath});
                FLog.INSTANCE.i(TAG, String.format(Locale.US, "[Database] The \"%s\" file has been updated in database", filePath));
            } else {
                _database.insert(DATABASE_TABLE_NAME, null, contentValues);
                FLog.INSTANCE.i(TAG, String.format(Locale.US, "[Database] The \"%s\" file has been inserted to database", filePath));
            }
            _database.setTransactionSuccessful();
        } finally {
            _database.endTransaction();
        }
    }

    /**
     * Removes every row with the path; an unknown path changes nothing.
     */
    void delete(String filePath) {
        _database.beginTransaction();
        try {
            _database.delete(DATABASE_TABLE_NAME, String.format(Locale.US, "%s = ?", DATABASE_PATH_COLUMN), new String[]{filePath});
            _database.setTransactionSuccessful();
            FLog.INSTANCE.i(TAG, String.format(Locale.US, "[Database] The \"%s\" file has been deleted from database", filePath));
        } finally {
            _database.endTransaction();
        }
    }

    /**
     * Returns paths in ascending position, i.e. sending order; an empty table gives an empty list
     * and no log line.
     */
    List<String> getQueue() {
        List<String> queue = new ArrayList<>();

        String queryTemplate = "select * from %s order by %s asc";
        Cursor dbData = _database.rawQuery(String.format(Locale.US, queryTemplate, DATABASE_TABLE_NAME, DATABASE_POSITION_COLUMN), null);
        if (dbData.moveToFirst()) {
            if (dbData.getCount() != 0) {
                do {
                    queue.add(dbData.getString(dbData.getColumnIndex(DATABASE_PATH_COLUMN)));
                } while (dbData.moveToNext());
            }
            FLog.INSTANCE.i(TAG, String.format(Locale.US, "[Database] Loading %d elements to queue", queue.size()));
        }

        dbData.close();

        return queue;
    }
}

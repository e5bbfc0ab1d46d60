/*
 * Wraps SQLiteOpenHelper for a version-1 database whose onCreate and onUpgrade do nothing; tables
 * are instead built on demand by createTable, and row limits are set by triggers from
 * createLimitTrigger. Both methods first look their object up in sqlite_master, so repeated calls
 * do not recreate it: an existing table only gains missing columns and an existing trigger is left
 * as it is. Callers pass an already open database, and each method closes the cursor it opens.
 */
package ru.alleno.apgps.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {
    private final String    LIMIT_TRIGGER_POSTFIX;
    /**
     * File name used by the one-argument constructor, and so by DatabaseContentProvider.
     */
    private static final String DATABASE_NAME = "GPSDatabase";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        LIMIT_TRIGGER_POSTFIX          = "RowsLimitTrigger";
    }
    public DatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, 1);
        LIMIT_TRIGGER_POSTFIX          = "RowsLimitTrigger";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * An existing trigger of the same name is never replaced, so changing maxQty later has no
     * effect on it. Example with maxQty 3 and timestamps 10, 20, 30: before 40 is inserted the
     * count is 3, so the row with 10 is deleted and 20, 30, 40 remain.
     */
    public void createLimitTrigger(SQLiteDatabase database, String tableName, String compareTableField, int maxQty) {
        final String limitTriggerName = String.format(Locale.US, "%s_%s", tableName, LIMIT_TRIGGER_POSTFIX);
        Cursor dbCursor = database.rawQuery(String.format(Locale.US, "SELECT * FROM sqlite_master WHERE type='trigger' AND name = '%s'", limitTriggerName), null);

        if (dbCursor != null && dbCursor.getCount() == 0) {
            try {
                database.execSQL(String.format(Locale.US, "CREATE TRIGGER %s " +
                        "BEFORE INSERT ON %s WHEN (SELECT COUNT(*) FROM %s) >= %d " +
                        "BEGIN DELETE FROM %s WHERE %s = (SELECT MIN(%s) FROM %s); END;",
                        limitTriggerName, tableName, tableName, maxQty, tableName, compareTableField, compareTableField, tableName));
            } catch (Exception ex) {
                // A failed CREATE TRIGGER is only logged, and the table is then left without a row
                // limit.
                Log.e("SQLiteLog_ap", "CREATE TRIGGER ERROR: " + ex.getMessage());
            }
        }
        closeCursor(dbCursor);
    }

    public void createTable(SQLiteDatabase database, String tableName, Dictionary<String, String> tableFields) {
        Cursor dbCursor = database.rawQuery(String.format(Locale.US, "SELECT * FROM sqlite_master WHERE type='table' AND name = '%s'", tableName), null);

        if (dbCursor != null) {
            if (dbCursor.getCount() > 0) { //table exists
                dbCursor.close();
                // A query on the table supplies its current column names even when it has no rows.
                dbCursor = database.query(tableName, null, null, null, null, null, null);
                String[] columnNames = dbCursor.getColumnNames();

                for (Enumeration<String> key = tableFields.keys(); key.hasMoreElements(); ) {
                    String fieldName = key.nextElement();
                    boolean isColumnExists = false;

                    for (String columnName : columnNames) {
                        // Names are compared case-sensitively, so a column that differs only in
                        // case counts as missing.
                        if (columnName.equals(fieldName)) {
                            isColumnExists = true;
                            break;
                        }
                    }

                    if (!isColumnExists) {
                        try {
                            // Each missing column is added on its own; a failing ALTER is printed
                            // and the remaining columns are still tried.
                            database.execSQL(String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s %s", tableName, fieldName, tableFields.get(fieldName)));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                StringBuilder tableStructure = new StringBuilder();
                boolean isSeparatorNeeded = false;

                for (Enumeration<String> key = tableFields.keys(); key.hasMoreElements(); ) {
                    String fieldName = key.nextElement();
                    if(isSeparatorNeeded) {
                        tableStructure.append(", ");
                    }
                    tableStructure.append(fieldName).append(" ").append(tableFields.get(fieldName));
                    isSeparatorNeeded = true;
                }

                // Column order follows the Hashtable's enumeration, not the order in which the
                // caller added fields.
                database.execSQL(String.format(Locale.US, "CREATE TABLE %s (%s);", tableName, tableStructure.toString()));
            }
        }

        closeCursor(dbCursor);
    }

    private void closeCursor(Cursor dbCursor){
        if (dbCursor != null && !dbCursor.isClosed()) {
            dbCursor.close();
        }
    }
}

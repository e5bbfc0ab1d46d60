/*
 * Creates or widens tables in an SQLite database handed to the constructor, and supplies a version
 * 1 open helper with empty create and upgrade hooks that can open such a database. createTable
 * first checks sqlite_master for the table name. When the table exists, each map key missing from
 * its columns is added; otherwise the table is created from every entry. Column types come from
 * the map values, and existing columns are never changed.
 */
package ru.alleno.mdm.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;
import java.util.Map;

public class Databaser
{
    /**
     * Used by every createTable call; nothing in this class closes it.
     */
    final SQLiteDatabase _database;

    public Databaser(SQLiteDatabase database)
    {
        _database = database;
    }

    /**
     * Создание таблицы.
     * @param tableName Название таблицы.
     * @param tableFields Список полей.
     */
    public void createTable(String tableName, Map<String, String> tableFields)
    {
        Cursor dbCursor = _database.rawQuery(String.format(Locale.US, "SELECT * FROM sqlite_master WHERE type='table' " +
                "AND name = '%s'", tableName), null);
        if (dbCursor != null)
        {
            if (dbCursor.getCount() > 0)
            {
                dbCursor.close();
                // The sqlite_master cursor is closed first, and this table cursor is reused only
                // to read column names.
                dbCursor = _database.query(tableName, null, null, null, null, null, null);
                String[] columnNames = dbCursor.getColumnNames();
                for (Map.Entry<String, String> field : tableFields.entrySet())
                {
                    boolean isColumnExists = false;
                    for (String columnName : columnNames)
                    {
                        // The name comparison is exact and case-sensitive.
                        if (columnName.equals(field.getKey()))
                        {
                            isColumnExists = true;
                            break;
                        }
                    }
                    // With an empty map, nothing is altered in an existing table.
                    if (!isColumnExists)
                    {
                        // Adds one column per missing key, e.g. "ALTER TABLE t ADD COLUMN age
                        // INTEGER" for the entry age→INTEGER.
                        _database.execSQL(String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s %s", tableName,
                                field.getKey(), field.getValue()));
                    }
                }
            }
            else
            {
                // Builds "key type" pairs separated by commas in map iteration order, so a
                // LinkedHashMap fixes the column order.
                StringBuilder tableStructure = new StringBuilder();
                boolean isSeparatorNeeded = false;
                for (Map.Entry<String, String> field : tableFields.entrySet())
                {
                    if (isSeparatorNeeded)
                    {
                        tableStructure.append(", ");
                    }
                    tableStructure.append(field.getKey());
                    tableStructure.append(" ");
                    tableStructure.append(field.getValue());
                    isSeparatorNeeded = true;
                }
                _database.execSQL(String.format(Locale.US, "CREATE TABLE %s (%s);", tableName, tableStructure.toString()));
            }
        }
        // Closes whichever cursor is left open on either branch.
        if (dbCursor != null && !dbCursor.isClosed())
        {
            dbCursor.close();
        }
    }

    public static class DBHelper extends SQLiteOpenHelper
    {
        public DBHelper(Context activityContext, String databaseName)
        {
            // Schema version 1; since onCreate is empty, a new database file starts with no tables
            // until createTable is called.
            super(activityContext, databaseName, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {

        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

        }
    }
}

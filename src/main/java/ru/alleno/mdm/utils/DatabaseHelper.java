/*
 * SQLiteOpenHelper at schema version 1 whose create and upgrade hooks do nothing; tables are
 * instead made or widened on demand by createTable. That method looks the name up in
 * sqlite_master. If the table is there, it reads the column names from a full query and adds each
 * field the table lacks with ALTER TABLE; otherwise it builds one CREATE TABLE statement from the
 * whole field map. Existing columns are only ever added to, never dropped or retyped.
 */
package ru.alleno.mdm.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper
{
    public DatabaseHelper(Context context, String databaseName)
    {
        // Version 1 with a null cursor factory; raising the version would only run the empty
        // onUpgrade.
        super(context, databaseName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    /**
     * Создание таблицы.
     * @param database База данных.
     * @param tableName Название таблицы.
     * @param tableFields Список полей.
     */
    public void createTable(SQLiteDatabase database, String tableName, Map<String, String> tableFields)
    {
        Cursor dbCursor = database.rawQuery(String.format(Locale.US, "SELECT * FROM sqlite_master WHERE type='table' " +
                "AND name = '%s'", tableName), null);
        if (dbCursor != null)
        {
            // A row in sqlite_master means a table with this exact name already exists.
            if (dbCursor.getCount() > 0)
            {
                dbCursor.close();
                // Only the column names of this query are used; its rows are not read.
                dbCursor = database.query(tableName, null, null, null, null, null, null);
                String[] columnNames = dbCursor.getColumnNames();
                for (Map.Entry<String, String> field : tableFields.entrySet())
                {
                    boolean isColumnExists = false;
                    for (String columnName : columnNames)
                    {
                        if (columnName.equals(field.getKey()))
                        {
                            isColumnExists = true;
                            break;
                        }
                    }
                    if (!isColumnExists)
                    {
                        // The map value is the column type text, e.g. key "note" with value "TEXT"
                        // gives "ALTER TABLE t ADD COLUMN note TEXT".
                        database.execSQL(String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s %s", tableName,
                                field.getKey(), field.getValue()));
                    }
                }
            }
            else
            {
                StringBuilder tableStructure = new StringBuilder();
                boolean isSeparatorNeeded = false;
                // Pairs are joined as "key type" with commas, in the map's iteration order:
                // id→INTEGER then name→TEXT gives "CREATE TABLE t (id INTEGER, name TEXT);".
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
                database.execSQL(String.format(Locale.US, "CREATE TABLE %s (%s);", tableName, tableStructure.toString()));
            }
        }
        // Closes whichever cursor is still open: the sqlite_master cursor after the create branch,
        // or the table cursor after the alter branch.
        if (dbCursor != null && !dbCursor.isClosed())
        {
            dbCursor.close();
        }
    }
}

package ru.alleno.apgps.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * One helper and one open database for the whole process, so every worker writes through the same
 * connection. The first helper handed in stays.
 */
public class DatabaseManagerMDM {
    private static DatabaseManagerMDM instance;
    private final DatabaseHelper _databaseHelper;
    private SQLiteDatabase _database;

    private DatabaseManagerMDM(DatabaseHelper helper) {
        _databaseHelper = helper;
    }

    public static synchronized void initializeInstance(DatabaseHelper helper) {
        if (instance == null)
            instance = new DatabaseManagerMDM(helper);
    }

    public static synchronized DatabaseManagerMDM getInstance() {
        if (instance == null)
            throw new IllegalStateException("DatabaseManagerMDM is not initialized, call initializeInstance first");
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (_database == null || !_database.isOpen())
            _database = _databaseHelper.getWritableDatabase();
        return _database;
    }

    public DatabaseHelper getDatabaseHelper() {
        return _databaseHelper;
    }
}

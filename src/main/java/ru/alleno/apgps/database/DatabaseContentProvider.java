/*
 * Exposes the tracking database to other components as a ContentProvider: URIs under
 * TrackingDatabaseContract's authority are matched to codes, and each operation picks its table by
 * that code. The pref table supports query, insert and delete; the tracking table supports query
 * and delete. Inserts and deletes notify observers of the URI, and query results register that URI
 * so their cursors hear about those changes. The helper opens the same "GPSDatabase" file that
 * DatabaseHelper uses by default.
 */
package ru.alleno.apgps.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

public class DatabaseContentProvider extends ContentProvider {
    public static final int CODE_DB                     = 100;
    public static final int CODE_DB_WITH_ID             = 101;
    public static final int CODE_DB_GPSTRACKING         = 103;

    /**
     * Built once when the class loads and shared by every provider method.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    private DatabaseHelper          mOpenHelper;

    /**
     * The "/#" pattern matches the pref table path followed by a numeric segment; any other path
     * gives NO_MATCH.
     */
    public static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = TrackingDatabaseContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, TrackingDatabaseContract.dbEntry.DATABASE_TABLE_PREF_NAME, CODE_DB);
        matcher.addURI(authority, TrackingDatabaseContract.dbEntry.DATABASE_TABLE_PREF_NAME + "/#", CODE_DB_WITH_ID);
        matcher.addURI(authority, TrackingDatabaseContract.dbEntry.DATABASE_TABLE_NAME, CODE_DB_GPSTRACKING);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database; the first getReadableDatabase or
        // getWritableDatabase call opens it.
        mOpenHelper = new DatabaseHelper(getContext());

        return (mOpenHelper != null);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Cursor result = null;

        // A code with no case here leaves result null, so no notification URI is set.
        switch (sUriMatcher.match(uri)) {
            case CODE_DB: {
                result = mOpenHelper.getReadableDatabase().query(
                        TrackingDatabaseContract.dbEntry.DATABASE_TABLE_PREF_NAME,
                        projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            }
            case CODE_DB_GPSTRACKING: {
                // Ignores projection, selection, selectionArgs and sortOrder and returns every row
                // ordered by timestamp, oldest first.
                result = mOpenHelper.getReadableDatabase().rawQuery(
                        String.format(Locale.US, "SELECT * FROM %s ORDER BY %s ASC", TrackingDatabaseContract.dbEntry.DATABASE_TABLE_NAME, "timestamp"), null);
                break;
            }
        }

        if(result != null) {
            // Lets the cursor receive the notifyChange calls that insert and delete make for the
            // same URI.
            result.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return result;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        Uri result = null;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        db.enableWriteAheadLogging();

        switch (sUriMatcher.match(uri)) {
            case CODE_DB: {
                final long _id = db.insert(TrackingDatabaseContract.dbEntry.DATABASE_TABLE_PREF_NAME, null, values);

                // A failed insert returns -1. In that case observers are not notified and the
                // result is null.
                if(_id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }

                // On success, returns the pref table URI extended with the new row id.
                result = (_id != -1) ? TrackingDatabaseContract.dbEntry.buildDbUriWithId(_id) : null;
                break;
            }
        }

        return result;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int result = 0;

        switch (sUriMatcher.match(uri)) {
            case CODE_DB: {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();

                db.enableWriteAheadLogging();

                result = db.delete(TrackingDatabaseContract.dbEntry.DATABASE_TABLE_PREF_NAME, selection, selectionArgs);
                break;
            }
            case CODE_DB_GPSTRACKING: {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();

                db.enableWriteAheadLogging();

                result = db.delete(TrackingDatabaseContract.dbEntry.DATABASE_TABLE_NAME, selection, selectionArgs);
                break;
            }
        }

        // Observers are notified only when at least one row was removed.
        if (result > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return result;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }


}

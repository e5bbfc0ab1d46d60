package ru.alleno.apgps.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Gives access to the TrackingPreference and MobileTradeTracking tables through DatabaseHelper's
 * default database.
 */
public class DatabaseContentProvider extends ContentProvider {
    public static final int CODE_DB                     = 100;
    public static final int CODE_DB_WITH_ID             = 101;
    public static final int CODE_DB_GPSTRACKING         = 103;

    /**
     * A URI that matches nothing, or matches CODE_DB_WITH_ID, gets null from query and insert and
     * 0 from delete.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    private DatabaseHelper          mOpenHelper;

    public static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "ru.alleno.apgps.database.DatabaseContentProvider";

        matcher.addURI(authority, "TrackingPreference", CODE_DB);
        matcher.addURI(authority, "TrackingPreference/#", CODE_DB_WITH_ID);
        matcher.addURI(authority, "MobileTradeTracking", CODE_DB_GPSTRACKING);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());

        // This is always true. The database itself is opened only on the first getReadableDatabase
        // or getWritableDatabase call.
        return (mOpenHelper != null);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @android.support.annotation.Nullable String[] projection, @android.support.annotation.Nullable String selection, @android.support.annotation.Nullable String[] selectionArgs, @android.support.annotation.Nullable String sortOrder) {
        Cursor result = null;

        switch (sUriMatcher.match(uri)) {
            case CODE_DB: {
                result = mOpenHelper.getReadableDatabase().query(
                        "TrackingPreference",
                        projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            }
            case CODE_DB_GPSTRACKING: {
                result = mOpenHelper.getReadableDatabase().rawQuery(
                        String.format(Locale.US, "SELECT * FROM %s ORDER BY %s ASC", "MobileTradeTracking", "timestamp"), null);
                break;
            }
        }

        if(result != null) {
            // Lets observers of this URI be told about changes reported through notifyChange.
            result.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return result;
    }

    @android.support.annotation.Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @android.support.annotation.Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @android.support.annotation.Nullable ContentValues values) {
        Uri result = null;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        db.enableWriteAheadLogging();

        switch (sUriMatcher.match(uri)) {
            case CODE_DB: {
                final long _id = db.insert("TrackingPreference", null, values);

                // A failed insert returns -1. In that case observers are not notified and the
                // result is null.
                if(_id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }

                result = (_id != -1) ? TrackingDatabaseContract.dbEntry.buildDbUriWithId(_id) : null;
                break;
            }
        }

        return result;
    }

    @Override
    public int delete(@NonNull Uri uri, @android.support.annotation.Nullable String selection, @android.support.annotation.Nullable String[] selectionArgs) {
        int result = 0;

        switch (sUriMatcher.match(uri)) {
            case CODE_DB: {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();

                db.enableWriteAheadLogging();

                // Returns the number of rows removed.
                result = db.delete("TrackingPreference", selection, selectionArgs);
                break;
            }
            case CODE_DB_GPSTRACKING: {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();

                db.enableWriteAheadLogging();

                // Returns the number of rows removed.
                result = db.delete("MobileTradeTracking", selection, selectionArgs);
                break;
            }
        }

        if (result > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return result;
    }

    @Override
    public int update(@NonNull Uri uri, @android.support.annotation.Nullable ContentValues values, @android.support.annotation.Nullable String selection, @android.support.annotation.Nullable String[] selectionArgs) {
        // Updates are not supported, and 0 rows are always reported.
        return 0;
    }


}

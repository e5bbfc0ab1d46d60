/*
 * Reads one Base64 column from the first row of a license-data content provider in another package
 * and returns it decoded to bytes.
 */
package ru.alleno.mdm.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

public class ContentProviderHelper
{
    public static final int LICENSE_DATA_STORED = 0;

    public static byte[] getStringBytes(Context activity, int sign_id, int column)
    {
        byte[] result = null;
        // LICENSE_DATA_STORED selects the first fixed URI; any other sign_id selects the second.
        Uri uri = Uri.parse(sign_id == LICENSE_DATA_STORED ?
                "content://ru.alleno.apservice/licensedata/8ffb34a3-248b-452e-83d0-65e4f0915b63" :
                "content://ru.alleno.apservice/licensedata/e59dc92b-5114-4696-ab2c-82f1fcc04854");
        ContentResolver contentResolver = activity.getContentResolver();

        Cursor hashCursor = contentResolver.query(uri, null, null, null, null);
        if (hashCursor != null && hashCursor.moveToFirst())
        {
            // getting the value
            result = Base64.decode(hashCursor.getString(column), Base64.DEFAULT);
            hashCursor.close();
        }
        // Null when the query yields no cursor or no rows.
        return result;
    }
}

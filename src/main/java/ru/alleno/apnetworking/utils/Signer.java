/*
 * Asks a content provider at a fixed authority for two values: a token built from the given bytes,
 * through a provider method call, and a device identifier, through a cursor query. Both methods
 * are static and keep no state between calls; sign returns null and getDeviceID returns an empty
 * string when the provider gives nothing usable back.
 */
package ru.alleno.apnetworking.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class Signer {
    /**
     * Подпись строки.
     */
    public static String sign(Context context, byte[] data){
        String result = null;
        Uri mdmProvider = Uri.parse("content://ru.alleno.mdm.MdmProvider/CreateAuthToken");

        // запрос данных
        Bundle bundleSignData = new Bundle();
        // The bytes become text through the platform default charset before being sent under the
        // "Data" key.
        bundleSignData.putString("Data", new String(data));
        Bundle bundleRes = context.getContentResolver().call(mdmProvider, "CreateAuthToken", null, bundleSignData);

        // A missing result bundle or one without a "token" key leaves the result null rather than
        // raising an error.
        if(bundleRes != null && bundleRes.containsKey("token"))
            result = bundleRes.getString("token");
        return result;
    }

    /**
     * Получение строки, описывающей идентификатор устройства.
     */
    public static String getDeviceID(Context context){
        String result;

        // получить данные из mdm
        Uri mdmProvider = Uri.parse("content://ru.alleno.mdm.MdmProvider/GetDeviceId");
        Cursor c = context.getContentResolver().query(mdmProvider, null, null, null, "");
        if(c != null && c.moveToFirst()){
            // Only the first column of the first row is read; the cursor is closed on both
            // branches.
            result = c.getString(0);
            if(!c.isClosed())
                c.close();
        }else{
            // значит mdm нет
            if(c != null && !c.isClosed())
                c.close();
            // An empty cursor, or a null one when the provider is absent, gives "" rather than
            // null.
            result = "";
        }
        return result;
    }
}

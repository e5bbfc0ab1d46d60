/*
 * Keeps the device id in a static in-memory cache backed by a private SharedPreferences file.
 * setDeviceId caches and stores a non-empty id, getDeviceId loads it from preferences only when
 * the cache is empty and throws IOException if none is stored, and clearDeviceId blanks both.
 */
package ru.alleno.mdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;

public class DeviceId {
    /**
     * Preference key under which the id is stored.
     */
    public static final String DEVICE_ID = "deviceId_preference";
    public static final String APP_PREFS = "AgentP2MDMPrefs";
    /**
     * Shared by every caller in the process; an empty value means "not loaded yet" to getDeviceId.
     */
    static String _deviceId = "";
    public static void setDeviceId(Context context, String deviceID) throws IOException {
        // The cache is updated before validation, so null or empty is cached but never persisted;
        // the IOException reaches the caller.
        _deviceId = deviceID;
        Log.e("agenpt2", "Set DeviceID [" + deviceID + "] in  file ");
        try {
            if (_deviceId == null)
                throw new IOException("MDM: _deviceID is null");
            if (_deviceId.equals(""))
                throw new IOException("MDM: _deviceID is empty");
            else{
                Log.i("agenpt2", "Save New DeviceID [" + deviceID + "] in  file ");
                saveIdToSharedPreferences(context, deviceID);
            }
        }catch (Exception e1) { e1.printStackTrace(); throw e1;}
    }

    private static void saveIdToSharedPreferences(Context context, String deviceID) {
        Log.i("agenpt2","Save DeviceID to shared Preference : " + deviceID);
        SharedPreferences.Editor edt = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).edit();
        edt.putString(DEVICE_ID, deviceID);
        // commit writes synchronously, so the value is stored before the method returns.
        edt.commit();
    }

    public static String getDeviceId(Context context) throws IOException {
        // The cache is refilled from preferences on each call while it is empty, so after
        // clearDeviceId every call rereads and throws.
        if (_deviceId == null || _deviceId.equals("")) {
            try {
                // An empty default means a missing key is reported through the same "empty"
                // IOException.
                _deviceId = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
                        .getString(DEVICE_ID, "");
                if (_deviceId == null)
                    throw new IOException("MDM: _deviceID is null");
                if (_deviceId.equals(""))
                    throw new IOException("MDM: _deviceID is empty");
            } catch (Exception e) {
                Log.e("agenpt2", "An error occured while loading deviceId");
                e.printStackTrace();
                throw e;
            }
        }
        return _deviceId;
    }

    public static void clearDeviceId(Context context){
        // The cache is blanked with the stored value, so getDeviceId finds no id afterwards.
        _deviceId = "";
        saveIdToSharedPreferences(context, "");
    }
}

/*
 * Builds the GPS tracking settings as an Intent of extras and wraps it in TrackingPreferences,
 * reading one of two SharedPreferences files. getFreshTrackingPreferences picks the source from
 * the static flag MdmService.useLocalMTPreferences. One source is the local Mobiletrade file, read
 * by getLocalMTPreferences. The other is the server file, read by loadPreferences and
 * getServerPreferences. The server path falls back to the Mobiletrade file when tracking is
 * disabled or a required value is missing, and to built-in defaults when IsEnabled was never
 * stored. saveLocalMTPreferences and getLocalMTPreferences write and read the same keys in
 * MT_APP_PREFS. updateLocalMTPreferencesFromJSON reads that file, patches two keys, saves it back
 * and sends the result to MdmService.
 */
package ru.alleno.mdm.tracking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonObject;

import java.util.Map;

import org.json.JSONObject;

import ru.alleno.apgps.tracking.utils.Actions;
import ru.alleno.apgps.tracking.utils.TrackingPreferences;
import ru.alleno.apgps.utils.ExchangeMethods;
import ru.alleno.mdm.MdmApplication;
import ru.alleno.mdm.MdmService;
import ru.alleno.mdm.utils.FLog;

/**
 * The class for obtaining and saving passed preferences of GPS Tracking service.
 */

public class TrackingPreferencesHandler {

    /** Shared preferences file with the Mobiletrade tracking preferences. */
    public static final String MT_APP_PREFS = "GPSTrackingPreferencesMT";
    /**
     * File read by loadPreferences; every stored value must be a string or number that parses as
     * an int.
     */
    private static final String APP_PREFS = "GPSTrackingPreferences";
    /**
     * Table name put into every Intent built from the server file or the defaults, and the read
     * default in getLocalMTPreferences.
     */
    private static final String DATABASE_TABLE_NAME = "PersonalAreaTracking";
    private static final String TAG = "TrackingPreferencesHandler";

    /**
     * Used to open both preference files and as the package context of the Intents built here.
     */
    private final Context _context;

    public TrackingPreferencesHandler(Context context) {
        this._context = context;
    }

    /**
     * Each call re-reads the chosen file, so the result reflects the latest saved values and the
     * flag's value at call time.
     */
    public TrackingPreferences getFreshTrackingPreferences() {

        Intent preferences = null;

        boolean isMTTrackingPreferencesUsed = MdmService.useLocalMTPreferences;

        if (isMTTrackingPreferencesUsed) {
            preferences = getLocalMTPreferences(_context);
        } else {
            preferences = getServerPreferences();
        }

        // The Intent is never null here, because every branch below returns a newly built Intent.
        return new TrackingPreferences(preferences);
    }

    /**
     * Get actual preferences from Shared preferences file
     */
    private JsonObject loadPreferences() {
        // Stays empty when nothing has been saved yet, which makes getServerPreferences return the
        // defaults.
        JsonObject preferences = new JsonObject();

        SharedPreferences sp = _context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        Map<String, ?> prefs = sp.getAll();

        for (Map.Entry<String, ?> entry : prefs.entrySet()) {
            // Values are converted through toString and Integer.valueOf, so a stored "120" becomes
            // 120. A non-integer value throws NumberFormatException out of this method, and that
            // call sits outside the try in getServerPreferences.
            preferences.addProperty(entry.getKey(), Integer.valueOf(entry.getValue().toString()));
        }

        return preferences;
    }

    /**
     * Get default tracking preferences
     */
    private Intent getDefaultPrefsIntent() {
        FLog.INSTANCE.i(TAG, "getDefaultPrefsIntent");

        // Only three extras are set: there is no action extra and no schedule, unlike the enabled
        // server path, which puts Actions.START.
        final Intent preferences = new Intent(_context, getClass());

        preferences.putExtra("TrackingServiceDatabaseTableNamePref", DATABASE_TABLE_NAME);
        preferences.putExtra("TrackingServiceCoordinatesFormatPref", 0);
        // This path and the server path use 60000 here, while getLocalMTPreferences and
        // saveLocalMTPreferences default the same key to 60.
        preferences.putExtra("TrackingServiceCoordinateReceivingFrequencyPref", 60000);

        return preferences;
    }

    /**
     * Get actual preferences from Shared preferences file passed in "GPSTrackingPreferences" section
     */
    private Intent getServerPreferences() {
        FLog.INSTANCE.i(TAG, "getServerPreferences");

        final JsonObject preferences = loadPreferences();

        // A missing IsEnabled key, for example before the first server save, gives the defaults
        // rather than the Mobiletrade file.
        if (preferences.get("IsEnabled") == null)
            return getDefaultPrefsIntent();

        // Any positive value builds the Intent from server values. Zero or a negative value
        // switches to the stored Mobiletrade preferences.
        if (preferences.get("IsEnabled").getAsInt() > 0) {

            try {
                final Intent prefsIntent = new Intent(_context, getClass());
                prefsIntent.putExtra("action", Actions.START.getCode());
                // Optional: when the key is absent, no isPrefTrackingMT extra is put at all.
                if (preferences.get("isPrefTrackingMT") != null)
                    prefsIntent.putExtra("isPrefTrackingMT", preferences.get("isPrefTrackingMT").getAsInt());

                prefsIntent.putExtra("TrackingServiceDatabaseTableNamePref", DATABASE_TABLE_NAME);
                prefsIntent.putExtra("TrackingServiceCoordinatesFormatPref", 0);

                // These four keys are required. If one is absent, get returns null and getAsInt
                // throws. The catch below then drops the half-built Intent and returns the
                // Mobiletrade preferences instead.
                prefsIntent.putExtra("TrackingServiceStartTimePref", preferences.get("StartTimePeriod").getAsInt());
                prefsIntent.putExtra("TrackingServiceEndTimePref", preferences.get("EndTimePeriod").getAsInt());
                prefsIntent.putExtra("TrackingServiceWeeklySchedulePref", preferences.get("DailySchedule").getAsInt());
                prefsIntent.putExtra("TrackingServiceSendingPeriodPref", preferences.get("UploadingPeriod").getAsInt());
                // has() guards the optional keys, so their absence does not trigger the fallback.
                if(preferences.has("TimeZone"))
                    prefsIntent.putExtra("TrackingServiceTimeZonePref", preferences.get("TimeZone").getAsString());

                final int receivingFrequency = preferences.get("CollectingPeriod").getAsInt();
                // Zero means unset and becomes 60000; any other value passes through unchanged, so
                // 0 gives 60000 and 30000 stays 30000.
                prefsIntent.putExtra("TrackingServiceCoordinateReceivingFrequencyPref", receivingFrequency == 0 ? 60000 : receivingFrequency);

                if(preferences.has("ExtendedFakeLocationControl"))
                    prefsIntent.putExtra("TrackingServiceFakeLocationControlPref", preferences.get("ExtendedFakeLocationControl").getAsInt());

                return prefsIntent;
            } catch (Exception e) {
                // Any failure while reading server values gives the whole Mobiletrade set, never a
                // mix of the two sources.
                return getLocalMTPreferences(_context);
            }

        } else {
            return getLocalMTPreferences(_context);
        }
    }

    /**
     * Save current active (or last active) Mobiletrade preferences from Intent.
     */
    public static void saveLocalMTPreferences(Context context, Intent mtPrefs) {
        FLog.INSTANCE.i(TAG, "saveLocalMTPreferences");

        final SharedPreferences.Editor ed = context.getSharedPreferences(MT_APP_PREFS, Context.MODE_PRIVATE).edit();
        // Read once, with -1 when absent. It is both stored and used to choose how StartData1 is
        // written.
        final int serverTypeID = mtPrefs.getIntExtra("TrackingServicePreferenceServerType", -1);

        // The defaults here largely match the read defaults in getLocalMTPreferences, so a value
        // that is missing on save reads back the same.
        ed.putInt("action", mtPrefs.getIntExtra("action", 1));
        ed.putInt("TrackingServicePreferenceServerType", serverTypeID);
        // Per SharedPreferences, putString with a null value removes the key. A string extra
        // missing from mtPrefs therefore clears the stored value, which then reads back as "" in
        // getLocalMTPreferences.
        ed.putString("TrackingServicePreferenceServerAddress", mtPrefs.getStringExtra("TrackingServicePreferenceServerAddress"));
        ed.putString("MobileTradeTrackingServiceStartData0", mtPrefs.getStringExtra("MobileTradeTrackingServiceStartData0"));
        ed.putString("MobileTradeTrackingServiceStartData2", mtPrefs.getStringExtra("MobileTradeTrackingServiceStartData2"));
        ed.putInt("TrackingServicePreferenceMinimumCollectingPeriod",
                mtPrefs.getIntExtra("TrackingServicePreferenceMinimumCollectingPeriod", 300));
        ed.putBoolean("TrackingServicePreferenceWriteGPSTime",
                mtPrefs.getBooleanExtra("TrackingServicePreferenceWriteGPSTime", false));
        ed.putString("TrackingServicePreferenceTrackBeginningDate",
                mtPrefs.getStringExtra("TrackingServicePreferenceTrackBeginningDate"));
        ed.putBoolean("TrackingServicePreferenceWriteSpeed",
                mtPrefs.getBooleanExtra("TrackingServicePreferenceWriteSpeed", false));
        ed.putBoolean("TrackingServicePreferenceWriteSource",
                mtPrefs.getBooleanExtra("TrackingServicePreferenceWriteSource", false));
        ed.putBoolean("TrackingServicePreferenceWriteAccuracy",
                mtPrefs.getBooleanExtra("TrackingServicePreferenceWriteAccuracy", false));
        ed.putBoolean("TrackingServicePreferenceFakeControl",
                mtPrefs.getBooleanExtra("TrackingServicePreferenceFakeControl", false));
        ed.putBoolean("TrackingServicePreferenceDisablingControl",
                mtPrefs.getBooleanExtra("TrackingServicePreferenceDisablingControl", false));
        ed.putBoolean("TrackingServicePreferenceOldModuleMode",
                mtPrefs.getBooleanExtra("TrackingServicePreferenceOldModuleMode", true));
        ed.putString("TrackingServicePreferenceTrackFilePath",
                mtPrefs.getStringExtra("TrackingServicePreferenceTrackFilePath"));
        ed.putString("TrackingServicePreferenceTrackFileName",
                mtPrefs.getStringExtra("TrackingServicePreferenceTrackFileName"));

        // The type of StartData1 depends on the exchange method: an int (default 80) for SOD, a
        // string for FTP, and nothing for other methods. getLocalMTPreferences switches the same
        // way, so each is read with the type it was written with.
        switch (ExchangeMethods.getByID(serverTypeID)) {
            case SOD: ed.putInt("MobileTradeTrackingServiceStartData1", mtPrefs.getIntExtra("MobileTradeTrackingServiceStartData1", 80));
                break;
            case FTP: ed.putString("MobileTradeTrackingServiceStartData1", mtPrefs.getStringExtra("MobileTradeTrackingServiceStartData1"));
                break;
            default:
                break;
        }

        // Any exception here is swallowed. Edits queued before it are still applied by the apply()
        // call below.
        try {
            ed.putString("TrackingServiceDatabaseTableNamePref", mtPrefs.getStringExtra("TrackingServiceDatabaseTableNamePref"));
            ed.putInt("TrackingServiceCoordinatesFormatPref", mtPrefs.getIntExtra("TrackingServiceCoordinatesFormatPref", 1));
            ed.putInt("TrackingServiceStartTimePref", mtPrefs.getIntExtra("TrackingServiceStartTimePref", 540));
            ed.putInt("TrackingServiceEndTimePref", mtPrefs.getIntExtra("TrackingServiceEndTimePref", 1080));
            ed.putInt("TrackingServiceWeeklySchedulePref", mtPrefs.getIntExtra("TrackingServiceWeeklySchedulePref", 31));
            ed.putString("TrackingServiceTimeZonePref", mtPrefs.getStringExtra("TrackingServiceTimeZonePref"));
            ed.putInt("TrackingServiceSendingPeriodPref", mtPrefs.getIntExtra("TrackingServiceSendingPeriodPref", 60000));
            ed.putInt("TrackingServiceCoordinateReceivingFrequencyPref", mtPrefs.getIntExtra("TrackingServiceCoordinateReceivingFrequencyPref", 60));
            ed.putInt("TrackingServiceFakeLocationControlPref", mtPrefs.getIntExtra("TrackingServiceFakeLocationControlPref", 0));
            ed.putInt("isPrefTrackingMT", mtPrefs.getIntExtra("isPrefTrackingMT", 1));
        } catch (Exception ignored) {}

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getLocalMTPreferences already sees these values.
        ed.apply();
    }

    /**
     * Takes the track file path and the track beginning date from the passed JSON and, if any of them
     * is present, saves them in the local Mobiletrade preferences file and passes them to the MDM service.
     */
    public static boolean updateLocalMTPreferencesFromJSON(Context context, JSONObject parameters) {
        // Becomes true if at least one of the two keys is found in the JSON.
        boolean resultOfUpdating = false;
        // Starting from the stored set keeps every other Mobiletrade value unchanged when the
        // Intent is saved back.
        Intent param = getLocalMTPreferences(context);
        if (param == null) return false;
        try {
            // getString throws when the key is missing; the catch leaves the stored path as it
            // was. Each key is handled on its own: JSON holding only the date updates the date,
            // keeps the path and returns true.
            param.putExtra("TrackingServicePreferenceTrackFilePath", parameters.getString("TrackingServicePreferenceTrackFilePath"));
            resultOfUpdating = true;

            Log.d("TrackingPrefsHandler", "XL_GPSTracking updateLocalMTPreferencesFromJSON(): path: \""
                    + parameters.getString("TrackingServicePreferenceTrackFilePath") + "\"!");

        } catch (Exception e) {
            // We can't set the path
        }
        try {
            param.putExtra("TrackingServicePreferenceTrackBeginningDate", parameters.getString("TrackingServicePreferenceTrackBeginningDate"));
            resultOfUpdating = true;

            Log.d("TrackingPrefsHandler", "XL_GPSTracking updateLocalMTPreferencesFromJSON(): TRACK_BEGINNING_DATE_EXTRA: \""
                    + parameters.getString("TrackingServicePreferenceTrackBeginningDate") + "\"!");
        } catch (Exception e) {
            // We can't set the beginning date
        }

        // Nothing is saved or sent unless a key changed. The same Intent is first saved and then
        // retargeted to MdmService with the UpdatedMTPreference action, so the service receives
        // the full preference set.
        if (resultOfUpdating) {
            saveLocalMTPreferences(context, param);
            param.setClass(context, MdmService.class);
            param.setAction("ru.alleno.action.UpdatedMTPreference");
            MdmApplication.startMDMService(param);
        }
        return resultOfUpdating;
    }

    /**
     * Get current active (or last active) Mobiletrade preferences.
     * @return the Intent with all these preferences.
     */
    public static Intent getLocalMTPreferences(Context context) {
        FLog.INSTANCE.i(TAG, "getLocalMTPreferences");

        final SharedPreferences sp = context.getSharedPreferences(MT_APP_PREFS, Context.MODE_PRIVATE);
        // Carries only extras; it has no component or action until a caller sets them.
        final Intent result = new Intent();

        // Mirrors the switch in saveLocalMTPreferences, so StartData1 is read with the type
        // matching the stored server type.
        switch (ExchangeMethods.getByID(sp.getInt("TrackingServicePreferenceServerType", -2))) {
            case SOD: result.putExtra("MobileTradeTrackingServiceStartData1", sp.getInt("MobileTradeTrackingServiceStartData1", 80));
                break;
            case FTP: result.putExtra("MobileTradeTrackingServiceStartData1", sp.getString("MobileTradeTrackingServiceStartData1", ""));
                break;
            default:
                break;
        }

        // Missing string keys come back as "", except the track file name, which defaults to
        // "gpstrack.txt".
        result.putExtra("action", sp.getInt("action", 1));
        result.putExtra("TrackingServicePreferenceServerType", sp.getInt("TrackingServicePreferenceServerType", -1));
        result.putExtra("TrackingServicePreferenceServerAddress", sp.getString("TrackingServicePreferenceServerAddress", ""));
        result.putExtra("MobileTradeTrackingServiceStartData0", sp.getString("MobileTradeTrackingServiceStartData0", ""));
        result.putExtra("MobileTradeTrackingServiceStartData2", sp.getString("MobileTradeTrackingServiceStartData2", ""));
        result.putExtra("TrackingServicePreferenceTrackBeginningDate", sp.getString("TrackingServicePreferenceTrackBeginningDate", ""));
        result.putExtra("TrackingServicePreferenceMinimumCollectingPeriod",
                sp.getInt("TrackingServicePreferenceMinimumCollectingPeriod", 300));
        result.putExtra("TrackingServicePreferenceWriteGPSTime",
                sp.getBoolean("TrackingServicePreferenceWriteGPSTime", false));
        result.putExtra("TrackingServicePreferenceWriteSpeed",
                sp.getBoolean("TrackingServicePreferenceWriteSpeed", false));
        result.putExtra("TrackingServicePreferenceWriteSource",
                sp.getBoolean("TrackingServicePreferenceWriteSource", false));
        result.putExtra("TrackingServicePreferenceWriteAccuracy",
                sp.getBoolean("TrackingServicePreferenceWriteAccuracy", false));
        result.putExtra("TrackingServicePreferenceFakeControl",
                sp.getBoolean("TrackingServicePreferenceFakeControl", false));
        result.putExtra("TrackingServicePreferenceDisablingControl",
                sp.getBoolean("TrackingServicePreferenceDisablingControl", false));
        result.putExtra("TrackingServicePreferenceOldModuleMode",
                sp.getBoolean("TrackingServicePreferenceOldModuleMode", true));
        result.putExtra("TrackingServicePreferenceTrackFilePath",
                sp.getString("TrackingServicePreferenceTrackFilePath", ""));
        result.putExtra("TrackingServicePreferenceTrackFileName",
                sp.getString("TrackingServicePreferenceTrackFileName",
                        "gpstrack.txt"));

        // getInt or getString on a key stored with another type throws ClassCastException. It is
        // swallowed here, so the extras after the failing key are left out of the result.
        try {
            result.putExtra("TrackingServiceDatabaseTableNamePref", sp.getString("TrackingServiceDatabaseTableNamePref", DATABASE_TABLE_NAME));
            result.putExtra("TrackingServiceCoordinatesFormatPref", sp.getInt("TrackingServiceCoordinatesFormatPref", 1));
            result.putExtra("TrackingServiceStartTimePref", sp.getInt("TrackingServiceStartTimePref", 540));
            result.putExtra("TrackingServiceEndTimePref", sp.getInt("TrackingServiceEndTimePref", 1080));
            result.putExtra("TrackingServiceWeeklySchedulePref", sp.getInt("TrackingServiceWeeklySchedulePref", 31));
            result.putExtra("TrackingServiceTimeZonePref", sp.getString("TrackingServiceTimeZonePref", ""));
            result.putExtra("TrackingServiceSendingPeriodPref", sp.getInt("TrackingServiceSendingPeriodPref", 60000));
            result.putExtra("TrackingServiceCoordinateReceivingFrequencyPref", sp.getInt("TrackingServiceCoordinateReceivingFrequencyPref", 60));
            result.putExtra("TrackingServiceFakeLocationControlPref", sp.getInt("TrackingServiceFakeLocationControlPref", 0));
            result.putExtra("isPrefTrackingMT", sp.getInt("isPrefTrackingMT", 1));
        } catch (Exception ignored) {}

        // Always a new, non-null Intent, even when the file is empty.
        return result;
    }

}

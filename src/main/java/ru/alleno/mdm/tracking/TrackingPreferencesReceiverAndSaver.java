package ru.alleno.mdm.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.alleno.apgps.database.DatabaseWorker;
import ru.alleno.apgps.networking.IGPSNetworking;
import ru.alleno.apnetworking.NetworkHTTPClient;
import ru.alleno.apnetworking.utils.Url;
import ru.alleno.mdm.MdmService;

/**
 * The class to get preferences for tracking from server and save them in shared preferences
 */

public class TrackingPreferencesReceiverAndSaver extends AsyncTask<Void, Void, Void> {

    private final Context _context;
    private final IGPSNetworking _client;

    private MdmService.OnPrefsTaskCompleted _onPrefsTaskCompleted;

    /**
     * The file name must equal APP_PREFS in TrackingPreferencesHandler, which reads what is saved
     * here.
     */
    private final String APP_PREFS = "GPSTrackingPreferences";

    /**
     *  Create service connector for personal area instance
     */
    public TrackingPreferencesReceiverAndSaver(Context context, MdmService.OnPrefsTaskCompleted onPrefsTaskCompleted) {

        _context = context;
        _onPrefsTaskCompleted = onPrefsTaskCompleted;

        final Retrofit retrofit = new Retrofit.Builder()
                .client(new NetworkHTTPClient().get(context))
                .baseUrl(Url.APONLINE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        _client = retrofit.create(IGPSNetworking.class);

        // Runs on its own thread, so the constructor returns before the table exists.
        createTrackingPreferencesTable(_context);

    }

    /**
     * Creates table to save preferences in database
     */
    public static void createTrackingPreferencesTable(final Context context) {
        final Thread dbThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseWorker.createTableDBPreferenceTracking(context);
            }
        });
        dbThread.start();
    }

    /**
     * Save new preferences in Shared preferences file passed in "GPSTrackingPreferences" section
     * @param preferences - new preferences to save in shared preferences
     */
    private void savePreferences(JsonObject preferences) {
        final SharedPreferences sp = _context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();

        // Takes the first entry each time and removes it, which empties the passed JsonObject.
        // Every value must be an int and is stored as its decimal text. A non-int throws before
        // apply(), so nothing from this batch is saved.
        while (preferences.entrySet().iterator().hasNext()) {
            final Map.Entry<String, JsonElement> pref = preferences.entrySet().iterator().next();
            editor.putString(pref.getKey(), Integer.toString(pref.getValue().getAsInt()));

            preferences.entrySet().remove(pref);
        }

        editor.apply();
    }

    /**
     * Get new preferences for GPS Tracking from server and save it in Shared preferences file passed in "GPSTrackingPreferences" section
     */
    public void getPreferencesFromServer() {
        // The request runs on a separate thread, which is waited for, so onPostExecute fires only
        // after the fetch and the save.
        final Thread checkThread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    JsonObject preferences = new JsonObject();
                    final Call<JsonObject> preferencesCall = _client.getPreferences(Url.GPS_TRACKING_PREF);
                    final Response<JsonObject> preferencesResponse = preferencesCall.execute();

                    if (preferencesResponse.isSuccessful()) {
                        preferences = preferencesResponse.body();
                        // Marks the saved set as coming from the server rather than from
                        // Mobiletrade.
                        preferences.addProperty("isPrefTrackingMT", 0);
                    } else if (preferencesResponse.code() == 403) {
                    } else if (preferencesResponse.code() == 401) {
                    }

                    // A failed response leaves the object empty, so the previously saved
                    // preferences are kept. A successful response with a null body throws, and the
                    // catch below logs it.
                    if (preferences.size() != 0)
                        savePreferences(preferences);

                } catch (Exception ex) {
                    Log.e("<< agentp2_lkgps", String.format(Locale.US, "An unexpected error occurred while getting preferences: %s", ex.getMessage()));
                }
            }
        });
        checkThread.start();
        try {
            checkThread.join();
        } catch (InterruptedException e) {
            Log.e("<< agentp2_lkgps", "Interrupted while getting preferences");
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        getPreferencesFromServer();
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        _onPrefsTaskCompleted.onPrefsTaskCompleted();
    }

}

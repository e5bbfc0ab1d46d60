/*
 * Runs as a foreground service that builds its tracking, licence check and updater from the
 * configuration bundle it is started with, then drives location tracking through a
 * TrackingScheduler. Each scheduler reads the tracking settings once when it is built, so the
 * scheduler is rebuilt whenever tracking is switched on or the settings change. Point sending and
 * the file-name upload each run on a new thread, off the main thread. The broadcast receiver is
 * registered in onCreate and unregistered in onDestroy, and _scheduler being null is what marks
 * tracking as off.
 */
package ru.alleno.mdm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.alleno.apgps.database.DatabaseWorker;
import ru.alleno.apgps.networking.IGPSNetworking;
import ru.alleno.apgps.tracking.utils.TrackingPreferences;
import ru.alleno.apgps.tracking.utils.TrackingScheduler;
import ru.alleno.apnetworking.NetworkHTTPClient;
import ru.alleno.apnetworking.utils.Url;
import ru.alleno.mdm.texchange.TExchange;
import ru.alleno.mdm.tracking.MDMTracking;
import ru.alleno.mdm.tracking.TrackingPreferencesHandler;
import ru.alleno.mdm.tracking.TrackingPreferencesReceiverAndSaver;
import ru.alleno.mdm.tracking.TrackingSendingCallsFromJNI;
import ru.alleno.mdm.tracking.control.ControlLicenceChecker;
import ru.alleno.mdm.updater.MDM_AutoUpdater;
import ru.alleno.mdm.utils.FLog;
import ru.alleno.mdm.utils.MdmNotification;

/**
 * Foreground service of the MDM: it runs the tracking, the tracking settings, the control licence
 * check and the auto-updater, and takes the companion's broadcasts (TRACKINGUS, APDISKFILENAME,
 * CHECKUPDATES) through TrackingSendingCallsFromJNI.
 */
public class MdmService extends Service
{
    private static final String TAG = "MdmService";
    /**
     * Id of the foreground notification; startForeground refuses an id of 0.
     */
    private static final int NOTIFICATION_ID = 9100;
    /**
     * Key of the Bundle extra in a start intent; an intent carrying it starts the licence check,
     * the settings download and the updater.
     */
    private static final String CONFIGURATION_INFORMATION = "MDM_configurationInformation";
    /**
     * Action of intents that carry changed Mobiletrade settings, handled only when no
     * configuration bundle is present.
     */
    private static final String UPDATED_MT_PREFERENCE = "ru.alleno.action.UpdatedMTPreference";

    /**
     * True while Mobiletrade's tracking runs: the tracking settings are then read from the saved
     * Mobiletrade preferences instead of the server ones.
     */
    public static boolean useLocalMTPreferences = false;

    /**
     * Called by the settings task once the settings are saved, so that a running schedule can be
     * rebuilt with them.
     */
    public interface OnPrefsTaskCompleted
    {
        void onPrefsTaskCompleted();
    }

    /**
     * One instance for the service's whole life: unregisterReceiver in onDestroy needs the same
     * object that was registered.
     */
    private final TrackingSendingCallsFromJNI _callsReceiver = new TrackingSendingCallsFromJNI();
    private MDM_AutoUpdater _autoUpdater;
    /**
     * Null while tracking is off; restartRunningSchedule relies on this to tell whether a schedule
     * is running.
     */
    private TrackingScheduler _scheduler;

    @Override
    public void onCreate()
    {
        super.onCreate();
        String applicationLabel = getApplicationInfo().loadLabel(getPackageManager()).toString();
        // From Android O a service started with startForegroundService must call startForeground
        // soon after, or the system ends it, so this comes first.
        startForeground(NOTIFICATION_ID, MdmNotification.get(this, true, applicationLabel, null));

        MDMTracking.INSTANCE.init(this);
        _autoUpdater = new MDM_AutoUpdater(this);

        IntentFilter filter = new IntentFilter("ru.alleno.action.TRACKINGUS");
        filter.addAction("ru.alleno.action.APDISKFILENAME");
        filter.addAction("ru.alleno.action.CHECKUPDATES");
        registerReceiver(_callsReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With START_STICKY the system may recreate the service and deliver a null intent; nothing
        // new is started then and the current state stays.
        if (intent != null) {
            Bundle information = intent.getBundleExtra(CONFIGURATION_INFORMATION);
            // The configuration bundle takes precedence: an intent with both the bundle and the
            // settings action only starts the services.
            if (information != null) {
                startMdmServices(information);
            } else if (UPDATED_MT_PREFERENCE.equals(intent.getAction())) {
                updateTrackingPrefsAndHandleWork(intent);
            }
        }
        return START_STICKY;
    }

    private void startMdmServices(Bundle information)
    {
        String configurationName = information.getString("MDM_configurationInformation_configurationName");
        _autoUpdater.setInfo(configurationName,
                information.getString("MDM_configurationInformation_configurationVersion"),
                information.getString("MDM_configurationInformation_configurationMD5"),
                MdmApp.getPlatformInfo(this).getPlatformVersion());

        new ControlLicenceChecker(this, configurationName, new ControlLicenceChecker.AsyncResponse() {
            @Override
            public void processFinish(AtomicBoolean output, Context context) {
                MDMTracking.INSTANCE.setControlStatus(output.get());
            }
        }).execute();

        // Fetches and saves the settings in the background; when done, only an already running
        // schedule restarts, so this never switches tracking on by itself.
        new TrackingPreferencesReceiverAndSaver(this, new OnPrefsTaskCompleted() {
            @Override
            public void onPrefsTaskCompleted() {
                restartRunningSchedule();
            }
        }).execute();
    }

    /**
     * Saves the Mobiletrade settings the intent carries; a running schedule goes on with them.
     */
    public void updateTrackingPrefsAndHandleWork(Intent intent)
    {
        TrackingPreferencesHandler.saveLocalMTPreferences(this, intent);
        restartRunningSchedule();
    }

    /**
     * With no schedule running nothing happens, so a change of settings alone leaves tracking off.
     */
    private void restartRunningSchedule()
    {
        if (_scheduler != null) {
            stopScheduler();
            startScheduler();
        }
    }

    public void startTrackSendingToUSWithCheckingSchedule()
    {
        FLog.INSTANCE.i(TAG, "startTrackSendingToUSWithCheckingSchedule");
        // Set before startScheduler so the settings read there come from the saved Mobiletrade
        // preferences, as the field describes.
        useLocalMTPreferences = true;
        // The old scheduler is stopped first so that only one set of callbacks and alarms is live
        // at a time.
        stopScheduler();
        startScheduler();
    }

    public void stopTrackSendingToUS()
    {
        FLog.INSTANCE.i(TAG, "stopTrackSendingToUS");
        stopScheduler();
        // The scheduler is gone at this point, so location updates are stopped here directly.
        MDMTracking.INSTANCE.stopUpdatingLocation();
        useLocalMTPreferences = false;
    }

    private void startScheduler()
    {
        // Read once: the callbacks below keep using this copy, which is why a change of settings
        // needs a restart.
        final TrackingPreferences preferences = new TrackingPreferencesHandler(this).getFreshTrackingPreferences();
        _scheduler = new TrackingScheduler(this, preferences.getSchedule()) {
            @Override
            protected void onSending() {
                sendPersonalAreaPoints(preferences.getCoordinatesFormat());
            }

            @Override
            protected void onSleeping() {
                MDMTracking.INSTANCE.stopUpdatingLocation();
            }

            @Override
            protected void onWakeup() {
                MDMTracking.INSTANCE.startUpdatingLocation();
            }
        };
        _scheduler.start();
        // The scheduler's alarms only mark the next change, so a schedule that is working now
        // starts the location updates at once.
        if (preferences.getSchedule().isWorking()) {
            MDMTracking.INSTANCE.startUpdatingLocation();
        }
    }

    /**
     * Calling this with no schedule running does nothing; setting the field to null marks tracking
     * as off.
     */
    private void stopScheduler()
    {
        if (_scheduler != null) {
            _scheduler.stop();
            _scheduler = null;
        }
    }

    /**
     * Posts the stored personal-area points to the tracking server and deletes them once it has
     * accepted them.
     */
    private void sendPersonalAreaPoints(final int coordinatesFormat)
    {
        final Context context = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DatabaseWorker databaseWorker = new DatabaseWorker(context);
                    // An empty result ends the run without any request, so an idle schedule does
                    // not touch the network.
                    JSONArray points = databaseWorker.getLocationPoints(coordinatesFormat);
                    if (points.length() == 0)
                        return;
                    IGPSNetworking client = new Retrofit.Builder()
                            .client(new NetworkHTTPClient().get(context))
                            .baseUrl(Url.APONLINE_URL)
                            .addConverterFactory(GsonConverterFactory.create())
                            .build()
                            .create(IGPSNetworking.class);
                    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), points.toString());
                    // execute() blocks until the reply arrives, which is why this runs on its own
                    // thread rather than the main thread.
                    Response<Void> response = client.sendCoordinated(Url.GPS_TRACKING_COORD, body).execute();
                    if (response.isSuccessful()) {
                        // Points are deleted only after the server accepts them; the same array
                        // that was sent is passed to delete.
                        databaseWorker.delete(points);
                    } else {
                        // On a refusal the points stay stored and go out again at the next
                        // onSending.
                        FLog.INSTANCE.e(TAG, "Track points are not accepted: " + response.code());
                    }
                } catch (Exception e) {
                    // Any failure, including a network error, leaves the points stored for the
                    // next attempt.
                    Log.e(TAG, "Track points sending error: " + e.getMessage());
                }
            }
        }).start();
    }

    public void sendAPDiskFileNameToLK()
    {
        final Context context = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file name is read from the shared preferences and sent off the main thread,
                // since the send may go over the network.
                TExchange.sendFileNameToLK(TExchange.getFileNameFromSP(context), context);
            }
        }).start();
    }

    public void checkUpdatesAndForce()
    {
        _autoUpdater.checkVersionByResponse(true);
    }

    @Override
    public void onDestroy()
    {
        // The scheduler is stopped before the receiver is dropped, so no schedule callback runs in
        // a destroyed service.
        stopScheduler();
        unregisterReceiver(_callsReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; returning null refuses every bind.
        return null;
    }
}

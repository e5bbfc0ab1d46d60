/*
 * Builds the intent that starts or stops SenderTrackingService and sends it; the class also
 * receives boot broadcasts. actioOnService turns a command string into an Actions value. It skips
 * a stop when the service already reports STOPPPED, and otherwise sends the intent built by
 * getPreferenceTracking. That intent carries the action code and settings copied from the private
 * "MobileTradeTrackingPreferences" store. When the tracking content provider has rows, it also
 * carries schedule and period values from the first row. A start and a stop reach the service the
 * same way, as a start command holding the action code.
 */
package ru.alleno.apgps;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

import ru.alleno.apgps.database.TrackingDatabaseContract;
import ru.alleno.apgps.tracking.SenderTrackingService;
import ru.alleno.apgps.tracking.utils.Actions;
import ru.alleno.apgps.tracking.utils.ServiceState;
import ru.alleno.apgps.utils.ExchangeMethods;

public class ServiceStarter extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()) ||
				"android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction()) ||
				"com.htc.intent.action.QUICKBOOT_POWERON".equals(intent.getAction())) {
		}
	}

	/**
	 * Only the exact string "StartService" starts the service; any other value, including a
	 * misspelling, is treated as a stop request.
	 */
	public static void actioOnService(Context context, String doAction) {
		Actions action;
		switch(doAction){
			case "StartService":
				action = Actions.START;
				break;
			default:
				action = Actions.STOP;
				break;
		}
		// A stop for a service that already reports STOPPPED is only logged, so no service is
		// created just to be stopped.
		if(SenderTrackingService.getServiceState(context) == ServiceState.STOPPPED &&
				action == Actions.STOP){
			Log.i("agentp2", "An attempt to stop the not running service");
		} else {
			Intent i = getPreferenceTracking(context, action);
			// From API 26 (O) a background app must launch the service with
			// startForegroundService; older versions use plain startService.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(i);
			} else {
				context.startService(i);
			}
		}
	}

	private static Intent getPreferenceTracking(final Context context, final Actions action) {
        SharedPreferences sp = context.getSharedPreferences("MobileTradeTrackingPreferences",Context.MODE_PRIVATE);

        Intent trackingServiceIntent = new Intent(context, SenderTrackingService.class);
        ExchangeMethods serverType = ExchangeMethods.getByID(sp.getInt("TrackingServicePreferenceServerType", -1));
        // The saved server type decides how StartData1 is typed: FTP copies it as a string, SOD as
        // an int that defaults to 80, and any other type leaves it out.
        switch (serverType){
            case FTP:
                trackingServiceIntent.putExtra("MobileTradeTrackingServiceStartData1", sp.getString("MobileTradeTrackingServiceStartData1", ""));
                break;
            case SOD:
                trackingServiceIntent.putExtra("MobileTradeTrackingServiceStartData1", sp.getInt("MobileTradeTrackingServiceStartData1", 80));
                break;
        }
        trackingServiceIntent.putExtra("action", action.getCode());
        // Each extra below copies the preference with the same key, and uses the shown default
        // when the key is missing, e.g. a 300 collecting period and the file name "gpstrack.txt".
        trackingServiceIntent.putExtra("TrackingServicePreferenceServerType", sp.getInt("TrackingServicePreferenceServerType", -1));
        trackingServiceIntent.putExtra("TrackingServicePreferenceServerAddress", sp.getString("TrackingServicePreferenceServerAddress", ""));
        trackingServiceIntent.putExtra("MobileTradeTrackingServiceStartData0", sp.getString("MobileTradeTrackingServiceStartData0", ""));
        trackingServiceIntent.putExtra("MobileTradeTrackingServiceStartData2", sp.getString("MobileTradeTrackingServiceStartData2", ""));

        trackingServiceIntent.putExtra("TrackingServicePreferenceMinimumCollectingPeriod", sp.getInt("TrackingServicePreferenceMinimumCollectingPeriod", 300));
        trackingServiceIntent.putExtra("TrackingServicePreferenceWriteTimeZone", sp.getBoolean("TrackingServicePreferenceWriteTimeZone", false));
        trackingServiceIntent.putExtra("TrackingServicePreferenceWriteSpeed", sp.getBoolean("TrackingServicePreferenceWriteSpeed", false));
        trackingServiceIntent.putExtra("TrackingServicePreferenceWriteSource", sp.getBoolean("TrackingServicePreferenceWriteSource", false));
        trackingServiceIntent.putExtra("TrackingServicePreferenceFakeControl", sp.getBoolean("TrackingServicePreferenceFakeControl", false));
        trackingServiceIntent.putExtra("TrackingServicePreferenceDisablingControl", sp.getBoolean("TrackingServicePreferenceDisablingControl", false));
        trackingServiceIntent.putExtra("TrackingServicePreferenceOldModuleMode", sp.getBoolean("TrackingServicePreferenceOldModuleMode", true));

        trackingServiceIntent.putExtra("TrackingServicePreferenceTrackFilePath", sp.getString("TrackingServicePreferenceTrackFilePath", ""));
        trackingServiceIntent.putExtra("TrackingServicePreferenceTrackFileName", sp.getString("TrackingServicePreferenceTrackFileName", "gpstrack.txt"));

        try
        {
            ContentResolver resolver = context.getContentResolver();

            // All columns are requested but only the first row is read; a null or empty cursor
            // adds none of the database extras.
            Cursor c = resolver.query(TrackingDatabaseContract.dbEntry.CONTENT_URI, null, null, null, null);
            if (c != null && c.getCount() != 0) {
                if(c.moveToFirst()) {
                    trackingServiceIntent.putExtra("TrackingServiceDatabaseTableNamePref", "PersonalAreaTracking");
                    trackingServiceIntent.putExtra("TrackingServiceCoordinatesFormatPref", 1);
                    int starttime;
                    // The schedule columns are read as text and parsed to int. A non-numeric value
                    // throws, the catch below logs it, and the extras added before the failure are
                    // kept.
                    starttime = Integer.valueOf(c.getString(c.getColumnIndex("starttime")));
                    trackingServiceIntent.putExtra("TrackingServiceStartTimePref", starttime);

                    int endtime = Integer.valueOf(c.getString(c.getColumnIndex("endtime")));
                    trackingServiceIntent.putExtra("TrackingServiceEndTimePref", endtime);

                    int weeklyschedule = Integer.valueOf(c.getString(c.getColumnIndex("weeklyschedule")));
                    trackingServiceIntent.putExtra("TrackingServiceWeeklySchedulePref", weeklyschedule);

                    String str = c.getString(c.getColumnIndex("sendingperiod"));
                    // An empty sendingperiod string keeps this 300000 default; any other value is
                    // parsed and replaces it.
                    int sendingperiod = 300000;
                    if (str.equals("") == false)
                        sendingperiod = Integer.valueOf(str);

                    trackingServiceIntent.putExtra("TrackingServiceSendingPeriodPref", sendingperiod);

                    str = c.getString(c.getColumnIndex("receivefreq"));
                    // Same rule as the sending period: an empty receivefreq string keeps 60.
                    int frequency = 60;
                    if (str.equals("") == false)
                        frequency = Integer.valueOf(str);

                    trackingServiceIntent.putExtra("TrackingServiceCoordinateReceivingFrequencyPref", frequency);
                    // Settings taken from a provider row always turn fake-location control off and
                    // set isPrefTrackingMT to 1.
                    trackingServiceIntent.putExtra("TrackingServiceFakeLocationControlPref", 0);
                    trackingServiceIntent.putExtra("isPrefTrackingMT", 1);
                }
            }

            if (c != null)
                c.close();
        }
        catch(Exception ex)
        {
            Log.e("agentp2", String.format(Locale.US, "An unexpected error occurred while getting preferences: %s", ex.getMessage()));
        }
        // The intent is returned whether or not the database step succeeded, so the caller still
        // gets the preference extras.
        return trackingServiceIntent;
    }
}

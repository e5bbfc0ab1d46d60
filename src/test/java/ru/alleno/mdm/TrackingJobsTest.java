/*
 * Robolectric tests of GPS tracking, from server settings to stored track points. Setup gives the
 * fake server tracking settings and enrolls; `startServices` runs `MdmService` and waits until
 * those settings are saved in the "GPSTrackingPreferences" preferences.
 * "ru.alleno.action.TRACKINGUS" broadcasts switch tracking to the settings they carry, and
 * simulated fixes then pass through the accuracy and age filters. Accepted fixes end up in the
 * tracking table and as "LASTCOORDINATE" broadcasts. Other tests cover the update file check at
 * start, schedule alarms and receivers, the file-name hand-off to the exchange server, and the
 * tracking provider's insert, query and delete. `MdmService.useLocalMTPreferences` and
 * `MDMTracking.INSTANCE` are static state shared with the code under test.
 */
package ru.alleno.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.alleno.mdm.MdmLauncher.PROVIDER;
import static ru.alleno.mdm.MdmLauncher.await;
import static ru.alleno.mdm.MdmLauncher.broadcastToService;
import static ru.alleno.mdm.MdmLauncher.enroll;
import static ru.alleno.mdm.MdmLauncher.runStartedService;
import static ru.alleno.mdm.MdmLauncher.startMdmServices;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import ru.alleno.apgps.database.TrackingDatabaseContract;
import ru.alleno.mdm.texchange.TExchange;
import ru.alleno.mdm.tracking.MDMTracking;
import ru.alleno.mdm.tracking.TrackingPreferencesHandler;
import ru.alleno.mdm.tracking.TrackingPreferencesReceiverAndSaver;

@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest extends AppRun {
    private final Application application = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = application.getContentResolver();

    @Before
    public void enrolAndSetServerSettings() {
        // Location permissions are granted first so that location requests are allowed once
        // tracking starts.
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The server settings enable tracking for minutes 0 to 1440 on all seven weekdays (127
        // sets bits 0 to 6), with a 60000 ms uploading period and a 5000 ms collecting period.
        JsonObject settings = new JsonObject();
        settings.addProperty("IsEnabled", 1);
        settings.addProperty("StartTimePeriod", 0);
        settings.addProperty("EndTimePeriod", 1440);
        settings.addProperty("DailySchedule", 127);
        settings.addProperty("UploadingPeriod", 60000);
        settings.addProperty("CollectingPeriod", 5000);
        servers.setTrackingSettings(settings);
        enroll("CODE-1", "Ivanov");
    }

    private MdmService startServices(String version) throws InterruptedException {
        startMdmServices("Config", version, "md5");
        MdmService service = runStartedService();
        // Returns only once "IsEnabled" is stored, so every test sees the server settings saved
        // before it sends broadcasts.
        await(() -> application.getSharedPreferences("GPSTrackingPreferences", 0).contains("IsEnabled"));
        return service;
    }

    /**
     * Advances Robolectric's main looper clock by the given time, running any delayed posts due
     * within it.
     */
    private static void idle(Duration duration) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Builds a GPS fix stamped now, aged through its elapsed-realtime clock: an `ageMillis` of
     * 61000 moves it 61,000,000,000 ns into the past. Longitude is fixed at 37.6.
     */
    private static Location fix(double latitude, float accuracy, long ageMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(37.6);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMillis * 1000000L);
        return location;
    }

    private void feed(Location location) {
        LocationManager manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).simulateLocation(location);
        // Idling after the simulated fix lets the location callbacks queued on the main looper run
        // before the test asserts on them.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private int trackRows() {
        try (Cursor cursor = resolver.query(TrackingDatabaseContract.dbEntry.CONTENT_URI_TRACKING, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Robolectric keeps all broadcasts sent in the test, so this is a running total, not the count
     * since the last call.
     */
    private long lastCoordinates() {
        return Shadows.shadowOf(application).getBroadcastIntents().stream()
                .filter(intent -> "ru.alleno.action.LASTCOORDINATE".equals(intent.getAction())).count();
    }

    /**
     * Builds the broadcast that switches tracking to the settings it carries; in these tests
     * action 0 starts tracking and action 1 stops it. The extras mirror the server settings: all
     * day, all weekdays, fixes every 5000 ms.
     */
    private Intent trackingUs(int action) {
        return new Intent("ru.alleno.action.TRACKINGUS")
                .putExtra("action", action)
                .putExtra("TrackingServiceStartTimePref", 0)
                .putExtra("TrackingServiceEndTimePref", 1440)
                .putExtra("TrackingServiceWeeklySchedulePref", 127)
                .putExtra("TrackingServiceCoordinateReceivingFrequencyPref", 5000)
                .putExtra("TrackingServicePreferenceTrackFileName", "track.txt");
    }

    @Test
    public void startMdmServicesRunsTheServiceAsksTheLicenceAndSavesServerSettings() throws Exception {
        // The update file and an info file are prepared. The info file holds the file's path, the
        // version "2.0" and a checksum, one per line.
        File update = new File(application.getExternalCacheDir(), "AgentP2.apk");
        assertTrue(update.createNewFile());
        File info = new File(application.getFilesDir(), MdmContentProvider.UPDATE_FILE_NAME);
        try (FileWriter writer = new FileWriter(info)) {
            writer.write(update.getAbsolutePath() + "\n2.0\nmd5\n");
        }
        // Forcing `isControlEnabled` to true lets the test see it turned off once the
        // licence-control answer arrives.
        ReflectionHelpers.setField(MDMTracking.INSTANCE, "isControlEnabled", true);

        // The running version "2.0" matches the version in the info file, so at start both the
        // downloaded file and the info file are deleted.
        MdmService service = startServices("2.0");

        // Tapping the foreground notification must open `MdmActivity`.
        PendingIntent tap = Shadows.shadowOf(service).getLastForegroundNotification().contentIntent;
        assertEquals(MdmActivity.class.getName(), Shadows.shadowOf(tap).getSavedIntent().getComponent().getClassName());
        assertFalse(update.exists());
        assertFalse(info.exists());
        // The collecting period arrives as the number 5000 but is stored as the string "5000".
        assertEquals("5000", application.getSharedPreferences("GPSTrackingPreferences", 0).getString("CollectingPeriod", null));
        await(() -> !(Boolean) ReflectionHelpers.getField(MDMTracking.INSTANCE, "isControlEnabled"));
        assertTrue(servers.requests().contains("GET cp.vendor.example /api/AplusPlatformV3/GetIsLicenseControlled"));
    }

    @Test
    public void anOtherConfigurationVersionKeepsTheUpdateFile() throws Exception {
        File info = new File(application.getFilesDir(), MdmContentProvider.UPDATE_FILE_NAME);
        try (FileWriter writer = new FileWriter(info)) {
            // The version in the info file is "2.0" while the service starts on "1.9", so the info
            // file must survive; its path points to no file.
            writer.write("/nowhere/AgentP2.apk\n2.0\nmd5\n");
        }
        startServices("1.9");
        assertTrue(info.exists());
    }

    @Test
    public void trackingUsSavesTheTrackPathAndTellsTheService() throws Exception {
        startServices("1.0");
        Bundle extras = new Bundle();
        extras.putString("parameters", "{\"TrackingServicePreferenceTrackFilePath\":\"/sdcard/MT/track\","
                + "\"TrackingServicePreferenceTrackBeginningDate\":\"2026-12-01\"}");
        // The provider method name is matched exactly as written here.
        resolver.call(PROVIDER, "TackingUS", null, extras);

        // The JSON "parameters" are stored in the local MT preferences, and the service is then
        // started with "UpdatedMTPreference" so it reloads them.
        Intent mt = TrackingPreferencesHandler.getLocalMTPreferences(application);
        assertEquals("/sdcard/MT/track", mt.getStringExtra("TrackingServicePreferenceTrackFilePath"));
        assertEquals("2026-12-01", mt.getStringExtra("TrackingServicePreferenceTrackBeginningDate"));
        Intent toService = Shadows.shadowOf(application).getNextStartedService();
        assertEquals("ru.alleno.action.UpdatedMTPreference", toService.getAction());
        assertEquals(MdmService.class.getName(), toService.getComponent().getClassName());
    }

    @Test
    public void trackingUsBroadcastRecordsAcceptedFixesUntilStopped() throws Exception {
        MdmService service = startServices("1.0");
        broadcastToService(service, trackingUs(0));
        // Idling six seconds lets the delayed work posted by the broadcast run before the flag is
        // read.
        idle(Duration.ofSeconds(6));
        assertTrue(MdmService.useLocalMTPreferences);

        // One fresh fix with 10 m accuracy produces one stored row and one LASTCOORDINATE
        // broadcast.
        feed(fix(55.75, 10, 0));
        assertEquals(1, trackRows());
        assertEquals(1, lastCoordinates());

        // After the stop broadcast the flag is cleared, and a new fix adds no broadcast: the total
        // stays at the one sent before.
        broadcastToService(service, trackingUs(1));
        idle(Duration.ofSeconds(6));
        assertFalse(MdmService.useLocalMTPreferences);
        feed(fix(55.76, 10, 0));
        assertEquals(1, lastCoordinates());
    }

    @Test
    public void fixesTooOldOrInaccurateAreDropped() throws Exception {
        MdmService service = startServices("1.0");
        broadcastToService(service, trackingUs(0));
        idle(Duration.ofSeconds(6));
        // Three fixes are rejected: one 61 s old, one with accuracy 0 and one with accuracy 51. A
        // fresh fix at exactly 50 is then kept, so 50 is the largest accuracy accepted and 0 is
        // refused.
        feed(fix(55.70, 10, 61000));
        feed(fix(55.71, 0, 0));
        feed(fix(55.72, 51, 0));
        assertEquals(0, trackRows());
        feed(fix(55.73, 50, 0));
        assertEquals(1, trackRows());
    }

    @Test
    public void theScheduleAndTheLastCoordinateKeepTheConfiguredTimeZone() throws Exception {
        MdmService service = startServices("1.0");
        // An end of minute 1439 in zone GMT+05:00 means tracking sleeps at 23:59 there.
        broadcastToService(service, trackingUs(0).putExtra("TrackingServiceEndTimePref", 1439)
                .putExtra("TrackingServiceTimeZonePref", "GMT+05:00"));
        idle(Duration.ofSeconds(6));
        // Working now, so the next event is today's sleep at 23:59 in that zone.
        Calendar sleep = Calendar.getInstance(TimeZone.getTimeZone("GMT+05:00"));
        sleep.set(Calendar.HOUR_OF_DAY, 23);
        sleep.set(Calendar.MINUTE, 59);
        sleep.set(Calendar.SECOND, 0);
        sleep.set(Calendar.MILLISECOND, 0);
        AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        assertTrue(Shadows.shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm ->
                Shadows.shadowOf(alarm.operation).getSavedIntent().getAction().startsWith("Sleeping#")
                        && alarm.getTriggerAtMs() == sleep.getTimeInMillis()));

        feed(fix(55.75, 10, 0));
        Intent last = Shadows.shadowOf(application).getBroadcastIntents().stream()
                .filter(intent -> "ru.alleno.action.LASTCOORDINATE".equals(intent.getAction())).findFirst().get();
        // The LASTCOORDINATE location carries the configured offset "+05:00" in its extras.
        assertEquals("+05:00", ((Location) last.getParcelableExtra("last_coordinate")).getExtras().getString("timezone"));
    }

    /**
     * Scans the registered receivers for the first filter action that starts with the prefix, so
     * the full action, including what follows "#", can be fired. Returns null when no receiver has
     * one.
     */
    private String scheduleAction(String prefix) {
        for (ShadowApplication.Wrapper receiver : Shadows.shadowOf(application).getRegisteredReceivers())
            for (int i = 0; receiver.intentFilter != null && i < receiver.intentFilter.countActions(); i++)
                if (receiver.intentFilter.getAction(i).startsWith(prefix))
                    return receiver.intentFilter.getAction(i);
        return null;
    }

    @Test
    public void aWakeupOnADayOffOnlySetsTheNextWakeup() throws Exception {
        MdmService service = startServices("1.0");
        Calendar now = Calendar.getInstance();
        // Maps Calendar's Sunday=1 to Saturday=7 onto the bit order Monday=0 to Sunday=6:
        // Wednesday (4) gives 2, and Sunday gives 6.
        int today = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 6 : now.get(Calendar.DAY_OF_WEEK) - 2;
        // Clears today's bit from all seven days: with today at 2, 0x7F becomes 0x7B, so today is
        // a day off.
        broadcastToService(service, trackingUs(0).putExtra("TrackingServiceWeeklySchedulePref", 0x7F & ~(1 << today)));
        // Broadcasting the registered wakeup action stands in for the alarm firing.
        broadcastToService(service, new Intent(scheduleAction("Wakeup#")));
        // On a day off the wakeup does not start location updates, registers no sleep receiver and
        // registers a new wakeup receiver.
        assertFalse((Boolean) ReflectionHelpers.getField(MDMTracking.INSTANCE, "isLocationManagerUpdatingLocation"));
        assertNull(scheduleAction("Sleeping#"));
        assertNotNull(scheduleAction("Wakeup#"));
    }

    @Test
    public void serverSettingsAreSavedBeforeTheirTaskReportsDone() throws Exception {
        SharedPreferences saved = application.getSharedPreferences("GPSTrackingPreferences", 0);
        AtomicReference<String> seen = new AtomicReference<>();
        // The callback reads the preferences when the task reports done; reading "5000" there
        // proves the save finished before the callback ran.
        new TrackingPreferencesReceiverAndSaver(application, () -> seen.set(saved.getString("CollectingPeriod", "none"))).execute();
        await(() -> seen.get() != null);
        assertEquals("5000", seen.get());
    }

    @Test
    public void apDiskFileNameReachesTheExchangeServer() throws Exception {
        MdmService service = startServices("1.0");
        // The header-style value carries a name with a space, a plus and an ampersand, and the
        // server must receive it unchanged.
        TExchange.saveFileNameToSP("attachment; fileName=order 17+18&19.xml", application);
        broadcastToService(service, new Intent("ru.alleno.action.APDISKFILENAME"));
        // A zero duration runs the tasks already due without moving the clock.
        idle(Duration.ZERO);
        await(() -> servers.savedFileNames().contains("order 17+18&19.xml"));
    }

    @Test
    public void trackingDatabaseProviderKeepsPreferencesAndTracks() throws Exception {
        MdmService service = startServices("1.0");
        // A query may throw until the service has created the tables, so the test retries until a
        // query succeeds.
        await(() -> {
            try (Cursor cursor = resolver.query(TrackingDatabaseContract.dbEntry.CONTENT_URI, null, null, null, null)) {
                return cursor != null;
            } catch (RuntimeException noTableYet) {
                return false;
            }
        });
        ContentValues preference = new ContentValues();
        preference.put(TrackingDatabaseContract.dbEntry.COLUMN_IS_ENABLED, "1");
        preference.put(TrackingDatabaseContract.dbEntry.COLUMN_TRACK_FILE_PATH, "/sdcard/MT");
        // Two preference rows are inserted; deleting by the second path removes exactly one.
        Uri inserted = resolver.insert(TrackingDatabaseContract.dbEntry.CONTENT_URI, preference);
        preference.put(TrackingDatabaseContract.dbEntry.COLUMN_TRACK_FILE_PATH, "/sdcard/Old");
        resolver.insert(TrackingDatabaseContract.dbEntry.CONTENT_URI, preference);
        assertEquals(1, resolver.delete(TrackingDatabaseContract.dbEntry.CONTENT_URI, "trackpath = ?", new String[]{"/sdcard/Old"}));
        try (Cursor cursor = resolver.query(TrackingDatabaseContract.dbEntry.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("/sdcard/MT", cursor.getString(cursor.getColumnIndex("trackpath")));
            // The remaining row keeps the id returned by the first insert.
            assertEquals(ContentUris.parseId(inserted), cursor.getLong(cursor.getColumnIndex("_id")));
        }
        // A null selection deletes every row, here the one left.
        assertEquals(1, resolver.delete(TrackingDatabaseContract.dbEntry.CONTENT_URI, null, null));
        try (Cursor cursor = resolver.query(TrackingDatabaseContract.dbEntry.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }

        broadcastToService(service, trackingUs(0));
        idle(Duration.ofSeconds(6));
        feed(fix(55.80, 10, 0));
        try (Cursor cursor = resolver.query(TrackingDatabaseContract.dbEntry.CONTENT_URI_TRACKING, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(55.80, cursor.getDouble(cursor.getColumnIndex("latitude")), 1e-9);
        }
        // Selection arguments are applied: no stored latitude is above 56, and the single 55.80
        // row is below it.
        assertEquals(0, resolver.delete(TrackingDatabaseContract.dbEntry.CONTENT_URI_TRACKING, "latitude > ?", new String[]{"56"}));
        assertEquals(1, resolver.delete(TrackingDatabaseContract.dbEntry.CONTENT_URI_TRACKING, "latitude < ?", new String[]{"56"}));
        assertEquals(0, trackRows());
    }
}

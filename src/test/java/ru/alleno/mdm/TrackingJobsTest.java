package ru.alleno.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.alleno.mdm.MdmLauncher.PROVIDER;
import static ru.alleno.mdm.MdmLauncher.await;
import static ru.alleno.mdm.MdmLauncher.broadcastToService;
import static ru.alleno.mdm.MdmLauncher.enroll;
import static ru.alleno.mdm.MdmLauncher.runStartedService;
import static ru.alleno.mdm.MdmLauncher.startMdmServices;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import ru.alleno.apgps.database.TrackingDatabaseContract;
import ru.alleno.mdm.texchange.TExchange;
import ru.alleno.mdm.tracking.MDMTracking;
import ru.alleno.mdm.tracking.TrackingPreferencesHandler;

@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest extends AppRun {
    private final Application application = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = application.getContentResolver();

    @Before
    public void enrolAndSetServerSettings() {
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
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
        await(() -> application.getSharedPreferences("GPSTrackingPreferences", 0).contains("IsEnabled"));
        return service;
    }

    private static void idle(Duration duration) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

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
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private int trackRows() {
        try (Cursor cursor = resolver.query(TrackingDatabaseContract.dbEntry.CONTENT_URI_TRACKING, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private long lastCoordinates() {
        return Shadows.shadowOf(application).getBroadcastIntents().stream()
                .filter(intent -> "ru.alleno.action.LASTCOORDINATE".equals(intent.getAction())).count();
    }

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
        File update = new File(application.getExternalCacheDir(), "AgentP2.apk");
        assertTrue(update.createNewFile());
        File info = new File(application.getFilesDir(), MdmContentProvider.UPDATE_FILE_NAME);
        try (FileWriter writer = new FileWriter(info)) {
            writer.write(update.getAbsolutePath() + "\n2.0\nmd5\n");
        }
        ReflectionHelpers.setField(MDMTracking.INSTANCE, "isControlEnabled", true);

        MdmService service = startServices("2.0");

        assertNotNull(Shadows.shadowOf(service).getLastForegroundNotification());
        assertFalse(update.exists());
        assertFalse(info.exists());
        assertEquals("5000", application.getSharedPreferences("GPSTrackingPreferences", 0).getString("CollectingPeriod", null));
        await(() -> !(Boolean) ReflectionHelpers.getField(MDMTracking.INSTANCE, "isControlEnabled"));
        assertTrue(servers.requests().contains("GET cp.vendor.example /api/AplusPlatformV3/GetIsLicenseControlled"));
    }

    @Test
    public void anOtherConfigurationVersionKeepsTheUpdateFile() throws Exception {
        File info = new File(application.getFilesDir(), MdmContentProvider.UPDATE_FILE_NAME);
        try (FileWriter writer = new FileWriter(info)) {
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
        resolver.call(PROVIDER, "TackingUS", null, extras);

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
        idle(Duration.ofSeconds(6));
        assertTrue(MdmService.useLocalMTPreferences);

        feed(fix(55.75, 10, 0));
        assertEquals(1, trackRows());
        assertEquals(1, lastCoordinates());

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
        feed(fix(55.70, 10, 61000));
        feed(fix(55.71, 0, 0));
        feed(fix(55.72, 51, 0));
        assertEquals(0, trackRows());
        feed(fix(55.73, 50, 0));
        assertEquals(1, trackRows());
    }

    @Test
    public void apDiskFileNameReachesTheExchangeServer() throws Exception {
        MdmService service = startServices("1.0");
        TExchange.saveFileNameToSP("attachment; fileName=order_17.xml", application);
        broadcastToService(service, new Intent("ru.alleno.action.APDISKFILENAME"));
        idle(Duration.ZERO);
        await(() -> servers.savedFileNames().contains("order_17.xml"));
    }

    @Test
    public void trackingDatabaseProviderKeepsPreferencesAndTracks() throws Exception {
        MdmService service = startServices("1.0");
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
        assertNotNull(resolver.insert(TrackingDatabaseContract.dbEntry.CONTENT_URI, preference));
        try (Cursor cursor = resolver.query(TrackingDatabaseContract.dbEntry.CONTENT_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("/sdcard/MT", cursor.getString(cursor.getColumnIndex("trackpath")));
        }
        resolver.delete(TrackingDatabaseContract.dbEntry.CONTENT_URI, null, null);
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
        assertEquals(0, resolver.delete(TrackingDatabaseContract.dbEntry.CONTENT_URI_TRACKING, "latitude > ?", new String[]{"56"}));
        assertEquals(1, resolver.delete(TrackingDatabaseContract.dbEntry.CONTENT_URI_TRACKING, "latitude < ?", new String[]{"56"}));
        assertEquals(0, trackRows());
    }
}

/*
 * Runs background location tracking as a single shared instance: a handler loop fires every
 * `period` milliseconds, asks `LocationManager` for updates, and counts ticks that bring no fix.
 * Fixes arriving in `onLocationChanged` pass an age-and-accuracy filter and then a rate throttle
 * in `onLocationPrepared`. When both GPS and network are off, the loop injects a synthetic passive
 * point instead. Each accepted point is timestamped with wall-clock time and then stored for the
 * track with a mock-location tag. It is also broadcast as the last coordinate, shifted to a
 * configured or device time zone. `init` must run before any start or stop call, because the
 * context, managers and listener reference are null until then.
 */
package ru.alleno.mdm.tracking;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

import ru.alleno.apgps.database.DatabaseWorker;
import ru.alleno.apgps.location.CheckFakeLocation;
import ru.alleno.apgps.location.LocationSource;
import ru.alleno.apgps.tracking.utils.TrackingNotification;
import ru.alleno.apgps.tracking.utils.TrackingPreferences;
import ru.alleno.apgps.utils.Utils;
import ru.alleno.mdm.R;
import ru.alleno.mdm.utils.FLog;
import ru.alleno.mdm.utils.ImplicitBroadcastSender;

/**
 * The single enum constant makes this a process-wide singleton, so tracking state, counters and
 * the handler are shared by every caller.
 */
public enum MDMTracking implements LocationListener, GpsStatus.Listener {

    INSTANCE;

    private static final String TAG = "MDMTracking";
    /**
     * Every notify uses this same id, so each new status replaces the previous tracking
     * notification rather than stacking.
     */
    private static final int NOTIFICATION_ID = 515022134;
    /**
     * Minimum movement, in metres, passed to each `requestLocationUpdates` call.
     */
    private static final float MIN_DISTANCE_OF_TRACK_UPDATE_IN_METERS = 5;

    private TrackingPreferencesHandler _trackingPreferencesHandler;
    /**
     * Set to `this` in `init`; inside the anonymous `Runnable`, `this` would mean the runnable, so
     * this field supplies the enum as the location listener.
     */
    private MDMTracking _this;
    private Context _context;
    private LocationManager locationManager;
    public NotificationManager _notificationManager;
    private DatabaseWorker _databaseWorker;
    private TrackingPreferences _trackingPreferences;
    private CheckFakeLocation _checkFakeLocation;
    /**
     * Guards against starting the polling loop twice and lets `stopUpdatingLocationCore` do
     * nothing when tracking is not running.
     */
    boolean isLocationManagerUpdatingLocation;

    /**
     * Captured when the enum instance is built, so the first access must happen on a thread that
     * has a `Looper`. The handler, its ticks and all location callbacks run on that thread.
     */
    Looper myLooper = Looper.myLooper();
    private final Handler mHandler = new Handler(myLooper);
    private Runnable onRequestLocation;

    /**
     * Milliseconds between handler ticks; also drives the acceptance throttle in
     * `onLocationPrepared`.
     */
    private int period = 5 * 1000;  // пять секунд по умолчанию

    String[] companyInfo = new String[]{};

    //грубый анти-тормоз
    private long lastElapsedPointTime = 0;
    /**
     * Passed through to every database write alongside each point.
     */
    private boolean isControlEnabled = false;
    /**
     * Handler ticks since the last real fix. It is reset by `onLocationChanged` and drives the
     * network kick-start in the polling loop.
     */
    private int amountOfUnreceivedPoints = 0;

    /**
     * Can be called again with a new context; it rebuilds the helpers and reloads preferences, but
     * does not stop a running loop.
     */
    public void init(Context  incomeContext){
        Log.d("<<MDMTracking", "MDMTracking create");
        FLog.INSTANCE.i(TAG, "MDMTracking create");

        _context = incomeContext;
        _trackingPreferencesHandler = new TrackingPreferencesHandler(_context);
        _databaseWorker = new DatabaseWorker(_context);
        _checkFakeLocation = new CheckFakeLocation(_context);
        updateTrackingPreferences();

        locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        _notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        isLocationManagerUpdatingLocation = false;
        _this = this;
    }

    public void setControlStatus(boolean value)
    {
        isControlEnabled = value;
        Log.d("<<MDMTracking", "set control status:" + value);
        FLog.INSTANCE.i(TAG, "set control status: " + value);
    }

    private String getApplicationLabel()
    {
        return _context.getApplicationInfo().loadLabel(_context.getPackageManager()).toString();
    }

    /**
     * Common sink for real fixes and synthetic passive points; both the filter and the polling
     * loop end here.
     */
    public void onLocationPrepared(Location point)
    {
        long currentElapsedTime = SystemClock.elapsedRealtime();

        // Accepts a point only if at least `period` minus one second has passed since the last
        // accepted one, measured on the elapsed-realtime clock. With a 5000 ms period, a point
        // 3500 ms after the previous one is dropped and one 4200 ms after is kept.
        if (currentElapsedTime - lastElapsedPointTime >= period - 1000) {
            lastElapsedPointTime = currentElapsedTime;

            // Synthetic passive points update neither the notification nor the period; only real
            // fixes re-read preferences.
            if (!point.getProvider().equals(LocationManager.PASSIVE_PROVIDER)) {
                _notificationManager.notify(NOTIFICATION_ID, TrackingNotification.get(_context, true, getApplicationLabel(),
                        "Координата "
                                + "(точн. " + (int) point.getAccuracy() + " м)"
                                + " получена: "
                ));
                // Re-reading preferences on each real fix lets a changed receiving frequency take
                // effect without restarting tracking.
                updateTrackingPreferences();
                setTrackingPreferences();
            }

            // One wall-clock receive time is captured here so the track write and the
            // last-coordinate broadcast carry the same timestamp.
            LocationTimeWrapper locationTimeWrapper = new LocationTimeWrapper(point, System.currentTimeMillis());
            writeLocationToDatabases(locationTimeWrapper);

            String strLocation = "onLocationPrepared: " + strLatLon(point)
                    + ", accuracy: " + point.getAccuracy()
                    + ", provider: " + point.getProvider();
            Log.d("<<TS", strLocation);
            FLog.INSTANCE.i(TAG, strLocation);
        } else {
            Log.d("<<TS", "onLocationPrepared too young point");
            FLog.INSTANCE.i(TAG, "onLocationPrepared too young point");
        }
    }

    /**
     * Метод отвечает за то, чтобы вытаскивать мок-локеи наружу для дальнейшей обработки
     * @param sourceLocation - новая точка, полученная с сенсоров
     */
    private LocationSource getMockLocationSource(Location sourceLocation) {

        // Returns null when the point is judged real. With fake-location control on, a non-null
        // result not equal to the input means a corrected mock, and a null result means a possible
        // mock. With control off, only `isLocationPointFake` is consulted.
        LocationSource mockLocationSource = null;
        if (_trackingPreferences.isFakeLocationControlEnabled()) {
            Location locationWithFixedMockLocation = _checkFakeLocation.checkLocationReality(sourceLocation);
            if (locationWithFixedMockLocation != null && !locationWithFixedMockLocation.equals(sourceLocation)) {
                mockLocationSource = LocationSource.MOCK_PROVIDER;
            } else if (locationWithFixedMockLocation == null) {
                mockLocationSource = LocationSource.POSSIBLE_MOCK_PROVIDER;
            }
        } else if (_checkFakeLocation.isLocationPointFake(sourceLocation)) {
                mockLocationSource = LocationSource.POSSIBLE_MOCK_PROVIDER;
            }
        return mockLocationSource;
    }


    private void updateTrackingPreferences()
    {
        _trackingPreferences = _trackingPreferencesHandler.getFreshTrackingPreferences();
    }

    private void setTrackingPreferences()
    {
        // This local shadows the field; the value is validated and stored through `setPeriod`.
        int period = _trackingPreferences.getCoordinatesReceivingFrequency();

        Log.d("<<MDMTracking", "setTrackingPreferences : " + period);
        FLog.INSTANCE.i(TAG, "setTrackingPreferences : " + period);

        setPeriod(period);
    }

    /**
     * Stops the loop and listeners first, then replaces the notification with the stopped message.
     */
    public void stopUpdatingLocation()
    {
        Log.d("<<MDMTracking", "stopUpdatingLocation");
        FLog.INSTANCE.i(TAG, "stopUpdatingLocation");

        stopUpdatingLocationCore();
        _notificationManager.notify(NOTIFICATION_ID, TrackingNotification.get(_context, true,
                getApplicationLabel(),
                _context.getString(R.string.location_upd_stopped_schedule)
        ));
    }

    /**
     * Preferences are reloaded and the period applied before the core starts, because the first
     * tick is scheduled one `period` later.
     */
    public void startUpdatingLocation()
    {
        Log.d("<<MDMTracking", "startUpdatingLocation");
        FLog.INSTANCE.i(TAG, "startUpdatingLocation");

        updateTrackingPreferences();
        setTrackingPreferences();
        startUpdatingLocationCore();
        _notificationManager.notify(NOTIFICATION_ID, TrackingNotification.get(_context, true,
                getApplicationLabel(),
                _context.getString(R.string.location_upd_started_schedule)
        ));
    }

    /**
     * Values under two seconds fall back to five seconds rather than being clamped: 1500 gives
     * 5000 and 3000 stays 3000.
     */
    public void setPeriod(int incomePeriod)
    {
        if (incomePeriod < 2 * 1000)
            period = 5 * 1000;
        else
            period = incomePeriod;
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only GPS provider changes are reported; network and passive changes are ignored.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            notifyLocationProviderStatusUpdated(false);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            notifyLocationProviderStatusUpdated(true);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            // `TEMPORARILY_UNAVAILABLE` counts as available here; only `OUT_OF_SERVICE` reports
            // false.
            if(status == LocationProvider.OUT_OF_SERVICE)
                notifyLocationProviderStatusUpdated(false);
            else
                notifyLocationProviderStatusUpdated(true);
        }
    }

    /**
     * Logs only; availability changes do not alter the polling loop.
     */
    private void notifyLocationProviderStatusUpdated(boolean isLocationProviderAvailable) {
        Log.d("<<MDMTracking", "isLocationProviderAvailable : " + isLocationProviderAvailable);
        FLog.INSTANCE.i(TAG, "isLocationProviderAvailable : " + isLocationProviderAvailable);
    }

    @Override
    public void onGpsStatusChanged(int event) {
    }

    /**
     * Starts a self-rescheduling tick on `mHandler`. The first tick runs one `period` after the
     * call, and each tick posts the next one at its end.
     */
    @SuppressLint("MissingPermission")
    public void startUpdatingLocationCore() {
        Log.d("<<MDMTracking", "try startUpdatingLocationCore");
        FLog.INSTANCE.i(TAG, "try startUpdatingLocationCore");

        if(!isLocationManagerUpdatingLocation) {
            Log.d("<<MDMTracking", "startUpdatingLocationCore : " + period);
            FLog.INSTANCE.i(TAG, "startUpdatingLocationCore : " + period);

            isLocationManagerUpdatingLocation = true;

            // Re-fetched on every start, so the runnable and `stopUpdatingLocationCore` share the
            // instance obtained here.
            locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);

            try {
                locationManager.addGpsStatusListener(this);
                // Clears any tick left from a previous runnable before it is replaced; otherwise
                // two loops could run at once.
                mHandler.removeCallbacks(onRequestLocation);

                onRequestLocation = new Runnable() {
                    @Override
                    public void run() {

                        // With `enabledOnly` true, `getBestProvider` can return null, which the
                        // branches below check before use.
                        Criteria criteria = getCriteria();
                        String provider = locationManager.getBestProvider(criteria, true);

                        // With no usable provider, a synthetic passive point with the current time
                        // still reaches `onLocationPrepared`, so the track records that location
                        // was switched off.
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            Log.d("<<MDMTracking", "GPS & Network providers are disabled");
                            FLog.INSTANCE.i(TAG, "GPS & Network providers are disabled");

                            // A bare `Location` has zero coordinates and no accuracy; only its
                            // provider, time and extras carry meaning.
                            Location locationPassive = new Location(LocationManager.PASSIVE_PROVIDER);
                            locationPassive = preparePointToUTC(locationPassive, System.currentTimeMillis());
                            Bundle extra = locationPassive.getExtras();
                            if (extra == null) {
                                extra = new Bundle();
                            }
                            // The "extra" key tags the point's source. `writeToTrackingDatabase`
                            // may overwrite it with a mock-location tag.
                            extra.putString("extra", LocationSource.DISABLING_PROVIDER.getProvider());
                            locationPassive.setTime(System.currentTimeMillis());
                            locationPassive.setExtras(extra);
                            onLocationPrepared(locationPassive);
                        } else {
                            Log.d("<<MDMTracking", "best provider : " + provider); //Исследование
                            FLog.INSTANCE.i(TAG, "best provider : " + provider); //Исследование

                            // Trace with no fixes arriving: ticks at counts 0, 1 and 2 request
                            // normal updates. Counts 3, 4 and 5 try a one-shot network fix. At 6
                            // the count resets to 0 before the increment, so the next tick
                            // requests normal updates again.
                            if(amountOfUnreceivedPoints >= 3)
                            {
                                Log.d("<<MDMTracking", "unreceived points = " + amountOfUnreceivedPoints + ". Kickstart!");
                                FLog.INSTANCE.i(TAG, "unreceived points = " + amountOfUnreceivedPoints + ". Kickstart!");

                                if(amountOfUnreceivedPoints >= 6){
                                    Log.d("<<MDMTracking", "unreceived points = " + amountOfUnreceivedPoints + ". Try GPS again.");
                                    FLog.INSTANCE.i(TAG, "unreceived points = " + amountOfUnreceivedPoints + ". Try GPS again.");
                                    amountOfUnreceivedPoints = 0;
                                }

                                // The single network update is tried only when GPS is the chosen
                                // provider and network is enabled; otherwise the tick requests
                                // nothing.
                                if(provider != null && provider.equals(LocationManager.GPS_PROVIDER)
                                        && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                    locationManager.requestSingleUpdate(
                                            LocationManager.NETWORK_PROVIDER,
                                            _this,
                                            Looper.myLooper());
                                }
                            }
                            else if (provider != null) {
                                    // On Xiaomi devices the update is requested by provider name;
                                    // elsewhere the same criteria object picks the provider.
                                    if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")){
                                        locationManager.requestLocationUpdates(provider,
                                                0,
                                                MIN_DISTANCE_OF_TRACK_UPDATE_IN_METERS,
                                                _this,
                                                Looper.myLooper());
                                    } else
                                        locationManager.requestLocationUpdates(0,
                                                MIN_DISTANCE_OF_TRACK_UPDATE_IN_METERS,
                                                criteria,
                                                _this,
                                                Looper.myLooper());
                                }

                            // Counts every tick in this branch, whether or not a request was made;
                            // a real fix resets it in `onLocationChanged`.
                            amountOfUnreceivedPoints ++;

                            Log.d("<<MDMTracking", "looper requestLocationUpdates : " + period);
                            FLog.INSTANCE.i(TAG, "looper requestLocationUpdates : " + period);
                        }

                        // Rescheduling happens after both branches, so the loop continues until
                        // `stopUpdatingLocationCore` removes the callback.
                        mHandler.postDelayed(onRequestLocation, period);
                    }
                };

                // Starts the loop; the try block covers only this setup, not later ticks.
                mHandler.postDelayed(onRequestLocation, period);
            } catch (RuntimeException ex) {
                // Nothing was started, so a later start tries again.
                isLocationManagerUpdatingLocation = false;
                Log.e(TAG, String.valueOf(ex.getLocalizedMessage()));
            }
        }

    }

    /**
     * Criteria for the best-provider choice: fine, high-accuracy fixes with speed, at any power
     * cost.
     */
    private Criteria getCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        criteria.setAltitudeRequired(false);
        criteria.setSpeedRequired(true);
        criteria.setCostAllowed(true);
        criteria.setBearingRequired(false);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
        return criteria;
    }

    /**
     * Safe to call repeatedly; it acts only while the loop runs and returns the flag to false so a
     * later start can run.
     */
    public void stopUpdatingLocationCore()
    {
        if(isLocationManagerUpdatingLocation)
        {
            Log.d("<<MDMTracking", "stopUpdatingLocationCore");
            FLog.INSTANCE.i(TAG, "stopUpdatingLocationCore");

            // Removing the tick first stops the loop from registering new requests after updates
            // are removed below.
            mHandler.removeCallbacks(onRequestLocation);

            if (locationManager != null) {
                // Removes both continuous and one-shot requests registered with this listener.
                locationManager.removeUpdates(_this);
                locationManager.removeGpsStatusListener(this);
            }

            isLocationManagerUpdatingLocation = false;
        }
    }

    private static String strLatLon(Location location)
    {
        return "[" + location.getLatitude() + "; " + location.getLongitude() + "]";
    }

    @Override
    public void onLocationChanged(Location newLocation) {

        // Any real fix counts as received, even one the filter rejects, so the kick-start counter
        // restarts here.
        amountOfUnreceivedPoints = 0;
        Log.d("<<MDMTracking", "onLocationChanged");
        FLog.INSTANCE.i(TAG, "onLocationChanged: " + strLatLon(newLocation));
        filterAndAddLocation(newLocation);
    }

    /**
     * Both readings use the elapsed-realtime clock, so the age is not affected by wall-clock
     * changes. A fix taken 2.5 s ago yields 2500.
     */
    @SuppressLint("NewApi")
    private long getLocationAge(Location newLocation) {
        long currentTimeInMilli = SystemClock.elapsedRealtimeNanos() / 1000000;
        long locationTimeInMilli = newLocation.getElapsedRealtimeNanos() / 1000000;
        long locationAge = currentTimeInMilli - locationTimeInMilli;

        return locationAge;
    }

    /**
     * Фильтрация гео-точки по весьма субъективным правилам LocationProvider
     *
     * @return true - точка записана, false - точка забракована.
     */
    private boolean filterAndAddLocation(Location location) {
        long age = getLocationAge(location);

        // Fixes older than 60000 ms are dropped; an age of 75000 is logged as 75 sec.
        if (age > 1 * 60 * 1000) { //more than 1 min
            final String msg = strLatLon(location) + ": filterAndAddLocation too old (age: " + age / 1000 + " sec.)";
            Log.d("<<MDMTracking", msg);
            FLog.INSTANCE.i(TAG, msg);
            return false;
        }

        // `getAccuracy` returns 0.0 when a fix has no accuracy, so such fixes are rejected along
        // with invalid values.
        if (location.getAccuracy() <= 0) {
            final String msg = strLatLon(location) + ": filterAndAddLocation invalid (accuracy: " + location.getAccuracy() + ")";
            Log.d("<<MDMTracking", msg);
            FLog.INSTANCE.i(TAG, msg);
            return false;
        }

        float horizontalAccuracy = location.getAccuracy();
        // Accuracy above 50 m is rejected; exactly 50 passes.
        if (horizontalAccuracy > 50) { //50meters filter
            final String msg = strLatLon(location) + ": filterAndAddLocation low accuracy (" + horizontalAccuracy + ")";
            Log.d("<<MDMTracking", msg);
            FLog.INSTANCE.i(TAG, msg);
            return false;
        }

        onLocationPrepared(location);

        return true;
    }

    /**
     * Replaces the fix time with the receive time, keeping the original fix time under "gpstime".
     * It records the device zone's raw offset as the "timezone" extra.
     */
    private Location preparePointToUTC(Location point, long currentTimeInMillis)
    {
        Bundle extra = point.getExtras();
        if(extra == null)
        {
            extra = new Bundle();
        }

        extra.putLong("gpstime", point.getTime());
        Calendar cal = Calendar.getInstance();  // creates calendar
        // Raw offset excludes daylight saving, so the stored zone reflects standard time only.
        int offset = cal.getTimeZone().getRawOffset(); // Время на устройстве
        TimeZone utc = TimeZone.getTimeZone("UTC");
        cal.setTimeZone(utc);
        cal.setTimeInMillis(currentTimeInMillis);   //x = (1000 значит 1 сек после 1970го года), ну, по умолчанию
        // The Calendar round-trip leaves epoch milliseconds unchanged: the point's time becomes
        // exactly `currentTimeInMillis`, and the zone appears only in the extra.
        point.setTime(cal.getTimeInMillis());

        String timeZoneOffset = Utils.getTimeZoneOffset(offset);
        extra.putString("timezone", timeZoneOffset);
        point.setExtras(extra);

        return point;
    }

    /**
     * Like `preparePointToUTC`, but records the configured zone's offset and keeps no "gpstime"
     * extra.
     */
    private Location preparePointToTZ(Location point, String timeZoneOffsetSettings, long currentTimeInMillis)
    {
        Bundle extra = point.getExtras();
        if(extra == null)
        {
            extra = new Bundle();
        }
        Calendar cal = Calendar.getInstance();  // creates calendar
        // `TimeZone.getTimeZone` falls back to GMT for an unrecognised id, so a bad setting
        // produces a zero offset instead of an error.
        TimeZone configuredTimeZone = TimeZone.getTimeZone(timeZoneOffsetSettings);  // Настраиваемый часовой пояс
        int offset = configuredTimeZone.getRawOffset(); // Смещение настраиваемого пояса
        cal.setTimeZone(configuredTimeZone);
        cal.setTimeInMillis(currentTimeInMillis);   //x = (1000 значит 1 сек после 1970го года)
        point.setTime(cal.getTimeInMillis());

        String timeZoneOffset = Utils.getTimeZoneOffset(offset);
        extra.putString("timezone", timeZoneOffset);
        point.setExtras(extra);

        return point;
    }

    /**
     * Used when no zone is configured; it records the device zone's raw offset, and the time
     * becomes `currentTimeInMillis`.
     */
    private Location preparePoint(Location point, long currentTimeInMillis)
    {
        Bundle extra = point.getExtras();
        if(extra == null)
        {
            extra = new Bundle();
        }
        Calendar cal = Calendar.getInstance();  // creates calendar
        cal.setTimeInMillis(currentTimeInMillis);   //x = (1000 значит 1 сек после 1970го года)
        point.setTime(cal.getTimeInMillis());

        String timeZoneOffset = Utils.getTimeZoneOffset(cal.getTimeZone().getRawOffset());
        extra.putString("timezone", timeZoneOffset);
        point.setExtras(extra);

        return point;
    }

    /**
     * The two writes catch their own exceptions, so a failure in the track write does not block
     * the last-coordinate broadcast.
     */
    private void writeLocationToDatabases(LocationTimeWrapper locationTimeWrapper)
    {
        //Список точек трека пишется отсюда.
        writeToTrackingDatabase(locationTimeWrapper);
        writeToLastCoordDatabase(locationTimeWrapper);
    }

    /**
     * Stores the point as a track entry with UTC receive time and any mock-location tag; failures
     * are logged and swallowed.
     */
    private void writeToTrackingDatabase(LocationTimeWrapper locationTimeWrapper)
    {
        try {
            long receiveTime = locationTimeWrapper.getCurrentTimeInMillis();
            // Works on a copy so the time and extras changes made here do not reach the point used
            // for the last-coordinate broadcast.
            Location location = new Location(locationTimeWrapper.getLocation());
            location = preparePointToUTC(location, receiveTime);
            Bundle extra = location.getExtras();
            if(extra == null)
                extra = new Bundle();

            // The mock check runs on the copy after its time has been replaced with the receive
            // time.
            LocationSource mockLocationSource = getMockLocationSource(location);
            if(mockLocationSource != null){
                extra.putString("extra", mockLocationSource.getProvider());
            }

            location.setExtras(extra);
            _databaseWorker.write(location, _trackingPreferences.isPreferenceTrackingMobileTrade(), isControlEnabled);
            Log.d("<<MDMTracking", "writeToTrackingDatabase: success");
            FLog.INSTANCE.i(TAG, "writeToTrackingDatabase: success");
        }catch (Exception ex) {
            Log.d("<<MDMTracking", "writeToTrackingDatabase: fail");
            FLog.INSTANCE.i(TAG, "writeToTrackingDatabase: fail");
        }
    }

    /**
     * Sends the point as a last-coordinate broadcast for non-passive points only, after shifting
     * it to the configured zone or the device zone.
     */
    private void writeToLastCoordDatabase(LocationTimeWrapper locationTimeWrapper)
    {
        try{
            Location location = new Location(locationTimeWrapper.getLocation());
            //На пассивном - не пишем в последние координаты
            if(!location.getProvider().equals(LocationManager.PASSIVE_PROVIDER))
            {
                // An empty or missing "TrackingServiceTimeZonePref" selects the device zone below.
                String timeZone = _context.getApplicationContext()
                        .getSharedPreferences(TrackingPreferencesHandler.MT_APP_PREFS, Context.MODE_PRIVATE).getString("TrackingServiceTimeZonePref", "");

                if(timeZone.isEmpty()){
                    location = preparePoint(location, locationTimeWrapper.getCurrentTimeInMillis());
                } else {
                    location = preparePointToTZ(location, timeZone, locationTimeWrapper.getCurrentTimeInMillis());
                }

                Intent intent = new Intent();
                intent.setAction("ru.alleno.action.LASTCOORDINATE");
                intent.putExtra("last_coordinate", location);
                // The `Location` travels as a parcelable extra under "last_coordinate" with the
                // custom action set above.
                ImplicitBroadcastSender.sendImplicitBroadcast(_context.getApplicationContext(), intent);
            }
        }catch (Exception ex) {
            Log.d("<<MDMTracking", "writeToLastDatabase: fail");
            FLog.INSTANCE.i(TAG, "writeToLastDatabase: fail");
        }
    }

    /**
     * Pairs a point with the wall-clock time at which `onLocationPrepared` accepted it.
     */
    private class LocationTimeWrapper{
        private Location location;
        private long currentTimeInMillis;
        LocationTimeWrapper(Location location, long currentTimeInMillis){
            this.location = location;
            this.currentTimeInMillis = currentTimeInMillis;
        }

        public Location getLocation() {
            return location;
        }

        public long getCurrentTimeInMillis() {
            return currentTimeInMillis;
        }
    }

    /**
     * Holds the screen on, brightly lit, for about three seconds on a background thread via a wake
     * lock that forces the display on.
     */
    @SuppressLint("StaticFieldLeak")
    private void wakeTheScreenUp(){

        Log.d("<<MDMTracking", "waking up the screen");
        FLog.INSTANCE.i(TAG, "waking up the screen");

        new AsyncTask<Void, Void, Exception>() {

            @Override
            @SuppressLint("StaticFieldLeak")
            protected Exception doInBackground(Void... arg0) {
                try {
                    final PowerManager pm = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);

                    @SuppressWarnings("deprecation")
                    PowerManager.WakeLock wakeLock = pm.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                    PowerManager.FULL_WAKE_LOCK |
                                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "tracking:WakeTheScreeenUpTag");

                    // Acquired without a timeout, so the release below is what ends it; the
                    // release still runs if the sleep is interrupted.
                    wakeLock.acquire();

                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    wakeLock.release();
                }
                catch(Exception ex){
                    // The exception is returned as the task result, but nothing reads it, so
                    // failures go unreported.
                    return ex;
                }

                return null;
            }

        }.execute();

    }

}

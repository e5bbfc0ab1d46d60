/*
 * Runs the app's single location collector, which keeps position updates running while at least
 * one listener is registered. Listeners are either IGPSListener objects or plain string IDs; each
 * new one is counted and calls start(), and removing the last one calls stop(). start() takes a
 * partial wake lock and requests updates from the GPS provider, or, on devices without GPS
 * hardware, from a criteria-chosen provider plus the fused Google API, whose request is placed in
 * onConnected. Each fix, whether from a provider or a parsed NMEA sentence, goes to
 * onLocationChanged, which forwards it to listeners, keeps it as the current position and writes
 * it to the coordinates database. getLastKnownLocation reads from that database when no provider
 * has a cached fix.
 */
package ru.alleno.apgps.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

import ru.alleno.apgps.database.CoordinatesDatabaseWorker;
import ru.alleno.apgps.utils.FakeLocationApps;
import ru.alleno.apgps.utils.Logger;
import ru.alleno.apgps.utils.TriangulationPosition;

public class GPSService implements
        ILocationListener,
        GoogleApiClient.ConnectionCallbacks {

    /**
     * Milliseconds. Used as the minimum update time for LocationManager and as the fused interval,
     * so a new value only applies to the next start() or onConnected().
     */
    private int _collectionPeriod = 15 * 1000;
    /**
     * Milliseconds. Passed only to the fused request in onConnected.
     */
    private final int MAX_WAIT_TIME = 60 * 1000;
    private final int MIN_COLLECTION_PERIOD = 3 * 1000;

    /**
     * Providers that never count as real location sources, both for isGeolocationModuleEnabled and
     * for the enabled-provider bookkeeping.
     */
    private final List<String> _exceptionalProviders = new ArrayList<>(Arrays.asList(
            LocationManager.PASSIVE_PROVIDER,
            "local_database"));

    private static volatile GPSService _instance;
    /**
     * Static, but rewritten by the constructor. It is unboxed in start(), so it must be set before
     * start() runs.
     */
    private static Boolean _isGPSSensorAvailable;

    private final Context _context;
    private final List<IGPSListener> _listeners = new ArrayList<>();
    /**
     * String IDs registered through connectListener. These are counted like interface listeners
     * but receive no callbacks.
     */
    private final List<String> _anonymousListeners = new ArrayList<>();
    /**
     * The last fix time from SystemClock.elapsedRealtime(). The object is also the lock that
     * guards _lastPosition.
     */
    private final AtomicLong _lastPositionTime = new AtomicLong(0);
    private final AtomicBoolean _isServiceStarted = new AtomicBoolean(false);
    /**
     * Equals the combined size of both listener lists, because duplicates are rejected before it
     * is incremented.
     */
    private final AtomicInteger _connectedListenersCount = new AtomicInteger(0);

    /**
     * Non-exceptional providers reported enabled since the last start. stop() empties it.
     */
    private List<String> _enabledProviders = new ArrayList<>();
    private LocationManager _locationManager;

    private GoogleApiClient _googleApiClient = null;

    private PendingIntent _proximityPending = null;

    private PowerManager.WakeLock _wakeLock = null;

    private final CoordinatesDatabaseWorker _coordinatesDBWorker;

    private FakeLocationApps _fakeLocationApps = null;
    private TriangulationPosition _triangulationPosition = null;

    private Location _lastPosition = null;

    /**
     * Double-checked locking over a volatile field. The context from the first call is kept, and
     * later calls ignore their argument.
     */
    public static GPSService getInstance(Context context){
        if(_instance == null){
            synchronized (GPSService.class){
                if(_instance == null){
                    _instance = new GPSService(context);
                }
            }
        }

        return _instance;
    }

    private GPSService(Context context){
        _context = context;
        _locationManager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);
        _coordinatesDBWorker = new CoordinatesDatabaseWorker(context);
        _isGPSSensorAvailable = _context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public void SetCollectionPeriod(int period){
        _collectionPeriod = period;
    }

    /**
     * Example: enabled providers ["passive", "network"] become ["network"] after removal, so the
     * method returns true. With only "passive" enabled it returns false.
     */
    public boolean isGeolocationModuleEnabled(){
        boolean result = false;

        if(_locationManager != null){
            List<String> providers = _locationManager.getProviders(true);
            providers.removeAll(_exceptionalProviders);
            result = providers.size() > 0;
        }

        return result;
    }

    public boolean isLocationPointFake(Location location){
        boolean result = true;

        // Before API 18 there is no per-fix mock flag, so the global mock-location setting
        // decides, and any value other than "0" counts as fake.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            String locationSetting = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
            result = !locationSetting.equals("0");
        }
        else{
            // Fake-app detection applies only after initialize() has run, which happens on the
            // first start().
            result =
                    (_fakeLocationApps != null && _fakeLocationApps.IsFakeAppsInstalled()) ||
                            location.isFromMockProvider();
        }

        return result;
    }

    @Nullable
    public Location checkLocationReality(Location location){
        Location result = location;
        if(_fakeLocationApps != null && _triangulationPosition != null) {
            if(_fakeLocationApps.IsFakeAppsInstalled()) {
                final Location triangulationLastPosition = _triangulationPosition.get();
                if (triangulationLastPosition != null
                        && location.distanceTo(triangulationLastPosition) > triangulationLastPosition.getAccuracy()) {
                    result = triangulationLastPosition;
                } else {
                    result = null;
                }
            }
        }
        else{
            Logger.getInstance().warn("GPSService", "An attempt to check location point on non-initialized GPS service");
        }

        return result;
    }

    /**
     * Only string IDs go through here; objects use addGPSListener or removeGPSListener directly.
     */
    public void connectListener(String objectID, boolean doConnect){
        if(doConnect){
            addGPSListener(objectID);
        }
        else{
            removeGPSListener(objectID);
        }
    }


    /**
     * Objects of any other type are ignored. A repeated registration returns before the count is
     * raised, so one removal undoes one registration.
     */
    public void addGPSListener(Object listener){
        if(listener instanceof IGPSListener){
            synchronized (_listeners) {
                if(!_listeners.contains(listener)) {
                    _listeners.add((IGPSListener)listener);
                } else return; // already counted
            }
        }
        else if(listener instanceof String){
            synchronized (_anonymousListeners){
                if(!_anonymousListeners.contains(listener)) {
                    _anonymousListeners.add((String)listener);
                } else return; // already counted
            }
        }
        else return;

        synchronized (_connectedListenersCount){
            _connectedListenersCount.incrementAndGet();
        }

        // Called on every new registration; start() does nothing more once the service is already
        // running.
        start();

        Logger.getInstance().debug("GPSService", String.format(Locale.US, "Changed listeners data! " +
                        "Now connected: \nInterfaces: %s\nAnonymous: %s",
                Arrays.toString(_listeners.toArray()), Arrays.toString(_anonymousListeners.toArray())));
    }

    public void removeGPSListener(Object listener) {
        // Only a listener that was registered is uncounted.
        if (listener instanceof IGPSListener) {
            synchronized (_listeners) {
                if (!_listeners.remove(listener)) return;
            }
        } else if (listener instanceof String) {
            synchronized (_anonymousListeners) {
                if (!_anonymousListeners.remove(listener)) return;
            }
        } else return;

        synchronized (_connectedListenersCount){
            // Reaching zero, or going below it, shuts down updates and the wake lock.
            if(_connectedListenersCount.decrementAndGet() <= 0){
                stop();
            }
        }

        Logger.getInstance().debug("GPSService", String.format(Locale.US, "Changed listeners data! " +
                        "Now connected: \nInterfaces: %s\nAnonymous: %s",
                Arrays.toString(_listeners.toArray()),
                Arrays.toString(_anonymousListeners.toArray())));
    }

    /**
     * Idempotent, so calling it on every start() creates each helper only once.
     */
    private void initialize(){
        if(_fakeLocationApps == null) {
            _fakeLocationApps = new FakeLocationApps(_context);
        }

        if(_triangulationPosition == null){
            _triangulationPosition = new TriangulationPosition(_context);
        }
    }

    @SuppressLint("WakelockTimeout")
    private void start(){
        initialize();
        synchronized (_isServiceStarted){
            if(!_isServiceStarted.get()) {
                final PowerManager powerManager = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);

                if (powerManager != null) {
                    // The tag carries hashCode() to tell this service's lock apart in system
                    // wake-lock listings.
                    _wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            String.format(Locale.US, "TrackingServiceWakeLock#%s", hashCode()));
                    _wakeLock.acquire();
                }

                if (_locationManager != null) {

                                        // Either fine or coarse permission is enough; startup
                                        // aborts only when both are denied.
                                        if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {

                        Logger.getInstance().error("GPSService", "GPS service starting error. No permission 'ACCESS_FINE_LOCATION'.");
                        // Not started, so stop() will not release the lock taken above.
                        if (_wakeLock != null && _wakeLock.isHeld())
                            _wakeLock.release();
                    } else {
                        if (_isGPSSensorAvailable) {
                            // Minimum interval is _collectionPeriod milliseconds and minimum
                            // distance is 5 metres, so for example a fix 15 s later but 3 m away
                            // is not delivered.
                            _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _collectionPeriod, 5, this);
                        } else {
                            // connect() is asynchronous; the fused request is placed in
                            // onConnected once the client is ready.
                            _googleApiClient = new GoogleApiClient.Builder(_context)
                                    .addApi(LocationServices.API)
                                    .addConnectionCallbacks(this)
                                    .build();

                            _googleApiClient.connect();

                            Logger.getInstance().warn("GPSService", "This device does not have a gps sensor.");

                            Criteria criteria = new Criteria();
                            criteria.setAccuracy(Criteria.ACCURACY_FINE);
                            criteria.setPowerRequirement(Criteria.POWER_HIGH);
                            criteria.setAltitudeRequired(false);
                            criteria.setSpeedRequired(true);
                            criteria.setCostAllowed(true);
                            criteria.setBearingRequired(true);
                            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
                            criteria.setVerticalAccuracy(Criteria.ACCURACY_LOW);

                            // A null looper means callbacks are delivered on the calling thread's
                            // looper.
                            _locationManager.requestLocationUpdates(_collectionPeriod, 5, criteria, this, null);
                        }

                        _isServiceStarted.set(true);
                    }
                } else {
                    Logger.getInstance().error("GPSService", "GPS service starting error. Location manager error");
                }
            }
        }
    }

    private void stop(){
        synchronized (_isServiceStarted) {
            if(_isServiceStarted.get()) {
                // The fused API only exists on the no-GPS path, and its updates are removed only
                // while the client is connected.
                if (_googleApiClient != null && _googleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, this);
                    _googleApiClient.disconnect();
                }

                if (_proximityPending != null) {
                    _locationManager.removeProximityAlert(_proximityPending);
                    _proximityPending = null;
                }

                // This runs only when the start flag was set, which start() sets only after it has
                // acquired the lock.
                if (_wakeLock != null) {
                    _wakeLock.release();
                }

                if (_locationManager != null) {
                    _locationManager.removeUpdates(this);
                }

                // Clearing this means the next run's first onProviderEnabled counts as a
                // transition again and fires notifyGPSEnabled.
                _enabledProviders.clear();
                _isServiceStarted.set(false);

                Logger.getInstance().info("GPSService", "GPS service stopped");
            }
        }
    }

    /**
     * True while at least one non-exceptional provider has been reported enabled and not yet
     * disabled.
     */
    private boolean isRequestedProvidersEnabled(){
        return _enabledProviders.size() > 0;
    }

    @Nullable
    public Location getCurrentLocation(){
        // This is the same lock onLocationChanged uses to write the position, so readers never see
        // a half-updated value.
        synchronized (_lastPositionTime) {
            return _lastPosition;
        }
    }

    @Nullable
    public Location getLastKnownLocation(){
        Location gpsLocation = null;

        if(_locationManager == null){
            return gpsLocation;
        }

        for (String provider: _locationManager.getAllProviders()) {
            final Location loc = _locationManager.getLastKnownLocation(provider);
            // A null first result is replaced by the next non-null fix, so the newest-time
            // comparison only runs between real locations.
            if(gpsLocation == null){
                gpsLocation = loc;
            }
            else if(loc != null) {
                if (loc.getTime() > gpsLocation.getTime()) {
                    gpsLocation = loc;
                }
            }
        }

        if(gpsLocation == null){
            Logger.getInstance().warn("GPSService", "Unable to get last known position from GPS provider");
            synchronized (_coordinatesDBWorker){
                gpsLocation = _coordinatesDBWorker.read();
                if(gpsLocation == null){
                    Logger.getInstance().warn("GPSService", "The last known location is undefined");
                }
            }
        }

        return gpsLocation;
    }

    private void notifyGPSEnabled(){
        synchronized (_listeners){
            for (IGPSListener listener : _listeners) {
                listener.onGPSEnabled();
            }
        }
    }

    private void notifyGPSDisabled(){
        synchronized (_listeners){
            for (IGPSListener listener : _listeners) {
                listener.onGPSDisabled();
            }
        }
    }

    /**
     * LocationListener callbacks
     */

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        // Parse failures such as malformed numbers are caught and logged, so a bad sentence never
        // escapes this callback.
        try {
            Location nmeaLocation = NMEA.getLocation(nmea);
            if (nmeaLocation != null) {
                onLocationChanged(nmeaLocation);
            }
        }
        catch(Exception ex){
            Logger.getInstance().error("GPSService", String.format(Locale.US, "An [%s] error occured while getting NMEA location", ex.getMessage()));
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The whole update runs under the listener lock, so registrations wait until every
        // listener has been called and the fix has been stored.
        synchronized (_listeners) {
            for (IGPSListener listener : _listeners) {
                listener.onLocationChanged(location);
            }

            synchronized (_lastPositionTime){
                _lastPosition = location;
                // This is the time of receipt on the monotonic boot clock, not the fix's own
                // getTime().
                _lastPositionTime.set(SystemClock.elapsedRealtime());
            }

            synchronized (_coordinatesDBWorker){
                _coordinatesDBWorker.write(location);
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        String stateInfo;
        switch (i) {
            case LocationProvider.OUT_OF_SERVICE:
                stateInfo = "OUT_OF_SERVICE";
                break;

            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                stateInfo = "TEMPORARILY_UNAVAILABLE";
                break;

            case LocationProvider.AVAILABLE:
                stateInfo = "AVAILABLE";
                break;

            default:
                stateInfo = "UNDEFINED";
        }

        Logger.getInstance().warn("GPSService", String.format(Locale.US, "%s provider status changed to %s", s, stateInfo));
    }

    @Override
    public void onProviderEnabled(String s) {
        // The state is taken before the update, so listeners are told only on the transition from
        // no providers to some. Example: an empty list plus "gps" fires notifyGPSEnabled; adding
        // "network" afterwards does not.
        boolean gpsLastState = isRequestedProvidersEnabled();

        // Exceptional providers such as "passive" are never added, so enabling them never counts
        // as location becoming available.
        if(!_enabledProviders.contains(s) && !_exceptionalProviders.contains(s)) {
            _enabledProviders.add(s);
        }

        Logger.getInstance().debug("GPSService", String.format(Locale.US, "%s provider is enabled", s));

        if(!gpsLastState && isRequestedProvidersEnabled()){
            notifyGPSEnabled();
        }
    }

    @Override
    public void onProviderDisabled(String s) {
        _enabledProviders.remove(s);

        Logger.getInstance().debug("GPSService", String.format(Locale.US, "%s provider is disabled", s));

        // Fires on every disable callback that leaves the list empty, including one for a provider
        // that was never in the list.
        if(!isRequestedProvidersEnabled()){
            notifyGPSDisabled();
        }
    }

    /**
     * End of LocationListener callbacks
     */

    /**
     * Google api listeners
     */

    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The client can finish connecting after every listener has been removed, so updates are
        // requested only while the count is positive.
        if(_googleApiClient != null) {
            synchronized (_connectedListenersCount) {
                if (_connectedListenersCount.get() > 0) {
                    final LocationRequest locationRequester = new LocationRequest();
                    // The defaults give a 15 s target interval; fixes may arrive as often as every
                    // 3 s and be batched for up to 60 s.
                    locationRequester.setInterval(_collectionPeriod);
                    locationRequester.setFastestInterval(MIN_COLLECTION_PERIOD);
                    locationRequester.setMaxWaitTime(MAX_WAIT_TIME);
                    locationRequester.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                    final LocationSettingsRequest locationSettingsRequester = new LocationSettingsRequest.Builder()
                            .addLocationRequest(locationRequester).build();

                    LocationServices.FusedLocationApi.requestLocationUpdates(_googleApiClient, locationRequester, this);

                    LocationServices.SettingsApi.checkLocationSettings(
                            _googleApiClient,
                            locationSettingsRequester);

                    // Listeners are told location is enabled as soon as the fused request is
                    // placed, separately from the provider callbacks.
                    notifyGPSEnabled();

                    Logger.getInstance().info("GPSService", "Google API connected");
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * End of google api listeners
     */
}

/*
 * Lazily creates one shared instance that records, once, whether the device declares GPS hardware.
 */
package ru.alleno.apgps.location;

import android.content.Context;
import android.content.pm.PackageManager;

public class GPSServiceInformation
{
    private static volatile GPSServiceInformation _instance = null;
    private static Boolean _isGPSSensorAvailable = null;

    private final Context _context;

    private GPSServiceInformation(Context ctx)
    {
        _context = ctx;
        // Checks the declared hardware feature, not whether location is switched on, and the value
        // is fixed from this point on.
        _isGPSSensorAvailable = _context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public static GPSServiceInformation getInstance(Context ctx)
    {
        // The first call creates the instance with its context; once it exists, later calls return
        // it and do not use their context.
        if (_instance == null)
            synchronized (GPSServiceInformation.class)
            {
                _instance = new GPSServiceInformation(ctx);
            }

        return _instance;
    }

    public boolean isGeolocationModuleEnabled()
    {
        return _isGPSSensorAvailable;
    }
}

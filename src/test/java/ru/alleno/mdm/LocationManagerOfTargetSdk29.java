package ru.alleno.mdm;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Robolectric refuses adding or removing GpsStatus listeners on every API above 30; Android
 * refuses them only to apps that target above 30, and this app targets 29. Named in
 * robolectric.properties.
 */
@Implements(LocationManager.class)
public class LocationManagerOfTargetSdk29 extends ShadowLocationManager {
    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    }
}

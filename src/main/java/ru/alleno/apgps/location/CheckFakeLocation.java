/*
 * Decides whether a location point is probably faked and, when fake-location apps are installed,
 * cross-checks it against a triangulated position. Both methods use the FakeLocationApps and
 * TriangulationPosition helpers that the constructor builds from one context.
 */
package ru.alleno.apgps.location;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

import org.jetbrains.annotations.Nullable;

import ru.alleno.apgps.utils.FakeLocationApps;
import ru.alleno.apgps.utils.TriangulationPosition;

/**
 * Класс для проверки локации на фейковость
 */

public class CheckFakeLocation
{
    private FakeLocationApps _fakeLocationApps = null;
    private TriangulationPosition _triangulationPosition = null;
    private Context ctx;

    public CheckFakeLocation(Context context){
        ctx = context;
        _fakeLocationApps = new FakeLocationApps(context);
        _triangulationPosition = new TriangulationPosition(context);
    }

    public boolean isLocationPointFake(Location location)
    {
        // Starts as true, and on older API levels only a setting of "0" clears it; any other value
        // leaves the point flagged.
        boolean isFake = true;

        // Below API 18 Location has no isFromMockProvider, so the device-wide mock-location
        // setting decides instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            String isMockAllowed =
                    Settings.Secure.getString(ctx.getContentResolver(),
                            Settings.Secure.ALLOW_MOCK_LOCATION);

            if (isMockAllowed.equals("0"))
                isFake = false;
        }
        else
            isFake = ((_fakeLocationApps != null && _fakeLocationApps.IsFakeAppsInstalled()) || location.isFromMockProvider());

        return isFake;
    }

    @Nullable
    public Location checkLocationReality(Location location)
    {
        Location positionTriangulation = null;

        // The triangulated position is used only when fake-location apps are installed; otherwise
        // the input point is returned unchanged.
        if (_fakeLocationApps != null && _triangulationPosition != null &&
                _fakeLocationApps.IsFakeAppsInstalled())
        {
            positionTriangulation = _triangulationPosition.get();
            if (positionTriangulation != null)
            {
                double distance = location.distanceTo(positionTriangulation);
                double accuracy = positionTriangulation.getAccuracy();
                // Returns the triangulated point when the input lies outside its accuracy radius,
                // for example at 150 m from a fix with 100 m accuracy. At 50 m, or with no
                // triangulated fix, the method returns null.
                if (distance > accuracy)
                    return positionTriangulation;
            }
        }
        else
            return location;

        return null;
    }
}

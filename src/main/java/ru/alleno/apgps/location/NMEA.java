/*
 * Turns a single NMEA sentence into a Location, first trying the GPGLL form and then GPRMC, and
 * returning null when neither matches. Each parser matches a case-insensitive regex, builds the
 * point from the raw latitude and longitude through Utils.convertToDegrees, stamps it with the
 * device clock and the NMEA provider name, and sets a fixed 25 m accuracy. A malformed number
 * makes the parse throw, which the caller has to handle.
 */
package ru.alleno.apgps.location;

import android.location.Location;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import ru.alleno.apgps.utils.Utils;

public class NMEA {
    /**
     * The capture groups are 1 time, 2 latitude, 3 longitude and 4 altitude. The atomic (?>...)
     * parts match the other fields without capturing them.
     */
    private static final Pattern GPGGA_NMEA_PATTERN = Pattern.compile(
            "^\\$GPGGA,(\\d*)(?>[\\.\\d]*),([\\d\\.]{1,}),(?>\\w{0,2}),([\\d\\.]{1,}),(?>\\w{0,2}),(?>[0-8]),(?>\\d{0,2})," +
                    "(?>[\\d\\.]*),([\\d\\.]*),(?>\\w{1}),(?>[\\d\\.]*),(?>\\w{1}),(?>\\d{0,2}),(?>.*)$", Pattern.CASE_INSENSITIVE);

    /**
     * The capture groups are 1 latitude, 2 N/S, 3 longitude, 4 E/W and 5 time. The status field
     * must be A, so sentences flagged as invalid do not match.
     */
    private static final Pattern GPGLL_NMEA_PATTERN = Pattern.compile(
            "^\\$GPGLL,([\\d\\.]{1,}),(\\w{0,2}),([\\d\\.]{1,}),(\\w{0,2}),(\\d*)(?>[\\.\\d]*),(?>A),(?>.*)$", Pattern.CASE_INSENSITIVE);

    /**
     * The capture groups are 1 time, 2 latitude, 3 N/S, 4 longitude, 5 E/W, 6 speed, 7 course and
     * 8 date. The status field must be A.
     */
    private static final Pattern GPRMC_NMEA_PATTERN = Pattern.compile(
            "^\\$GPRMC,(\\d*)(?>[\\.\\d]*),(?>A),([\\d\\.]{1,}),(\\w{0,2}),([\\d\\.]{1,}),(\\w{0,2}),([\\d\\.]*)," +
                    "([\\d\\.]*),([\\d]*)(?>[\\.\\d]*),(?>[\\d\\.]*),(?>.*)$", Pattern.CASE_INSENSITIVE);

    @Nullable
    public static Location getLocation(String nmeaSentence){
        Location gpgllLocation = getGPGLLLocation(nmeaSentence);

        if(gpgllLocation != null){
            return gpgllLocation;
        }

        Location gprmcLocation = getGPRMCLocation(nmeaSentence);

        if(gprmcLocation != null){
            return gprmcLocation;
        }

        return null;
    }

    //Global Positioning System Fix Data
    @Nullable
    private static Location getGPGGALocation(String gpgggaNMEA){
        Matcher matcher = GPGGA_NMEA_PATTERN.matcher(gpgggaNMEA);
        Location result = null;

        // groupCount() reports the pattern's fixed number of capture groups, here 4, so only
        // find() decides the result.
        if(matcher.find() && matcher.groupCount() == 4){
            result = Utils.convertToDegrees(
                    Double.valueOf(matcher.group(2)),
                    Double.valueOf(matcher.group(3)));

            if(result != null) {
                result.setTime(System.currentTimeMillis());
                result.setProvider(LocationSource.NMEA_PROVIDER.getProvider());
                // An empty altitude field becomes 0 rather than failing in Double.valueOf.
                result.setAltitude(Double.valueOf(matcher.group(4).length() > 0 ? matcher.group(4) : "0"));

                result.setSpeed(0);
                result.setBearing(0.0f);
                result.setAccuracy(25.0f);
            }
        }

        return result;
    }

    //Geographic Position, Latitude / Longitude and time.
    @Nullable
    private static Location getGPGLLLocation(String gpgllNMEA){
        Matcher matcher = GPGLL_NMEA_PATTERN.matcher(gpgllNMEA);
        Location result = null;

        // The pattern always has five capture groups, so this test passes whenever find()
        // succeeds.
        if(matcher.find() && matcher.groupCount() == 5){
            result = Utils.convertToDegrees(
                    Double.valueOf(matcher.group(1)),
                    Double.valueOf(matcher.group(3)));

            if(result != null) {
                // Southern latitudes and western longitudes are negative.
                if ("S".equalsIgnoreCase(matcher.group(2))) result.setLatitude(-result.getLatitude());
                if ("W".equalsIgnoreCase(matcher.group(4))) result.setLongitude(-result.getLongitude());
                // The sentence's own time field is not used; the fix is stamped with the device
                // clock at parse time.
                result.setTime(System.currentTimeMillis());
                result.setProvider(LocationSource.NMEA_PROVIDER.getProvider());
                result.setAltitude(0.0);

                result.setSpeed(0);
                result.setBearing(0.0f);
                result.setAccuracy(25.0f);
            }
        }

        return result;
    }

    //Recommended Minimum sentence C.
    @Nullable
    private static Location getGPRMCLocation(String gpgmrcNMEA){
        Matcher matcher = GPRMC_NMEA_PATTERN.matcher(gpgmrcNMEA);
        Location result = null;

        if(matcher.find() && matcher.groupCount() == 8){
            result = Utils.convertToDegrees(
                    Double.valueOf(matcher.group(2)),
                    Double.valueOf(matcher.group(4)));

            if(result != null) {
                // The hemisphere letters are compared without case, matching the case-insensitive
                // pattern. For example, "s" also flips the latitude.
                if ("S".equalsIgnoreCase(matcher.group(3))) result.setLatitude(-result.getLatitude());
                if ("W".equalsIgnoreCase(matcher.group(5))) result.setLongitude(-result.getLongitude());
                result.setTime(System.currentTimeMillis());
                result.setProvider(LocationSource.NMEA_PROVIDER.getProvider());
                result.setAltitude(0.0);

                // Empty speed or course fields become 0, because Float.valueOf("") would throw.
                // The speed comes in knots and is stored in metres per second.
                result.setSpeed(Float.valueOf(matcher.group(6).length() > 0 ? matcher.group(6) : "0") * 0.514444f);
                result.setBearing(Float.valueOf(matcher.group(7).length() > 0 ? matcher.group(7) : "0"));
                result.setAccuracy(25.0f);
            }
        }

        return result;
    }
}

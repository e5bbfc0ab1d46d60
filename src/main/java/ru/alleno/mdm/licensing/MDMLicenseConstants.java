/*
 * Verifies that an incoming intent carries a recent timestamp and an MD5 hash matching its
 * timestamp, data extra and a fixed string. checkIntent first checks the timestamp and compares
 * hashes only if that passes.
 */
package ru.alleno.mdm.licensing;

import android.content.Intent;

import java.util.Date;

import ru.alleno.mdm.utils.FLog;
import ru.alleno.mdm.utils.Hasher;

public class MDMLicenseConstants {
    public static final String sourceName = "mdm";
    public static final String source = "source";
    public static final String timestampName = "timestamp";
    public static final String hash = "hash";
    public static final String protocol = "protocol";
    public static final int PROTOCOL_VERSION = 1;
    public static final String alleNoHash = "432f05d2fb243e2967528a13fca67564";
    public static final long validTimestampDelta = 60000;

    /**
     * Intent verification. Check timestamp and hash value.
     *
     * @param intent - Intent object to be checked
     * @return true if everything is OK, false - otherwise.
     */
    public static boolean checkIntent(Intent intent, String classname) {
        boolean ret = false;
        // A missing timestamp extra reads as 0, which checkTimestamp rejects.
        long timestamp = intent.getLongExtra(timestampName, 0);
        if (checkTimestamp(timestamp)) {
            // Rebuilds the sender's input "<timestamp> <data> <alleNoHash>" so its MD5 can be
            // compared with the hash extra.
            String s = timestamp + " " + intent.getStringExtra("data") + " " + alleNoHash;
            String calcHash = Hasher.getHash("MD5", s);
            String hash = intent.getStringExtra("hash");
            if (!hash.equals(calcHash)) {
                FLog.INSTANCE.e("Licensing", classname + " checkIntent: hash != calcHash " + calcHash);
            } else {
                ret = true;
            }
        }
        return ret;
    }

    private static final boolean checkTimestamp(long timestamp) {
        boolean ret = false;
        if (timestamp == 0) {
            FLog.INSTANCE.e("Licensing", "Timestamp is empty");
        } else {
            long currentTimeStamp = new Date().getTime();
            long deltaTimeInMillis = currentTimeStamp - timestamp;
            // Only a delta above 60000 ms is rejected: sent at 1000 and checked at 62000 gives
            // 61000 and fails. A timestamp ahead of the local clock gives a negative delta and
            // passes.
            if (deltaTimeInMillis > validTimestampDelta) {
                FLog.INSTANCE.e("Licensing", "invalid Timestamp delta " + deltaTimeInMillis);
            } else {
                ret = true;
            }
        }
        return ret;
    }
}

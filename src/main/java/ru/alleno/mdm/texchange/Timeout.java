/*
 * Computes a linear back-off: the wait is defaultTimeout times attempt, which add() raises and
 * reset() sets back to 1.
 */
package ru.alleno.mdm.texchange;

import android.util.Log;

public class Timeout {
    private final static String TAG = "Timeout";
    private int defaultTimeout = 1;
    private int maxCount = 1;
    private int attempt = 1;
    private String name;

    public Timeout(String name, int defaultTimeout, int maxAttemptCount) {
        this.name = name;
        this.defaultTimeout = defaultTimeout;
        this.maxCount = maxAttemptCount;
    }

    public int getTimeout() {
        Log.i(TAG + " " + name, "getTimeout: " + defaultTimeout * attempt);
        return defaultTimeout * attempt;
    }

    public int getAttempt() {
        Log.i(TAG + " " + name, "getAttempt: " + attempt);
        return attempt;
    }

    public void reset() {
        attempt = 1;
    }

    /**
     * attempt climbs to maxCount + 1 and then the next call sets it to 10, after which it climbs
     * again. With maxCount 30 and a one-minute base, waits run 2 to 31 minutes and then 10.
     */
    public void add() {
        if (attempt <= maxCount) {
            attempt++;
        } else {
            // past the limit, fall back to a fixed multiplier
            attempt = 10;
        }
        Log.i(TAG + " " + name, "add: " + attempt);
    }

    /**
     * True only when attempt equals maxCount exactly, not once it has gone past it.
     */
    public boolean isMaxCount() {
        if (attempt == maxCount) {
            Log.w(TAG + " " + name, "attempt is Max Count ");
        }
        return attempt == maxCount;
    }
}

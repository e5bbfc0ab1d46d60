/*
 * Reads and writes licence values as static calls on one private preferences file. Each call looks
 * the file up through the application context set in MdmApplication.onCreate. Every write commits
 * at once, and long values read as 0 when they have not been set.
 */
package ru.alleno.mdm.licensing.data.storage;

import android.content.Context;
import android.content.SharedPreferences;

import ru.alleno.mdm.MdmApplication;

/**
 * Licence values kept in one private preferences file of the application. String getters never
 * return null: a missing value reads as "".
 */
public class LicenseSharedPreferencesMDMWrapper {
    private static final String LICENSE_PREFS = "MdmLicensePreferences";
    private static final String LICENSE_KEY = "LICENSE_KEY";
    private static final String LICENSE_EXPIRATION_DATE = "LICENSE_EXPIRATION_DATE";
    private static final String EXPIRY_WITHOUT_CHECK_DATE = "EXPIRY_WITHOUT_CHECK_DATE";
    private static final String CHECK_INTERVAL_DATE = "CHECK_INTERVAL_DATE";
    private static final String NOTIFICATION_EXPIRY_WITHOUT_CHECK_DATE = "NOTIFICATION_EXPIRY_WITHOUT_CHECK_DATE";
    private static final String CHECK_COUNTER = "CHECK_COUNTER";
    private static final String ACTIVATION_CODE = "LICENSE_ACTIVATION_CODE";
    private static final String ACTIVATION_WORKER = "LICENSE_ACTIVATION_WORKER";

    /**
     * Fetched anew on each call; it needs MdmApplication.getAppContext to be ready, so it cannot
     * be used before the application is created.
     */
    private static SharedPreferences preferences() {
        return MdmApplication.getAppContext().getSharedPreferences(LICENSE_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Also covers a null default: a missing key with defaultValue null gives "" rather than null.
     */
    public static String read(String key, String defaultValue) {
        String value = preferences().getString(key, defaultValue);
        return value == null ? "" : value;
    }

    private static void write(String key, String value) {
        // commit() writes synchronously, so the value is on disk before the call returns.
        preferences().edit().putString(key, value).commit();
    }

    private static void write(String key, long value) {
        preferences().edit().putLong(key, value).commit();
    }

    /**
     * The code and the worker are stored in two separate commits; the only way to read them back
     * is read() with the raw key names.
     */
    public static void saveActivationCode(String activationCode, String worker) {
        write(ACTIVATION_CODE, activationCode);
        write(ACTIVATION_WORKER, worker);
    }

    public static void setLicenseKey(String licenseKey) {
        write(LICENSE_KEY, licenseKey);
    }

    public static String getLicenseKey() {
        return read(LICENSE_KEY, "");
    }

    public static void setLicenseExpirationDate(String expirationDate) {
        write(LICENSE_EXPIRATION_DATE, expirationDate);
    }

    public static String getLicenseExpirationDate() {
        return read(LICENSE_EXPIRATION_DATE, "");
    }

    public static void setExpiryWithoutCheckDate(long expiryWithoutCheckDate) {
        write(EXPIRY_WITHOUT_CHECK_DATE, expiryWithoutCheckDate);
    }

    /**
     * 0 means the value has never been set, since that is the default for every long value here.
     */
    public static long getExpiryWithoutCheckDate() {
        return preferences().getLong(EXPIRY_WITHOUT_CHECK_DATE, 0);
    }

    public static void setCheckIntervalDate(long checkIntervalDate) {
        write(CHECK_INTERVAL_DATE, checkIntervalDate);
    }

    public static long getCheckIntervalDate() {
        return preferences().getLong(CHECK_INTERVAL_DATE, 0);
    }

    public static void setNotificationExpiryWithoutCheckDate(long notificationExpiryWithoutCheckDate) {
        write(NOTIFICATION_EXPIRY_WITHOUT_CHECK_DATE, notificationExpiryWithoutCheckDate);
    }

    public static long getNotificationExpiryWithoutCheckDate() {
        return preferences().getLong(NOTIFICATION_EXPIRY_WITHOUT_CHECK_DATE, 0);
    }

    public static void setCheckCounter(long counter) {
        write(CHECK_COUNTER, counter);
    }

    public static long getCheckCounter() {
        return preferences().getLong(CHECK_COUNTER, 0);
    }
}

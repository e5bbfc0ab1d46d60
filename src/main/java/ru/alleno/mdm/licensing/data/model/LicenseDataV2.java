/*
 * Stores, validates and reports the device's license, with all of its state kept in
 * LicenseSharedPreferencesMDMWrapper rather than in the single enum instance. The save methods
 * take JSON text: saveLicenseInfo stores the key and expiry string, and saveLicenseCheckData turns
 * relative durations into absolute timestamps before storing them. checkLicense and
 * isMTOldLicenseDetected then judge the stored values, and getLicenseData packs them into a Gson
 * JsonObject. deleteLicenseInfo resets every stored field, including the activation code.
 */
package ru.alleno.mdm.licensing.data.model;

import android.util.Log;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import ru.alleno.mdm.licensing.data.storage.LicenseSharedPreferencesMDMWrapper;
import ru.alleno.mdm.utils.FLog;

public enum LicenseDataV2 {
    instance;

    private static final String TAG = "LicenseDataV2";
    private static final String TAG_LICENSE_KEY = "Key";
    private static final String TAG_LICENSE_VALID_UNTIL = "ValidUntil";
    private static final String TAG_EXPIRY_WITHOUT_CHECK = "ExpiryWithoutCheck";
    private static final String TAG_AUTO_VALIDATION_PERIOD = "AutoValidationPeriod";
    private static final String TAG_NOTIFICATION_EXPIRY_WITHOUT_CHECK = "NotificationExpiryWithoutCheck";
    private static final String TAG_COUNTER = "Counter";

    /**
     * Used to turn the minute count of NotificationExpiryWithoutCheck into milliseconds, so 60
     * minutes becomes 3,600,000.
     */
    private static final long MINUTE_IN_MILLISEC = 60 * 1000;

    /**
     * True only when a non-empty key is stored and the check timestamps are not both zero.
     */
    public boolean isMTOldLicenseDetected() {
        return (isLicenseInfoExists() && isLicenseCheckDataExists());
    }

    private boolean isLicenseInfoExists() {
        boolean isOk = true;

        String licenseKey = getLicenseKey();
        // license may not has a valid expirationDate or this date can
        // be "infinite" (license is not time limited and will always active)
        // so if licenseNumber set, any date value or empty value is valid
        String licenseExpirationDate = getStringExpirationDate();

        // Only the key decides the result here; the expiry string read above plays no part.
        if (licenseKey.isEmpty()) {
            isOk = false;
            FLog.INSTANCE.e(TAG, "initLicenseInfo: licenseInfo has not licenseKey");
        }
        return isOk;
    }

    private boolean isLicenseCheckDataExists() {
        boolean isOk = true;

        long expiryWithoutCheckDate = getExpiryWithoutCheck();
        long checkIntervalDate = getCheckInterval();
        long notificationExpiryWithoutCheckDate = getExpiryWithoutCheck();
        long checkCounter = getCheckCounter();

        // Zero is what clearLicenseInfoInSharedPreferences writes, so this catches a cleared
        // record.
        if (expiryWithoutCheckDate == 0 && notificationExpiryWithoutCheckDate == 0) {
            isOk = false;
            FLog.INSTANCE.e(TAG, "initLicenseCheckData: licenseData has not all fields");
        }
        return isOk;
    }

    public boolean saveLicenseCheckData(String licenseData) {
        boolean isOk = false;
        Log.i(TAG, "saveLicenseCheckData: " + licenseData);
        try {
            JSONObject licenseDataJson = new JSONObject(licenseData);
            // All three keys are required and nothing is written if any is missing; Counter is
            // optional.
            if (!licenseDataJson.has(TAG_NOTIFICATION_EXPIRY_WITHOUT_CHECK) || !licenseDataJson.has(TAG_AUTO_VALIDATION_PERIOD) || !licenseDataJson
                    .has(TAG_EXPIRY_WITHOUT_CHECK)) {
                return false;
            }
                long expiryWithoutCheckDate = licenseDataJson.getLong(TAG_EXPIRY_WITHOUT_CHECK);
                long checkIntervalDate = licenseDataJson.getLong(TAG_AUTO_VALIDATION_PERIOD);
                long notificationExpiryWithoutCheckDate = licenseDataJson.getLong(TAG_NOTIFICATION_EXPIRY_WITHOUT_CHECK);
                long currentTime = System.currentTimeMillis();
                // ExpiryWithoutCheck arrives as a duration in milliseconds and is stored as an
                // absolute time, so 86,400,000 received at time T is stored as T + 86,400,000.
                setExpiryWithoutCheck(expiryWithoutCheckDate + currentTime);
                // The check interval is stored as received, with no conversion.
                setCheckInterval(checkIntervalDate);
                // Reads back the expiry stored just above, so it must come after
                // setExpiryWithoutCheck. The value received is a number of minutes before that
                // expiry: with expiry E and 60 minutes, E - 3,600,000 is stored.
                notificationExpiryWithoutCheckDate = getExpiryWithoutCheck() - notificationExpiryWithoutCheckDate * MINUTE_IN_MILLISEC;
                setNotificationExpiryWithoutCheck(notificationExpiryWithoutCheckDate);
                if (licenseDataJson.has(TAG_COUNTER)) {
                    long checkCounter = licenseDataJson.getLong(TAG_COUNTER);
                    setCheckCounter(checkCounter);
                }
                isOk = true;
        } catch (Exception e) {
            Log.e(TAG, "saveLicenseCheckData error: " + e.getMessage());
            isOk = false;
        }
        return isOk;
    }

    public boolean saveLicenseInfo(String licenseInfo) {
        boolean isOk = false;
        Log.i(TAG, "saveLicenseInfo: " + licenseInfo);
        try {
            JSONObject licenseInfoJson = new JSONObject(licenseInfo);
            // Without Key nothing is stored and false is returned. A missing ValidUntil makes
            // getString throw, which is caught, so false is returned too.
            if (licenseInfoJson.has(TAG_LICENSE_KEY)) {

                // license may not has a valid expirationDate or this date can
                // be "infinite" (license is not time limited and will always active)
                // so if licenseNumber set, any date value or empty value is valid
                String expirationDate = licenseInfoJson.getString(TAG_LICENSE_VALID_UNTIL);
                String licenseKey = licenseInfoJson.getString(TAG_LICENSE_KEY);

                // A JSON null comes back from getString as the text "null". It is stored as Java
                // null rather than as that text.
                expirationDate = expirationDate.equals("null") ? null : expirationDate;
                setLicenseKey(licenseKey);
                setStringExpirationDate(expirationDate);
                JSONObject newLicenseInfoJson = new JSONObject();
                newLicenseInfoJson.put(TAG_LICENSE_KEY, licenseKey);
                if(expirationDate != null) {
                    newLicenseInfoJson.put(TAG_LICENSE_VALID_UNTIL, expirationDate);
                }

                isOk = true;
            }
        }  catch (Exception e) {
            FLog.INSTANCE.e(TAG, "saveLicenseInfo: error " + e.getMessage());
        }
        return isOk;
    }

    public void deleteLicenseInfo() {
        clearLicenseInfoInSharedPreferences();
    }

    /**
     * Leaves the key and date empty and all timestamps and the counter at zero.
     * isLicenseCheckDataExists and checkLicense then both fail.
     */
    private void clearLicenseInfoInSharedPreferences() {
        setLicenseKey("");
        setStringExpirationDate("");
        setExpiryWithoutCheck(0);
        setCheckInterval(0);
        setCheckCounter(0);
        setNotificationExpiryWithoutCheck(0);
        LicenseSharedPreferencesMDMWrapper.saveActivationCode("", "");
    }
    private void setLicenseKey(String licenseKey) {
        LicenseSharedPreferencesMDMWrapper.setLicenseKey(licenseKey);
    }

    public String getLicenseKey() {
        return LicenseSharedPreferencesMDMWrapper.getLicenseKey();
    }

    private void setStringExpirationDate(String expirationDate) {
        LicenseSharedPreferencesMDMWrapper.setLicenseExpirationDate(expirationDate);
    }

    public String getStringExpirationDate() {
        return LicenseSharedPreferencesMDMWrapper.getLicenseExpirationDate();
    }

    private void setExpiryWithoutCheck(long expiryWithoutCheckDate) {
        LicenseSharedPreferencesMDMWrapper.setExpiryWithoutCheckDate(expiryWithoutCheckDate);
    }

    public long getExpiryWithoutCheck() {
        return LicenseSharedPreferencesMDMWrapper.getExpiryWithoutCheckDate();
    }

    private void setCheckInterval(long checkIntervalDate) {
        LicenseSharedPreferencesMDMWrapper.setCheckIntervalDate(checkIntervalDate);
    }

    public long getCheckInterval() {
        return LicenseSharedPreferencesMDMWrapper.getCheckIntervalDate();
    }

    private void setNotificationExpiryWithoutCheck(long notificationExpiryWithoutCheckDate) {
        LicenseSharedPreferencesMDMWrapper.setNotificationExpiryWithoutCheckDate(notificationExpiryWithoutCheckDate);
    }

    public long getNotificationExpiryWithoutCheck() {
        return LicenseSharedPreferencesMDMWrapper.getNotificationExpiryWithoutCheckDate();
    }

    private void setCheckCounter(long counter) {
        LicenseSharedPreferencesMDMWrapper.setCheckCounter(counter);
    }

    public long getCheckCounter() {
        return LicenseSharedPreferencesMDMWrapper.getCheckCounter();
    }

    /**
     * Read-increment-write through the wrapper: a stored 4 becomes 5, and 5 is returned.
     */
    public long incrementCheckCounter() {
        long counter = getCheckCounter() + 1L;
        setCheckCounter(counter);
        return counter;
    }

    /**
     * Passes only with a non-empty key and an expiry that is empty or later than now.
     */
    public boolean checkLicense() {
        boolean isOk = true;

        String licenseNumber = getLicenseKey();
        if (licenseNumber.isEmpty()) {
            isOk = false;
        } else if(!checkExpirationDate()) {
            isOk = false;
        }

        return isOk;
    }

    private boolean checkExpirationDate() {
        boolean isOk = true;
        String stringDate = getStringExpirationDate();
        // An empty date means the license has no time limit, so it passes without any parsing.
        if (!stringDate.isEmpty()) {
            Date expirationDate = getExpirationDate();
            Date curDate = new Date();
            // Date.after is strict, so an expiry equal to the current instant already counts as
            // expired.
            if (!expirationDate.after(curDate)) {
                FLog.INSTANCE.e(TAG, "checkLicense:  License is expire " + stringDate);
                isOk = false;
            }
        }
        return isOk;
    }

    private Date getExpirationDate() {
        Date expirationDate;
        String stringDate = getStringExpirationDate();
        try {
            // The pattern has no zone, so the text is read in the device's default time zone.
            // parse(String) ignores any text after the seconds field.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            expirationDate = format.parse(stringDate);
        } catch (ParseException e) {
            // An unparseable date falls back to a date long past, so checkExpirationDate reports
            // the license as expired rather than throwing.
            FLog.INSTANCE.e(TAG, "checkLicense: Can not Convert to date : " + stringDate);
            // Date(int, int, int) counts years from 1900, so this is 1900-02-01
            expirationDate = new Date(0, 1, 1);
        }
        return expirationDate;
    }

    /**
     * Builds the object used to report the license. Timestamps are reported as stored (absolute
     * milliseconds), not as the durations received in saveLicenseCheckData.
     */
    public JsonObject getLicenseData() {
        JsonObject licenseDataJson = new JsonObject();

        String exchangeId = "";
        String licenseNumber = getLicenseKey();
        String stringDate = getStringExpirationDate();
        // A stored key with no date is reported as "unlimit". With neither key nor date, the empty
        // string is sent.
        if (stringDate.isEmpty() &&
                !licenseNumber.isEmpty()) {
            stringDate = "unlimit";
        }

        String worker = LicenseSharedPreferencesMDMWrapper.read("LICENSE_ACTIVATION_WORKER", "worker");

        try {
            licenseDataJson.addProperty("worker", worker);
            licenseDataJson.addProperty("exchangeId", exchangeId);
            licenseDataJson.addProperty("licenseNumber", licenseNumber);
            licenseDataJson.addProperty("expirationDate", stringDate);
            licenseDataJson.addProperty(TAG_COUNTER, getCheckCounter());
            licenseDataJson.addProperty(TAG_EXPIRY_WITHOUT_CHECK, getExpiryWithoutCheck());
            licenseDataJson.addProperty(TAG_AUTO_VALIDATION_PERIOD, getCheckInterval());
            licenseDataJson.addProperty(TAG_NOTIFICATION_EXPIRY_WITHOUT_CHECK, getNotificationExpiryWithoutCheck());
            licenseDataJson.addProperty(TAG_COUNTER, getCheckCounter());
        } catch (Exception e) {
            Log.e(TAG, "getLicenseData JSON error: " + e.getMessage());
        }
        return licenseDataJson;
    }
}

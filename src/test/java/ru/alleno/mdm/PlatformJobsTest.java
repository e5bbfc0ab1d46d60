/*
 * Exercises MdmContentProvider's platform paths against the servers field inherited from AppRun:
 * enrolment, device lookup, signing and auth tokens, licence storage, FTP data and the DataUpdater
 * broadcast. Writes go through update() with ContentValues built by values(). Reads go through
 * MdmLauncher.queryFirst, which returns the first column of the first row, or null when there is
 * no row. What the app sent is read back from servers.devices(), keyed by device id, and from the
 * log in servers.requests(). Signatures are verified with the public key the server recorded at
 * enrolment, so any test that needs that record has to call enroll first.
 */
package ru.alleno.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.alleno.mdm.MdmLauncher.PROVIDER;
import static ru.alleno.mdm.MdmLauncher.await;
import static ru.alleno.mdm.MdmLauncher.enroll;
import static ru.alleno.mdm.MdmLauncher.queryFirst;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Base64;
import java.util.List;

import ru.alleno.stubs.VendorServers;

@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest extends AppRun {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The selection and its arguments are always null here; which operation runs is chosen only by
     * the path segment appended to PROVIDER.
     */
    private void update(String path, ContentValues values) {
        resolver.update(Uri.withAppendedPath(PROVIDER, path), values, null, null);
    }

    /**
     * pairs is read as key, value, key, value, so values("GUID", "x") yields one entry, GUID=x. An
     * odd count makes pairs[i + 1] throw ArrayIndexOutOfBoundsException at the last key, and no
     * arguments yield empty ContentValues.
     */
    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            values.put(pairs[i], pairs[i + 1]);
        return values;
    }

    /**
     * Returns null for an id the server never enrolled, so callers that dereference the result
     * depend on enroll having succeeded.
     */
    private VendorServers.EnrolledDevice device(String id) {
        return servers.devices().get(id);
    }

    /**
     * The signature must be RSASSA-PSS with SHA-1, MGF1 over SHA-1, a 20-byte salt (the SHA-1
     * digest length) and trailer field 1. The data is taken as UTF-8 bytes and the signature as
     * standard Base64. A signature made over other data returns false, which the negative check in
     * the token test relies on.
     */
    private static boolean verifies(VendorServers.EnrolledDevice device, String data, String signature) throws Exception {
        Signature verifier = Signature.getInstance("RSASSA-PSS");
        verifier.setParameter(new PSSParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, 20, 1));
        verifier.initVerify(device.publicKey);
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(signature));
    }

    /**
     * GetLicense yields a single JSON text. After a successful enrolment its worker field holds
     * the enrolled worker; after a refused one it stays "worker", as the bad-code test shows.
     */
    private static String licenceWorker() {
        return JsonParser.parseString(queryFirst("GetLicense")).getAsJsonObject().get("worker").getAsString();
    }

    @Test
    public void enrollStoresTheDeviceIdWithTheGuidAsHardwareId() {
        // Stored before enroll, which sends it as HardwareId in the enrolment request the server
        // keeps. The ANDROID_ID set next is expected at the start of DeviceCharacteristic,
        // followed by CRLF.
        update("SetDeviceGUID", values("GUID", "3f2504e0-4f89-11d3-9a0c-0305e82c3301"));
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = enroll("CODE-1", "Ivanov");
        // enroll returns DeviceId._deviceId after the update, so this equality shows GetDeviceId
        // reads the same stored id.
        assertEquals(id, queryFirst("GetDeviceId"));
        assertEquals("3f2504e0-4f89-11d3-9a0c-0305e82c3301", device(id).enrollRequest.get("HardwareId").getAsString());
        assertEquals("Ivanov", device(id).enrollRequest.get("Worker").getAsString());
        assertTrue(device(id).enrollRequest.get("DeviceCharacteristic").getAsString().startsWith("ANDROID_ID:9774d56d682e549c\r\n"));
        // The key the server received has a 2048-bit modulus, so the app enrolled a 2048-bit RSA
        // key.
        assertEquals(2048, ((RSAPublicKey) device(id).publicKey).getModulus().bitLength());
        assertEquals("Ivanov", licenceWorker());
        // Error is empty after a success; on a refusal it holds the server's error code instead.
        assertEquals("", queryFirst("Error"));
        // Each log entry is method, host and path; this one shows that enrolment also fetched the
        // addresses list.
        assertTrue(servers.requests().contains("GET cp.vendor.example /addresses"));
    }

    @Test
    public void aBadActivationCodeGivesTheServersErrorAndStoresNoId() {
        // The server refuses this code: its error code is stored under Error, no device record is
        // created, and GetDeviceId yields null.
        enroll("WRONG", "Ivanov");
        assertEquals("ActivationCodeNotFound", queryFirst("Error"));
        assertTrue(servers.devices().isEmpty());
        assertNull(queryFirst("GetDeviceId"));
        assertEquals("worker", licenceWorker());
    }

    @Test
    public void clearDeviceIdLeavesNoId() {
        assertEquals(enroll("CODE-1", "Ivanov"), queryFirst("GetDeviceId"));
        // ClearDeviceId is a query path whose returned value is ignored; making the query clears
        // the stored id.
        queryFirst("ClearDeviceId");
        assertNull(queryFirst("GetDeviceId"));
    }

    @Test
    public void getDeviceGivesTheServersRecord() {
        String id = enroll("CODE-1", "Ivanov");
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(PROVIDER, "GetDevice"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("robolectric", cursor.getString(cursor.getColumnIndex("Name")));
            // Compared as strings, so the provider must hand on the server's RegistrationDate text
            // unchanged.
            assertEquals(device(id).registrationDate, cursor.getString(cursor.getColumnIndex("RegistrationDate")));
            assertEquals("Ivanov", cursor.getString(cursor.getColumnIndex("Worker")));
            assertEquals("Company One", cursor.getString(cursor.getColumnIndex("CurrentCompanyName")));
        }
    }

    @Test
    public void aDeviceTheServerDoesNotAcceptIsUnknown() {
        // No device id yet: the request goes unsigned.
        assertEquals("unknown", queryFirst("GetDevice"));
        // An id the server never gave: the token is refused.
        enroll("CODE-1", "Ivanov");
        // Overwrites the static id directly, so the next request is signed under an id the server
        // never issued. Both this case and having no id at all give "unknown".
        DeviceId._deviceId = "00000000-0000-0000-0000-000000000000";
        assertEquals("unknown", queryFirst("GetDevice"));
    }

    @Test
    public void signDataAndAuthTokenCarryTheDevicesSignature() throws Exception {
        String id = enroll("CODE-1", "Ivanov");
        // The update path stores a signature that a following SignData query reads back; the call
        // path below returns it in the Sign key of a Bundle instead.
        update("SignData", values("Data", "payload"));
        assertTrue(verifies(device(id), "payload", queryFirst("SignData")));

        Bundle extras = new Bundle();
        extras.putString("Data", "other");
        assertTrue(verifies(device(id), "other", resolver.call(PROVIDER, "SignData", null, extras).getString("Sign")));

        // The token has the form "token <id>:<signature>", the signature being over the Data
        // extra; cutting the prefix by its length leaves the Base64 signature.
        String token = resolver.call(PROVIDER, "CreateAuthToken", null, extras).getString("token");
        assertTrue(token.startsWith("token " + id + ":"));
        assertTrue(verifies(device(id), "other", token.substring(("token " + id + ":").length())));
        // The same signature fails against other data, so the token is bound to the exact text
        // that was signed.
        assertFalse(verifies(device(id), "changed", token.substring(("token " + id + ":").length())));
    }

    @Test
    public void licenceDataIsStoredReadAndDeleted() {
        // Stored under Key and ValidUntil; GetLicense exposes them as licenseNumber and
        // expirationDate.
        update("UpdateLicenseInfo", values("licenseInfo", "{\"Key\":\"LIC-42\",\"ValidUntil\":\"2030-01-01T00:00:00\"}"));
        update("UpdateLicenseCheckData", values("licenseCheckData",
                "{\"ExpiryWithoutCheck\":86400000,\"AutoValidationPeriod\":3600000,\"NotificationExpiryWithoutCheck\":30,\"Counter\":5}"));
        JsonObject licence = JsonParser.parseString(queryFirst("GetLicense")).getAsJsonObject();
        assertEquals("LIC-42", licence.get("licenseNumber").getAsString());
        assertEquals("2030-01-01T00:00:00", licence.get("expirationDate").getAsString());
        assertEquals(5, licence.get("Counter").getAsLong());
        assertEquals(3600000, licence.get("AutoValidationPeriod").getAsLong());
        // ExpiryWithoutCheck is read back rather than compared with the input. The notification
        // time is then 30 × 60000 below it, so for an expiry E it reads E − 1800000, and the input
        // 30 counts as minutes.
        long expiry = licence.get("ExpiryWithoutCheck").getAsLong();
        assertEquals(expiry - 30 * 60000, licence.get("NotificationExpiryWithoutCheck").getAsLong());

        // Takes empty values; afterwards the number and date read back as empty strings and
        // Counter as 0.
        update("DeleteLicense", new ContentValues());
        licence = JsonParser.parseString(queryFirst("GetLicense")).getAsJsonObject();
        assertEquals("", licence.get("licenseNumber").getAsString());
        assertEquals("", licence.get("expirationDate").getAsString());
        assertEquals(0, licence.get("Counter").getAsLong());
    }

    @Test
    public void ftpDataGivesTheAddressAndUser() {
        // Both argument and extras are null; the result carries only the keys checked below.
        Bundle result = resolver.call(PROVIDER, "GetFTPData", null, null);
        assertEquals("files.vendor.example", result.getString("FTPAddress"));
        assertEquals("service_user", result.getString("FTPUserName"));
    }

    @Test
    public void dataUpdaterPutsChangedCharacteristicsOnlyAndTellsAgentP2() throws Exception {
        String id = enroll("CODE-1", "Ivanov");
        ContentValues platform = new ContentValues();
        platform.put("PlatformVersion", "2.7.1");
        platform.put("DatabaseCapacity", 123456L);
        // DatabaseCapacity goes in as a long and comes back from the server's JSON as the same
        // number.
        update("UpdatePlatformInfo", platform);

        // An explicit intent naming DataUpdater by class and carrying no action, so the
        // deviceInfoBroadcasts filter never counts it.
        Intent updater = new Intent().setClassName(RuntimeEnvironment.getApplication(), DataUpdater.class.getName());
        RuntimeEnvironment.getApplication().sendBroadcast(updater);
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("MdmPreference", 0);
        // The updater works off the main thread, hence await. It waits for exactly one PUT of
        // device information and for the Device record to be stored in MdmPreference.
        await(() -> device(id).deviceInformationPuts == 1 && stored.contains("Device"));
        JsonObject info = JsonParser.parseString(device(id).deviceInformation).getAsJsonObject();
        assertEquals("2.7.1", info.get("PlatformVersion").getAsString());
        assertEquals(123456L, info.get("DatabaseCapacity").getAsLong());
        // After the PUT, the app broadcasts the DEVICEINFO action to the companion package named
        // by MdmActivity.AP_PACKAGE_NAME.
        await(() -> deviceInfoBroadcasts().size() == 1);
        assertEquals(MdmActivity.AP_PACKAGE_NAME, deviceInfoBroadcasts().get(0).getPackage());

        // Nothing changed: no second PUT, only the device record is fetched again once it is
        // older than its update period (the app reads the wall clock, so the record is aged).
        stored.edit().putLong("DeviceLastUpdate", 1).commit();
        // The second run finds the characteristics unchanged. With DeviceLastUpdate aged to 1, the
        // record is fetched again, which brings the number of device GETs to two.
        RuntimeEnvironment.getApplication().sendBroadcast(updater);
        await(() -> deviceGets() == 2);
        // Still a single PUT and a single DEVICEINFO broadcast from the two runs.
        assertEquals(1, device(id).deviceInformationPuts);
        assertEquals(1, deviceInfoBroadcasts().size());
    }

    /**
     * Counts log entries equal to the device endpoint's GET line exactly; an entry formatted any
     * other way is not counted.
     */
    private int deviceGets() {
        return (int) servers.requests().stream().filter("GET cp.vendor.example /api/MDMPlatform/Device"::equals).count();
    }

    /**
     * Scans every broadcast Robolectric recorded for the application and keeps only those with the
     * DEVICEINFO action.
     */
    private static List<Intent> deviceInfoBroadcasts() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "ru.alleno.action.DEVICEINFO".equals(intent.getAction()))
                .collect(java.util.stream.Collectors.toList());
    }
}

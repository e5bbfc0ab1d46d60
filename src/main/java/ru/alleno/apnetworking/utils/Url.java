/*
 * Holds the service addresses and API paths used by the networking code as public static fields
 * seeded from UrlDefaults, and lets a JSON object of overrides replace the mutable ones at
 * runtime. initializeUrls copies each non-empty override onto the matching non-final field by
 * reflection, persists the applied set to a private SharedPreferences file and to a text file in
 * the app's files directory, then calls the MDM content provider. initializeDefaultUrls reads both
 * stores back, logs if they differ, and replays the larger one through initializeUrls, so saved
 * overrides return after a restart. The fields are process-wide shared state.
 */
package ru.alleno.apnetworking.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Url {
    /**
     * Preferences file whose keys are Url field names and whose values are the overriding
     * addresses.
     */
    private static final String APP_PREFS = "PAAddresses";
    /**
     * File(dir, child) joins this under the files directory, giving a hidden file there.
     */
    private static final String ADDRESSES_FILE_NAME = "/.paaddresses";
    private static final String SEPARATOR = " = ";
    /**
     * Group 1 is greedy, so a line splits at its last separator: "A = b = c" gives key "A = b" and
     * value "c"; a line without " = " is skipped.
     */
    private final static Pattern ADDRESS_PATTERN =
            Pattern.compile(String.format(Locale.US, "^(.*)(?:%s)(.*)$", SEPARATOR), Pattern.CASE_INSENSITIVE);

    /**
     * Final, so initializeUrls never changes it; it refers to the same list object as
     * UrlDefaults.URLs.
     */
    public final static List<String> URLs = UrlDefaults.URLs;
    public final static String MDM_API = UrlDefaults.MDM_API;
    /**
     * Unlike the neighbouring MDM paths this one is not final, so a runtime override can replace
     * it.
     */
    public static String MDM_API_DEVICE = UrlDefaults.MDM_API_DEVICE;
    public static final String MDM_API_ENROLL = UrlDefaults.MDM_API_ENROLL;
    public static final String MDM_API_ADDRESSES = UrlDefaults.MDM_API_ADDRESSES;
    //===================================================================================
    public static String APONLINE_URL = UrlDefaults.APONLINE_URL; // для действий в APOnline
    public static String APDISK_URL = UrlDefaults.APDISK_URL; // для действий в APDisk
    public static String APEXCHANGE_URL = UrlDefaults.APEXCHANGE_URL; // для действий в APDisk
    // разрешение получать данные для отслеживания
    public static String GPS_TRACKING_PREF = UrlDefaults.GPS_TRACKING_PREF;
    // отправка координат
    public static String GPS_TRACKING_COORD = UrlDefaults.GPS_TRACKING_COORD;
    // обновление приложения
    public static String AUTOUPDATER_CHECK = UrlDefaults.AUTOUPDATER_CHECK;
    public static String AUTOUPDATER_CHECK_FORCE = UrlDefaults.AUTOUPDATER_CHECK_FORCE;
    public static String AUTOUPDATER_DIRECTORY = UrlDefaults.AUTOUPDATER_DIRECTORY;
    // данные по истечении времени действия ключа APDisk.TExchange
    public static String APDISK_TEXCHANGE_USAGE = UrlDefaults.APDISK_TEXCHANGE_USAGE;
    // доступ к контролю устройств
    public static String CONTROL_USAGE = UrlDefaults.CONTROL_USAGE;
    // отправка данных на сервис и получение каналов передачи данных из облака
    public static String APDISK_SEND_FILE_URL = UrlDefaults.APDISK_SEND_FILE_URL;
    // подтверждение загрузки данных обратно в облако
    public static String APDISK_SEND_FILE_COMPLETION = UrlDefaults.APDISK_SEND_FILE_COMPLETION;
    // подтверждение загрузки данных обратно в облако
    public static String APDISK_SEND_FILE_NAME = UrlDefaults.APDISK_SEND_FILE_NAME;

    public static String APDISK_GET_FILE_URL = UrlDefaults.APDISK_GET_FILE_URL;
    public static String APDISK_GET_FILE_COMPLETION = UrlDefaults.APDISK_GET_FILE_COMPLETION;
    //===================================================================================

    public static String MOCK_LOCATION_TOKEN = UrlDefaults.MOCK_LOCATION_TOKEN;
    public static String MOCK_LOCATION_API_URL = UrlDefaults.MOCK_LOCATION_API_URL;
    public static String MOCK_LOCATION_API_CHECK = UrlDefaults.MOCK_LOCATION_API_CHECK;
    public static String MOCK_LOCATION_SEND_APP = UrlDefaults.MOCK_LOCATION_SEND_APP;
    public static String MOCK_LOCATION_GET_APPS = UrlDefaults.MOCK_LOCATION_GET_APPS;

    //===================================================================================

    public static String FTP_ADDRESS = UrlDefaults.FTP_ADDRESS;
    public static String FTP_USERNAME = UrlDefaults.FTP_USERNAME;

    //===================================================================================
    public static String SCANNERPLUS_LICENSE_CHECK = UrlDefaults.SCANNERPLUS_LICENSE_CHECK;

    //===================================================================================

    public static String RESTORE_DEVICE = "api/mdm/restore";

    //===================================================================================

    private static void saveAddressesToFile(Context context, Map<String, String> addresses) {
        try {
            File addressesFile = new File(context.getFilesDir(), ADDRESSES_FILE_NAME);
            // FileWriter truncates, so the file holds only the last map written, one line per
            // entry in HashMap order.
            BufferedWriter writer = new BufferedWriter(new FileWriter(addressesFile));
            for (String addressName : addresses.keySet()) {
                writer.write(String.format(Locale.US, "%s%s%s", addressName, SEPARATOR, addresses.get(addressName)));
                writer.newLine();
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static JsonObject loadAddressesFromFile(Context context) {
        JsonObject addresses = new JsonObject();
        try {
            File addressesFile = new File(context.getFilesDir(), ADDRESSES_FILE_NAME);

            // A missing file raises FileNotFoundException, which is caught, so the method then
            // returns an empty object.
            BufferedReader reader = new BufferedReader(new FileReader(addressesFile));
            String line = reader.readLine();

            while (line != null){
                Matcher m = ADDRESS_PATTERN.matcher(line);
                // A repeated key replaces the earlier property, so the later line wins.
                if (m.find())
                    addresses.addProperty(m.group(1), m.group(2));

                line = reader.readLine();
            }

            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return addresses;
    }
    private static void saveAddressesToPrefs(Context context, Map<String, String> addresses) {
        // Keys absent from the map are kept, while the file is rewritten, so after several calls
        // the prefs can hold more entries than the file.
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).edit();
        for (String addressName : addresses.keySet())
            editor.putString(addressName, addresses.get(addressName));
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private static JsonObject loadAddressesFromPrefs(Context context) {
        JsonObject addresses = new JsonObject();
        Map<String, ?> prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : prefs.entrySet())
            addresses.addProperty(entry.getKey(), entry.getValue().toString());

        return addresses;
    }

    private static void notifyUrlsChanged(Context context) {
        Uri mdmProvider = Uri.parse("content://ru.alleno.mdm.MdmProvider/ReloadPAAddresses");
        // The provider's return value is ignored; this runs after both stores have been written.
        context.getContentResolver().call(mdmProvider, "ReloadPAAddresses", null, null);

    }

    public static void initializeUrls(Context context, JsonObject addresses) {
        Map<String, String> addressesMap = new HashMap<>();
        // getFields returns only public fields; the test below narrows them to static non-final
        // ones such as APDISK_URL or RESTORE_DEVICE.
        Field[] declaredFields = Url.class.getFields();
        for (Field field : declaredFields) {
            int mod = field.getModifiers();
            if ( !( Modifier.isFinal(mod) ) && Modifier.isStatic(mod) && Modifier.isPublic(mod) ) {
                JsonElement fieldValue = addresses.get(field.getName());
                // A missing, JSON null or empty value keeps the field's current value and is not
                // persisted: {"APDISK_URL": ""} leaves the default in place.
                if (fieldValue != null && !fieldValue.isJsonNull() && !fieldValue.getAsString().equals("")){
                    try {
                        addressesMap.put(field.getName(),fieldValue.getAsString());

                        // For a static field Field.set ignores its first argument, so the name
                        // passed there has no effect.
                        field.set(field.getName(), fieldValue.getAsString());
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Only applied values are saved, so unknown keys and final fields drop out: {"URLs": "x",
        // "FOO": "y"} saves nothing.
        saveAddressesToPrefs(context, addressesMap);
        saveAddressesToFile(context, addressesMap);
        notifyUrlsChanged(context);
    }

    public static void initializeDefaultUrls(Context context) {
        JsonObject prefsAddresses = loadAddressesFromPrefs(context);
        JsonObject fileAddresses = loadAddressesFromFile(context);

        // A mismatch is only logged; the choice below still proceeds.
        if (!prefsAddresses.equals(fileAddresses)) {
            Log.e("agentp2_mdm", "PA Addresses from prefs and file are different");
        }

        // Ties go to the file: with 3 entries in each, fileAddresses is used even if the values
        // differ.
        JsonObject addresses =
                prefsAddresses.entrySet().size() > fileAddresses.entrySet().size()
                        ? prefsAddresses
                        : fileAddresses;

        // Replaying re-applies the fields, rewrites both stores from the chosen set and notifies
        // the provider again.
        initializeUrls(context, addresses);
    }

}

/*
 * Gathers identifiers and hardware, OS, telephony, battery, display and storage facts about the
 * running Android device and turns them into text reports, a JSON SIM description and a metrics
 * object. One instance, built eagerly, is reached through getInstance. Most getters read Build
 * constants, secure settings, the TelephonyManager, sticky battery broadcasts or StatFs, and pass
 * the result through getString so that null becomes "". The report builders call those getters in
 * a fixed order and write one line per value. getUserCountry is the only network call: it runs an
 * HTTP request on a worker thread, waits for it, and reads the country name the worker stored in a
 * shared field.
 */
package ru.alleno.mdm.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.drakeet.support.toast.ToastCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.alleno.FileSystem.DictHelper;
import ru.alleno.mdm.MdmApp;
import ru.alleno.mdm.MdmContentProvider;
import ru.alleno.mdm.R;

/**
 * Apart from countryNameEN, nothing is kept between calls: each getter reads platform state afresh
 * every time it is called.
 */
public class DevInfo {

    /**
     * Built when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final DevInfo ourInstance = new DevInfo();

    /**
     * Endpoint queried by getUserCountry; its JSON reply is expected to hold a "country" object
     * with a "name_en" string.
     */
    private final String GEOCODING_ADDRESS = "http://api.sypexgeo.net/";
    /**
     * Name of the private SharedPreferences file read by getDeviceIdAsAndroidID; on Q and later, a
     * non-empty value stored there under RESTORED_DEVICE_KEY replaces ANDROID_ID as the device id.
     */
    public final String RESTORED_DEVICE = "RestoredDevice";
    public final String RESTORED_DEVICE_KEY = "restoredDeviceId";
    /**
     * Written by the worker thread in getUserCountry and read by the caller after join. It starts
     * as "" and keeps the last name that was parsed successfully, so a call whose request fails
     * returns the older result.
     */
    private String countryNameEN = "";

    //------------------------------------------------------------------------------------

    private DevInfo() { }

    public static DevInfo getInstance() {
        return ourInstance;
    }

    //------------------------------------------------------------------------------------

    private String getString(String s) {
        // Turns a nullable platform value into "", so every getter built on it returns a non-null
        // string and the report builders can format it without null checks.
        if (s == null)
            return "";
        return s;
    }

    public String getAndroidID(Context context) {
        return getString(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }
    public String getBoard() {
        return getString(Build.BOARD);
    }
    public String getBootLoader() {
        return getString(Build.BOOTLOADER);
    }
    public String getBrand() {
        return getString(Build.BRAND);
    }
    public String getCPUABI() {
        return getString(Build.CPU_ABI);
    }
    public String getCPUABI2() {
        return getString(Build.CPU_ABI2);
    }
    public String getDevice() {
        return getString(Build.DEVICE);
    }
    public String getDisplay() {
        return getString(Build.DISPLAY);
    }
    public String getFingerprint() {
        return getString(Build.FINGERPRINT);
    }
    public String getHardware() {
        return getString(Build.HARDWARE);
    }
    public String getID() {
        return getString(Build.ID);
    }
    public String getManufacturer() {
        return getString(Build.MANUFACTURER);
    }
    public String getModel() {
        return getString(Build.MODEL);
    }
    public String getProduct() {
        return getString(Build.PRODUCT);
    }
    public String getTags() {
        return getString(Build.TAGS);
    }
    public String getType() {
        return getString(Build.TYPE);
    }
    public String getRelease() {
        return getString(Build.VERSION.RELEASE);
    }
    public String getCodename() {
        return getString(Build.VERSION.CODENAME);
    }
    public String getIncremental() {
        return getString(Build.VERSION.INCREMENTAL);
    }
    public String getSDK() {
        return getString(Build.VERSION.SDK);
    }
    public int getAPI() {
        return Build.VERSION.SDK_INT;
    }
    /**
     * getIdentifier returns 0 when no framework dimension with this name exists; in that case 0 is
     * returned rather than calling getDimensionPixelSize with an invalid id.
     */
    public int getSystemButtonsHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Three model and brand pairs return fixed strings; every other device reads the ro.serialno
     * system property. Any exception, including a failed reflective lookup, leaves serial null, so
     * the result is "".
     */
    public String getSN() {
        String serial = null;
        try {
            // these models get a fixed serial number
            if (Build.MODEL.equalsIgnoreCase("P72g") && Build.BRAND.equalsIgnoreCase("DNS")) {
                return "DNSSERIAL";
            } else if (Build.MODEL.equalsIgnoreCase("P72g") && Build.BRAND.equalsIgnoreCase("AirTab")) {
                return "DNSSERIAL";
            } else if (Build.MODEL.equalsIgnoreCase("DIGMA iDsD10 3G") && Build.BRAND.equalsIgnoreCase("rk30sdk")) {
                return "DIGMASERIAL";
            } else {
                // android.os.SystemProperties is not public API, so its static get(String) is
                // reached through reflection; the class object passed as receiver is ignored by
                // invoke because the method is static.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                serial = (String) get.invoke(c, "ro.serialno");
            }
        } catch (Exception ignored) {}

        return getString(serial);
    }

    /**
     * Same reflective read as getSN, applied to the baseband version property; the result is ""
     * when the property is absent or the lookup throws.
     */
    public String getRadio() {
        String radio = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            radio = (String) get.invoke(c, "gsm.version.baseband");
        } catch (Exception ignored) {}

        return getString(radio);
    }

    @SuppressWarnings("HardwareIds")
    public String getBluetoothMAC(Context context) {
        // Below API level S_V2 the address comes from the "bluetooth_address" secure setting; from
        // S_V2 on the method returns "" without any query.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2 ? getString(Settings.Secure.getString(context.getContentResolver(), "bluetooth_address")) : "";
    }

    /**
     * Scans all network interfaces for the one named wlan0 and formats its hardware address as
     * uppercase hex pairs separated by colons.
     */
    public String getWiFiMAC() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    // If the matching interface has no readable hardware address, the search ends
                    // here with "" instead of the fallback string at the end.
                    if (macBytes == null) return "";

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte, negative ones included, prints as two unsigned hex digits.
                        // For bytes 0x02, 0x1A, 0xFF the builder holds "02:1A:FF:", and the
                        // trailing colon is removed next.
                        res1.append(String.format("%02X:", b));
                    }

                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception ignored) {}
        // Reached when there is no wlan0 interface or when enumerating the interfaces throws; this
        // fixed constant is returned instead of "".
        return "02:00:00:00:00:00";
    }

    public String getKernel() {
        // Kernel version as reported by the JVM "os.version" system property.
        return getString(System.getProperty("os.version"));
    }

    public String getExternalDir() {
        String externalDevice = null;
        // Only a mounted primary external storage yields a path. Any other state, including
        // read-only, leaves externalDevice null, so the method returns "".
        final boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (externalStorageAvailable)
            externalDevice = Environment.getExternalStorageDirectory().getAbsolutePath();
        return getString(externalDevice);
    }

    public String getDeviceID(Context context) {
        // From Q on, the id is the restored value or ANDROID_ID; earlier versions use the
        // telephony device id.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getDeviceIdAsAndroidID(context) : getDeviceIdAsIMEI(context);
    }

    /**
     * @return IMEI if possible and android id otherwise
     */
    @SuppressLint("HardwareIds")
    private String getDeviceIdAsIMEI(Context context) {
        // The few models listed below use ANDROID_ID directly. All other devices ask
        // TelephonyManager for the device id, and only when READ_PHONE_STATE has been granted.
        String DevID = null;

        if (Build.MODEL.equalsIgnoreCase("HTC Flyer P510e") || Build.MODEL.equalsIgnoreCase("HTC Flyer")
                || Build.MODEL.equalsIgnoreCase("TM-9738W")
                || Build.MODEL.equalsIgnoreCase("TM-7038W")
                || Build.MODEL.equalsIgnoreCase("TM-7037W")) {
            DevID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int res = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE);
            if (res == PackageManager.PERMISSION_GRANTED)
                DevID = tManager.getDeviceId();
        }

        // When the permission is missing or the platform returns null, a constant 15-character
        // string of zeros is returned, so this path never yields null.
        if (DevID == null)
            DevID = "000000000000000";

        return DevID;
    }

    /**
     * @return restoredDeviceId if it isn't empty otherwise android id
     */
    @SuppressLint("HardwareIds")
    private String getDeviceIdAsAndroidID(Context context) {
        // A previously stored id in the RESTORED_DEVICE preferences takes priority. It is replaced
        // only when empty, which includes a missing key, because the default passed here is "".
        final SharedPreferences sPreferences = context.getSharedPreferences(RESTORED_DEVICE, Context.MODE_PRIVATE);
        String DevID = sPreferences.getString(RESTORED_DEVICE_KEY, "");

        if (DevID != null && DevID.isEmpty()) {
            // Falls back to ANDROID_ID, and to the constant zero string if that is null as well.
            DevID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (DevID == null)
                DevID = "000000000000000";
        }

        return DevID;
    }

    /**
     * Checks the last digit of an all-digit string as a Luhn check digit over the digits before
     * it. null and "" are rejected at once. getIMEI passes only strings that matched ^[0-9]+$; a
     * non-digit would make replaceMap.get return null, and unboxing that null would throw.
     */
    private static boolean checkIMEI(String IMEI){
        if (IMEI == null)
            return false;
        else if (IMEI.equals(""))
            return false;

        int lastNum = IMEI.charAt(IMEI.length() - 1) - '0';
        int[] arr = new int[IMEI.length() - 1];

        for (int i = 0; i < arr.length; i++)
            arr[i] = IMEI.charAt(i) - '0';

        // Maps each digit d to the digit sum of 2d; for example 7 becomes 14, which becomes 1+4 =
        // 5.
        Map<Integer, Integer> replaceMap = new HashMap<>();
        replaceMap.put(0, 0);
        replaceMap.put(1, 2);
        replaceMap.put(2, 4);
        replaceMap.put(3, 6);
        replaceMap.put(4, 8);
        replaceMap.put(5, 1);
        replaceMap.put(6, 3);
        replaceMap.put(7, 5);
        replaceMap.put(8, 7);
        replaceMap.put(9, 9);

        // n collects the digits at odd 1-based positions unchanged, and m the doubled and reduced
        // digits at even positions. A 14-digit payload gives 7 entries to each array, a 10-digit
        // payload 5 to each.
        int[] n = new int[arr.length - arr.length / 2];
        int[] m = new int[arr.length / 2];

        for (int i = 1; i <= arr.length; i++)
            if (i % 2 == 0)
                m[(i - 1) / 2] = replaceMap.get(arr[i - 1]);
            else
                n[(i - 1) / 2] = arr[i - 1];

        int sum = 0;
        for (int l : m)
            sum += l;
        for (int i : n)
            sum += i;

        // The check digit is whatever brings the sum up to the next multiple of ten. Example
        // "79927398713": the odd positions give 7+9+7+9+7 = 39, the even digits 9,2,3,8,1 map to
        // 9+4+6+7+2 = 28, the sum is 67, and 70 − 67 = 3 matches the last digit, so the result is
        // true.
        if (sum % 10 == 0)
            return lastNum == 0;
        else
            return (sum / 10) * 10 + 10 - sum == lastNum;
    }

    /**
     * Returns a validated IMEI or "". The listed model and manufacturer pairs always get "". Other
     * devices read ANDROID_ID on Q and later, or the telephony device id before Q when
     * READ_PHONE_STATE has been granted.
     */
    public String getIMEI(Context context) {
        String sn;

        // Each branch compares both the model and the manufacturer, ignoring case. Adding a device
        // means adding one more pair here; none of the listed devices reach the TelephonyManager
        // query.
        if (Build.MODEL.equalsIgnoreCase("TEXET") && Build.MANUFACTURER.equalsIgnoreCase("TEXET")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("S4004M") && Build.MANUFACTURER.equalsIgnoreCase("DNS")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("Digma iDj7 3G") && Build.MANUFACTURER.equalsIgnoreCase("unknown")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("GOCLEVER TAB M723G") && Build.MANUFACTURER.equalsIgnoreCase("HA9TSGOCLEVER3")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("PMP7880D3G") && Build.MANUFACTURER.equalsIgnoreCase("rockchip")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("IdeaTab A3000-H") && Build.MANUFACTURER.equalsIgnoreCase("LENOVO")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("M93") && Build.MANUFACTURER.equalsIgnoreCase("DNS")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("Lenovo A830") && Build.MANUFACTURER.equalsIgnoreCase("LENOVO")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("RMP-520") && Build.MANUFACTURER.equalsIgnoreCase("ALPS")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("Yummy-Duo") && Build.MANUFACTURER.equalsIgnoreCase("Highscreen")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("R9020") && Build.MANUFACTURER.equalsIgnoreCase("unknown")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("MediaPad 10 FHD") && Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("NT-3801P") && Build.MANUFACTURER.equalsIgnoreCase("alps")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("IQ442 Quad") && Build.MANUFACTURER.equalsIgnoreCase("Fly")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("IQ4410 Quad") && Build.MANUFACTURER.equalsIgnoreCase("Fly")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("iDnD7") && Build.MANUFACTURER.equalsIgnoreCase("Digma")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("S5301Q") && Build.MANUFACTURER.equalsIgnoreCase("WST")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("Philips W8510") && Build.MANUFACTURER.equalsIgnoreCase("Philips")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("LG-E455") && Build.MANUFACTURER.equalsIgnoreCase("LGE")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("K019") && Build.MANUFACTURER.equalsIgnoreCase("asus")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("Lenovo A316i") && Build.MANUFACTURER.equalsIgnoreCase("LENOVO")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("W732") && Build.MANUFACTURER.equalsIgnoreCase("Philips")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("AP-705") && Build.MANUFACTURER.equalsIgnoreCase("ASSISTANT")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("K01N") && Build.MANUFACTURER.equalsIgnoreCase("asus")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("Play Three v4.0") && Build.MANUFACTURER.equalsIgnoreCase("Pixus")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("K012") && Build.MANUFACTURER.equalsIgnoreCase("asus")) {
            sn = "";
        } else if (Build.MODEL.equalsIgnoreCase("Lenovo A328") && Build.MANUFACTURER.equalsIgnoreCase("LENOVO")) {
            sn = "";
        } else {
            @SuppressLint({"MissingPermission"}) TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            sn = "";

            // On Q and later ANDROID_ID is read instead. It passes the check below only if it
            // happens to be all digits with a valid check digit.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
                sn = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                sn = telephonyManager.getDeviceId();

            // The digit-only match runs before checkIMEI, so checkIMEI never sees letters. Null,
            // non-numeric values and values that fail the check digit all become "".
            if (!((sn == null || sn.matches("^[0-9]+$")) && DevInfo.checkIMEI(sn)))
                sn = "";
        }

        return sn;
    }

    /**
     * The SIM serial is read only before Q and only with READ_PHONE_STATE; otherwise, or when the
     * platform returns null, the result is "".
     */
    private String getSimSerialNumber(Context context) {
        String ssn = null;
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            ssn = tManager.getSimSerialNumber();

        return getString(ssn);
    }

    private String getPhoneNumber(Context context) {
        String ln = null;
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            ln = tManager.getLine1Number();

        return getString(ln);
    }

    private String getOperator(Context context) {
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The network operator name needs no permission check here and is read on every API level.
        return getString(tManager.getNetworkOperatorName());
    }

    public boolean isCharging(Context context) {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last intent without subscribing, so there is nothing to unregister.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Only the CHARGING status counts; FULL or a missing extra (-1) gives false.
        return intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    public int getBatteryLevel(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Converts the raw level to a percentage with integer division: level 45 on scale 50 gives
        // 90. If either extra is missing, the result is -1.
        return level != -1 && scale != -1 ? level * 100 / scale : -1;
    }

    public UUID getUUIDDeviceID(Context context) {
        // The GUID string comes from MdmApp; UUID.fromString throws IllegalArgumentException if
        // that text is not in standard UUID form.
        String deviceGUID = MdmApp.GetDeviceGUID(context);
        return UUID.fromString(deviceGUID);
    }

    public int getDisplayWidth(Context context) {
        // Width in pixels of the default display, obtained through the WindowManager.
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    public int getDisplayHeight(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }

    public DisplayMetrics getDisplayMetrics(Context context) {
        return SystemInfo.getDisplayMetrics(context);
    }

    public int getDisplayDensity(Context context) {
        return getDisplayMetrics(context).densityDpi;
    }

    /**
     * Builds an array holding one JSON object for the SIM. getSimSerialNumber returns "" rather
     * than null, so the object is added even when no SIM data could be read, and its fields are
     * then empty.
     */
    public JSONArray simcardsInfo(Context context) {
        JSONArray simCards = new JSONArray();
        JSONObject simCard = new JSONObject();
        try {
            if (getSimSerialNumber(context) != null) {
                simCard.put("Number", getSimSerialNumber(context));
                simCard.put("PhoneNumber", getPhoneNumber(context));
                simCard.put("Operator", getOperator(context));
                simCards.put(simCard);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return simCards;
    }

    public String getMobileTradeVersion(Context context) {
        // The context is not used; the value is the static applicationConfigName of
        // MdmContentProvider, or "" if that is null.
        return getString(MdmContentProvider.applicationConfigName);
    }
    /**
     * Total size in bytes of the file system holding the app's data directory, as block size times
     * block count: 4096 × 2,000,000 = 8,192,000,000. Returns 0 if the package info cannot be
     * found.
     */
    public long getCarrierCapacity(Context context) {
        PackageManager pm = context.getPackageManager();
        long size = 0;
        StatFs stat = null;

        try {
            stat = new StatFs(pm.getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (stat != null) {
            // Both factors are long, so the product of a large volume does not overflow as an int
            // would.
            size = stat.getBlockSizeLong() * stat.getBlockCountLong();
        }
        return size;
    }

    public long getSDCapacity() {
        long externalSize = 0;
        // Total size in bytes of the primary external storage volume; 0 when StatFs reports no
        // blocks.
        StatFs externalStat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        if (externalStat.getBlockCountLong() > 0)
            externalSize = externalStat.getBlockSizeLong() * externalStat.getBlockCountLong();
        return externalSize;
    }

    /**
     * Blocks the caller until a worker thread has queried the geocoding endpoint. It returns the
     * English country name, or the previously stored name (initially "") if the request fails, or
     * null if the waiting thread is interrupted.
     */
    public String getUserCountry(final Context context) {

        // The HTTP call runs on its own thread, so the network I/O never happens on the calling
        // thread, although the caller still waits for it in join.
        Thread requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();

                Request request;
                Response response;

                try {
                    request = new Request.Builder()
                            .url(GEOCODING_ADDRESS)
                            .build();
                    response = client.newCall(request).execute();

                    if (response.isSuccessful()) {
                        // If the body lacks the "country" object or its "name_en" key, a
                        // JSONException is thrown and caught below, leaving countryNameEN
                        // unchanged.
                        JSONObject jsonPredict = new JSONObject(response.body().string());
                        JSONObject jsonCountry = jsonPredict.getJSONObject("country");
                        countryNameEN = jsonCountry.getString("name_en");
                        response.body().close();
                    } else {
                        // A toast needs a thread with a message loop: it is shown from the main one.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ToastCompat.makeText(context, DictHelper.GetStringByResId(context, R.string.device_send_dialog_message_check_connection), Toast.LENGTH_LONG).show();
                            }
                        });
                        // Logs the status code of the network response that failed.
                        Log.e("agentp2_support", String.format(Locale.US, "HTTP error occurred while sending request: %d", response.networkResponse().code()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        requestThread.start();

        String result = null;
        try {
            // join makes the worker's write to countryNameEN visible here before the field is
            // read.
            requestThread.join();
            result = countryNameEN;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Plain-text summary with one "LABEL: value" line per getter. Only the ANDROID_ID line ends in
     * \r\n; the rest end in \n.
     */
    public String getDeviceInfo(Context context) {
        String infoMsg = "";
        infoMsg += String.format(Locale.US, "ANDROID_ID: %s\r\n", getAndroidID(context));
        infoMsg += String.format(Locale.US, "BOARD: %s\n", getBoard());
        infoMsg += String.format(Locale.US, "BOOTLOADER: %s\n", getBootLoader());
        infoMsg += String.format(Locale.US, "BRAND: %s\n", getBrand());
        infoMsg += String.format(Locale.US, "CPU_ABI: %s\n", getCPUABI());
        infoMsg += String.format(Locale.US, "CPU_ABI2: %s\n", getCPUABI2());
        // The DEVICE label carries getDeviceID (restored id, ANDROID_ID or telephony id), not
        // Build.DEVICE.
        infoMsg += String.format(Locale.US, "DEVICE: %s\n", getDeviceID(context));
        infoMsg += String.format(Locale.US, "DISPLAY: %s\n", getDisplay());
        infoMsg += String.format(Locale.US, "FINGERPRINT: %s\n", getFingerprint());
        infoMsg += String.format(Locale.US, "HARDWARE: %s\n", getHardware());
        infoMsg += String.format(Locale.US, "ID: %s\n", getID());
        infoMsg += String.format(Locale.US, "MANUFACTURER: %s\n", getManufacturer());
        infoMsg += String.format(Locale.US, "MODEL: %s\n", getModel());
        infoMsg += String.format(Locale.US, "PRODUCT: %s\n", getProduct());
        infoMsg += String.format(Locale.US, "TAGS: %s\n", getTags());
        infoMsg += String.format(Locale.US, "TYPE: %s\n", getType());
        infoMsg += String.format(Locale.US, "VERSION.RELEASE: %s\n", getRelease());
        infoMsg += String.format(Locale.US, "VERSION.CODENAME: %s\n", getCodename());
        infoMsg += String.format(Locale.US, "VERSION.INCREMENTAL: %s\n", getIncremental());
        infoMsg += String.format(Locale.US, "VERSION.SDK: %s\n", getSDK());
        infoMsg += String.format(Locale.US, "SN: %s\n", getSN());
        infoMsg += String.format(Locale.US, "RADIO: %s\n", getRadio());
        infoMsg += String.format(Locale.US, "BTMAC: %s\n", getBluetoothMAC(context));
        infoMsg += String.format(Locale.US, "WIFIMAC: %s\n", getWiFiMAC());
        infoMsg += String.format(Locale.US, "KERNEL: %s\n", getKernel());
        return infoMsg;
    }

    /**
     * Contains the same fields as getDeviceInfo, with every line ending in \r\n, then adds
     * telephony, charging, UUID, display, version and storage values. A malformed stored GUID
     * makes getUUIDDeviceID throw, which aborts the whole report.
     */
    public String getFullDeviceInfo(Context context) {
        String infoMsg = "";
        infoMsg += String.format(Locale.US, "ANDROID_ID: %s\r\n", getAndroidID(context));
        infoMsg += String.format(Locale.US, "BOARD: %s\r\n", getBoard());
        infoMsg += String.format(Locale.US, "BOOTLOADER: %s\r\n", getBootLoader());
        infoMsg += String.format(Locale.US, "BRAND: %s\r\n", getBrand());
        infoMsg += String.format(Locale.US, "CPU_ABI: %s\r\n", getCPUABI());
        infoMsg += String.format(Locale.US, "CPU_ABI2: %s\r\n", getCPUABI2());
        infoMsg += String.format(Locale.US, "DEVICE: %s\r\n", getDeviceID(context));
        infoMsg += String.format(Locale.US, "DISPLAY: %s\r\n", getDisplay());
        infoMsg += String.format(Locale.US, "FINGERPRINT: %s\r\n", getFingerprint());
        infoMsg += String.format(Locale.US, "HARDWARE: %s\r\n", getHardware());
        infoMsg += String.format(Locale.US, "ID: %s\r\n", getID());
        infoMsg += String.format(Locale.US, "MANUFACTURER: %s\r\n", getManufacturer());
        infoMsg += String.format(Locale.US, "MODEL: %s\r\n", getModel());
        infoMsg += String.format(Locale.US, "PRODUCT: %s\r\n", getProduct());
        infoMsg += String.format(Locale.US, "TAGS: %s\r\n", getTags());
        infoMsg += String.format(Locale.US, "TYPE: %s\r\n", getType());
        infoMsg += String.format(Locale.US, "VERSION.RELEASE: %s\r\n", getRelease());
        infoMsg += String.format(Locale.US, "VERSION.CODENAME: %s\r\n", getCodename());
        infoMsg += String.format(Locale.US, "VERSION.INCREMENTAL: %s\r\n", getIncremental());
        infoMsg += String.format(Locale.US, "VERSION.SDK: %s\r\n", getSDK());
        infoMsg += String.format(Locale.US, "SN: %s\r\n", getSN());
        infoMsg += String.format(Locale.US, "RADIO: %s\r\n", getRadio());
        infoMsg += String.format(Locale.US, "BTMAC: %s\r\n", getBluetoothMAC(context));
        infoMsg += String.format(Locale.US, "WIFIMAC: %s\r\n", getWiFiMAC());
        infoMsg += String.format(Locale.US, "KERNEL: %s\r\n", getKernel());
        infoMsg += String.format(Locale.US, "IMEI: %s\r\n", getIMEI(context));
        infoMsg += String.format(Locale.US, "SIM_SN: %s\r\n", getSimSerialNumber(context));
        infoMsg += String.format(Locale.US, "PHONE_NUMBER: %s\r\n", getPhoneNumber(context));
        infoMsg += String.format(Locale.US, "OPERATOR: %s\r\n", getOperator(context));
        infoMsg += String.format(Locale.US, "CHARGING: %b\r\n", isCharging(context));
        infoMsg += String.format(Locale.US, "UUID: %s\r\n", getUUIDDeviceID(context));
        infoMsg += String.format(Locale.US, "DISPLAY_WIDTH: %d\r\n", getDisplayWidth(context));
        infoMsg += String.format(Locale.US, "DISPLAY_HEIGHT: %d\r\n", getDisplayHeight(context));
        infoMsg += String.format(Locale.US, "DISPLAY_DENSITY: %d\r\n", getDisplayDensity(context));
        infoMsg += String.format(Locale.US, "MT_VERSION: %s\r\n", getMobileTradeVersion(context));
        infoMsg += String.format(Locale.US, "CARRIER_CAPACITY: %d\r\n", getCarrierCapacity(context));
        infoMsg += String.format(Locale.US, "SD_CAPACITY: %d\r\n", getSDCapacity());
        return infoMsg;
    }

    /**
     * User-facing variant whose labels come from localized string resources through DictHelper. It
     * covers model, manufacturer, phone identifiers, UUID and both MAC addresses.
     */
    public String getUserDeviceInfo(Context context) {
        String infoMsg = "";
        infoMsg += String.format(Locale.US, "%s: %s\r\n", DictHelper.GetStringByResId(context, R.string.deviceInfo_model), getModel());
        infoMsg += String.format(Locale.US, "%s: %s\r\n", DictHelper.GetStringByResId(context, R.string.deviceInfo_manufacturer), getManufacturer());
        infoMsg += String.format(Locale.US, "%s: %s\r\n", DictHelper.GetStringByResId(context, R.string.deviceInfo_imei), getIMEI(context));
        infoMsg += String.format(Locale.US, "%s: %s\r\n", DictHelper.GetStringByResId(context, R.string.deviceInfo_sim_serial), getSimSerialNumber(context));
        infoMsg += String.format(Locale.US, "%s: %s\r\n", DictHelper.GetStringByResId(context, R.string.deviceInfo_telephone_number), getPhoneNumber(context));
        infoMsg += String.format(Locale.US, "%s: %s\r\n", DictHelper.GetStringByResId(context, R.string.deviceInfo_operator), getOperator(context));
        infoMsg += String.format(Locale.US, "%s: %s\r\n",DictHelper.GetStringByResId(context, R.string.deviceInfo_uuid), getUUIDDeviceID(context));
        infoMsg += String.format(Locale.US, "%s: %s\r\n", DictHelper.GetStringByResId(context, R.string.deviceInfo_bt_mac), getBluetoothMAC(context));
        infoMsg += String.format(Locale.US, "%s: %s\r\n", DictHelper.GetStringByResId(context, R.string.deviceInfo_wifi_mac), getWiFiMAC());

        return infoMsg;
    }

    /**
     * Short report that puts manufacturer and model on one line; line endings mix \n and \r\n as
     * written.
     */
    public String getSupportDeviceInfo(Context context) {
        String infoMsg = "";
        infoMsg += String.format(Locale.US, "MODEL: %s %s\n", getManufacturer(), getModel());
        infoMsg += String.format(Locale.US, "ANDROID_ID: %s\r\n", getAndroidID(context));
        infoMsg += String.format(Locale.US, "IMEI: %s\r\n", getIMEI(context));
        infoMsg += String.format(Locale.US, "SN: %s\n", getSN());
        infoMsg += String.format(Locale.US, "BTMAC: %s\n", getBluetoothMAC(context));
        infoMsg += String.format(Locale.US, "WIFIMAC: %s\n", getWiFiMAC());
        infoMsg += String.format(Locale.US, "ID: %s\n", getID());
        infoMsg += String.format(Locale.US, "UUID: %s\n", getUUIDDeviceID(context));
        return infoMsg;
    }

    /**
     * Returns an empty object unless exactly four elements are given. Elements 2, 3 and 0 are
     * stored under the three Cyrillic keys, and element 1 is not read. A JSONException keeps
     * whichever keys were already added.
     */
    public static JSONObject getInfoForMetrics(String[] modelInfo) {
        JSONObject eventProperties = new JSONObject();

        if (modelInfo == null || modelInfo.length != 4) {
            return eventProperties;
        }

        try {
            eventProperties.put("Сотрудник", modelInfo[2]);
            eventProperties.put("Компания", modelInfo[3]);
            eventProperties.put("Модель", modelInfo[0]);
        } catch (JSONException ignored) {
        }

        return eventProperties;
    }

    /**
     * True only when the manufacturer matches, the UI version property read through
     * getSystemProperty contains "12", and the API level is R or higher. The substring test
     * accepts "12" anywhere, so both "V12" and "V125" pass.
     */
    public static boolean isXiaomiWithMIUI12OnAndroid11OrMore() {
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            String miuiVersionName = getSystemProperty("ro.miui.ui.version.name");
            if (miuiVersionName != null && miuiVersionName.contains("12") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return true;
            }
        }
        return false;
    }

    // Reads a system property through the getprop command.
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;

        try {
            // Runs getprop as a child process and returns only the first line of its output.
            // readLine gives null when nothing is printed, and an IOException from exec or from
            // reading also returns null.
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            // Runs on every path, so the reader is closed even if readLine throws; closing an
            // already closed BufferedReader again has no effect.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

}

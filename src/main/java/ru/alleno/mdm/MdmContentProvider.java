/*
 * Exposes the MDM agent's functions to other apps through Android's ContentProvider interface.
 * call() picks a branch by method name and reads its inputs from the extras Bundle. query() and
 * update() pick a branch by the URI path matched in uriMatcher. call() always returns a fresh
 * Bundle, which stays empty or partly filled when a method is unknown or a step fails. query()
 * answers with one-row MatrixCursors or null, and update() returns 1 when a branch ran. Several
 * failures are recorded through MdmApp.setErrorInfo so callers can read them back from the "Error"
 * path. The lazily created TExchange is shared by all the APDisk methods.
 */
package ru.alleno.mdm;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Objects;

import org.json.JSONObject;
import org.spongycastle.crypto.CryptoException;

import ru.alleno.apgps.tracking.utils.Constants;
import ru.alleno.apnetworking.utils.Url;
import ru.alleno.mdm.api.EnrollErrorType;
import ru.alleno.mdm.api.EnrollException;
import ru.alleno.mdm.api.MdmApi;
import ru.alleno.mdm.licensing.data.model.LicenseDataV2;
import ru.alleno.mdm.model.Device;
import ru.alleno.mdm.model.PlatformInfo;
import ru.alleno.mdm.texchange.TExchange;
import ru.alleno.mdm.tracking.TrackingPreferencesHandler;
import ru.alleno.mdm.utils.FLog;

public class MdmContentProvider extends ContentProvider {

    private static final String TAG = "MdmContentProvider";
    /**
     * Authority used as the host of every URI registered in the static block; a URI with any other
     * host matches nothing.
     */
    public static final String PROVIDER_NAME = "ru.alleno.mdm.MdmProvider";
    /**
     * Keys read from the INSTANTIATE_APDISK extras and, for the queue result, written to the
     * SEND_FILE_TO_APDISK result.
     */
    public static final String APDISK_EXCHANGE_DIRECTORY = "APDiskExchangeDir";
    public static final String APDISK_QUEQUE_RESULT = "APDiskQueueResult";
    public static final String APDISK_CONFIGURATION_NAME = "APDiskConfName";

    /**
     * Name of a file in the app's internal files directory that checkUpdateFile reads as three
     * lines: update file path, version, checksum.
     */
    public static final String UPDATE_FILE_NAME = "LastUpdateFileInfo.txt";

    /**
     * Method names compared with String.equals in call(), so matching is exact and case-sensitive.
     */
    private static final String CREATE_AUTH_TOKEN = "CreateAuthToken";
    private static final String SIGNDATA_METHOD = "SignData";
    private static final String START_SERVICES = "StartMdmServices";
    private static final String INSTANTIATE_APDISK = "InstantiateAPDisk";
    private static final String SEND_FILE_TO_APDISK = "SendFileToAPDisk";
    private static final String RELOAD_ADDRESSES = "ReloadPAAddresses";
    private static final String IS_TEXCHANGE_ENABLED = "isTExchangeEnabled";

    /**
     * Read from the SEND_FILE_TO_APDISK extras and echoed back under the same key in the result.
     */
    public static final String APDISK_FILE_PATH = "APDiskExchangeFilePath";
    private static final String APDISK_FILE_PRIORITY = "APDiskExchangeFilePriority";

    private static final String GET_FTP_DATA = "GetFTPData";
    private static final String FTP_ADDRESS = "FTPAddress";
    private static final String FTP_USERNAME = "FTPUserName";


    /**
     * Codes returned by uriMatcher.match. query() and update() switch on them, so each must be
     * distinct. A code that a switch does not handle gives null from query() or 0 from update().
     * signDataCode is handled by both: update() signs and stores, and query() reads the stored
     * signature.
     */
    static final private int getDeviceCode = 1;
    static final private int getDeviceIdCode = 2;
    static final private int updatePlatformInfoCode = 3;
    static final private int enrollCode = 4;
    static final private int signDataCode = 5;
    static final private int errorCode = 6;
    static final private int setDeviceGuidCode = 7;
    static final private int clearDeviceIdCode = 8;
    static final private int updateLicenseInfoCode = 9;
    static final private int updateLicenseCheckDataCode = 10;
    static final private int getLicenseCode = 11;
    static final private int deleteLicenseCode = 12;

    /**
     * Static, so it is shared by all instances. START_SERVICES and INSTANTIATE_APDISK overwrite
     * it. It becomes null when the extras lack the key, because Bundle.getString returns null for
     * absent keys.
     */
    public static String applicationConfigName = "";

    /**
     * Starts with NO_MATCH, so the bare authority and unregistered paths fall to each switch's
     * default handling.
     */
    static final private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        //Список методов для запроса данных через ContentProvider
        //получить Device по идентификатору устройства
        uriMatcher.addURI(PROVIDER_NAME, "GetDevice", getDeviceCode);

        //получить ИД устройства
        uriMatcher.addURI(PROVIDER_NAME, "GetDeviceId", getDeviceIdCode);
        // Returns the current license data as a string in query().
        uriMatcher.addURI(PROVIDER_NAME, "GetLicense", getLicenseCode);

        //Очистить ИД устройства
        uriMatcher.addURI(PROVIDER_NAME, "ClearDeviceId", clearDeviceIdCode);

        //записать данные по платформе
        uriMatcher.addURI(PROVIDER_NAME, "UpdatePlatformInfo", updatePlatformInfoCode);

        //записать информацию по лицензии
        uriMatcher.addURI(PROVIDER_NAME, "UpdateLicenseInfo", updateLicenseInfoCode);
        // Stores license check data through update().
        uriMatcher.addURI(PROVIDER_NAME, "UpdateLicenseCheckData", updateLicenseCheckDataCode);

        //Зарегистрировать устройство
        uriMatcher.addURI(PROVIDER_NAME, "EnrollPlatformInfo", enrollCode);

        //Подписать данные
        uriMatcher.addURI(PROVIDER_NAME, "SignData", signDataCode);

        //Вернуть информацию об ошибке
        uriMatcher.addURI(PROVIDER_NAME, "Error", errorCode);

        //Записать GUID платформы
        uriMatcher.addURI(PROVIDER_NAME, "SetDeviceGUID", setDeviceGuidCode);

        // License deletion is reached through update(), since delete() is not implemented.
        uriMatcher.addURI(PROVIDER_NAME, "DeleteLicense", deleteLicenseCode);
    }

    /**
     * Null until the first INSTANTIATE_APDISK call that carries extras. The APDisk branches test
     * it for null before use.
     */
    private TExchange _tExchange;

    public MdmContentProvider() {
        super();
    }

    @Override
    public boolean onCreate() {
        // Nothing is initialised here; returning true tells the system the provider loaded.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();

        // Branches are tested in order and the first matching name wins; an unmatched name reaches
        // the final else.
        if (method.equals(CREATE_AUTH_TOKEN)) {
            try {
                String signData = extras.getString("Data");
                // A missing "Data" key gives an empty byte array to sign. getBytes uses the
                // platform default charset, which is UTF-8 on Android.
                result.putString("token", MdmApi.createAuthorizationToken((signData == null) ? new byte[0] : signData.getBytes()));
            } catch (CryptoException | IOException e) {
                // On failure the "token" key is simply absent from the result, and no error info
                // is recorded here, unlike SignData.
                e.printStackTrace();
            }
        } else if (method.equals(SIGNDATA_METHOD)) {
            try {
                String signData = extras.getString("Data");
                result.putString("Sign", MdmApp.signData((signData == null) ? new byte[0] : signData.getBytes()));
            } catch (CryptoException | IOException e) {
                e.printStackTrace();
                // Recorded so the caller can read the failure back through the "Error" query path.
                MdmApp.setErrorInfo(Objects.requireNonNull(getContext()), EnrollErrorType.InternalError.toString());
            }
        } else if (method.equals(START_SERVICES)) {
            if(getContext() != null && extras != null ) {
                applicationConfigName = extras.getString("MDM_configurationInformation_configurationName");
                // Runs before the service starts, so the files of an already installed update are
                // removed first.
                checkUpdateFile(getContext(),
                        extras.getString("MDM_configurationInformation_configurationVersion"),
                        extras.getString("MDM_configurationInformation_configurationMD5"));
                Log.d("mdm_is", "MdmContentProvider.call: MdmServicesInformationUpdater");

                Intent mdmService = new Intent(getContext(), MdmService.class);
                // The whole incoming Bundle is forwarded under one key rather than copied key by
                // key.
                mdmService.putExtra("MDM_configurationInformation", extras);
                MdmApplication.startMDMService(mdmService);

            }else{
                Log.e(TAG, "MDM Information updater service bundle or context is null. Service starting aborted");
            }

        } else if (method.equals(INSTANTIATE_APDISK)) {
            // The first call only constructs TExchange. The download and upload services start
            // only on a later call, so a caller needs two calls to get both running.
            if (_tExchange == null)
            {
                if (extras != null) {
                    applicationConfigName = extras.getString(APDISK_CONFIGURATION_NAME);
                    _tExchange = new TExchange(extras.getString(APDISK_CONFIGURATION_NAME), extras.getString(APDISK_EXCHANGE_DIRECTORY));
                }
            }else{
                _tExchange.startDownloadService();
                _tExchange.startUploadingService();
            }
        }
        else if (method.equals(IS_TEXCHANGE_ENABLED)) {
            if (_tExchange != null) {
                try {
                    // Both an IOException and a missing TExchange report false, so the caller
                    // cannot tell these cases apart.
                    boolean enable = _tExchange.isTExchangeEnabled(false);
                    result.putBoolean(IS_TEXCHANGE_ENABLED, enable);

                } catch (IOException e) {
                    result.putBoolean(IS_TEXCHANGE_ENABLED, false);
                }
            } else
                result.putBoolean(IS_TEXCHANGE_ENABLED, false);
        }
        else if (method.equals(RELOAD_ADDRESSES)) {
            if (_tExchange != null) {
                // Does nothing before INSTANTIATE_APDISK has created the exchange.
                _tExchange.reloadAddress();
            }
        } else if (method.equals(SEND_FILE_TO_APDISK)) {
            if (_tExchange != null && extras != null) {
                String filename = extras.getString(APDISK_FILE_PATH);
                // getBoolean returns false when the priority key is absent.
                boolean priority = extras.getBoolean(APDISK_FILE_PRIORITY);

                _tExchange.upload(filename, priority);
                // Set once upload() returns. When TExchange or the extras are missing, the result
                // carries neither key.
                result.putString(APDISK_FILE_PATH, filename);
                result.putBoolean(APDISK_QUEQUE_RESULT, true);
            } else {
                Log.e("TEXCHANGE", "TExchange object not found or extras is null!");
            }
        } else if (method.equals(GET_FTP_DATA)) {
            // Values come from the Url class constants, so this branch ignores its extras.
            result.putString(FTP_ADDRESS, Url.FTP_ADDRESS);
            result.putString(FTP_USERNAME, Url.FTP_USERNAME);
        } else if (method.equals(Constants.TACKING_US_METHOD)) {
            // The tracking settings arrive as a JSON string under Constants.PARAMETERS. A missing
            // key or a parse failure is only logged, and the stored settings stay unchanged.
            String jsonString = extras.getString(Constants.PARAMETERS);
            if (jsonString == null) {
                Log.e(TAG, "call(): method \"" + method + "\" - not specified extra key \"parameters\"!");
            } else {
                JSONObject jData = null;
                try {
                    jData = new JSONObject(jsonString);
                } catch (Exception e) {
                    Log.e(TAG, "call(): Error parsing JSON: " + e.getMessage());
                    FLog.INSTANCE.i(TAG, "call(): Error parsing JSON: " + e.getMessage());
                }

                if (jData != null) {
                    // Теперь обновляем настройки трэкинга
                    TrackingPreferencesHandler.updateLocalMTPreferencesFromJSON(getContext(), jData);
                }
            }
        } else {
            // Logged to both Log and FLog, and the empty result Bundle is still returned.
            Log.e(TAG, "call(): unknown method: \"" + method + "\"!");
            FLog.INSTANCE.i(TAG, "call(): unknown method: \"" + method + "\"!");
        }

        return result;
    }

    /* Если текущая версия конфигурации совпадает с версией последнего запрошенного обновления,
    то обновление уже установлено: удаляем файл обновления и файл с информацией о нём
     */
    private void checkUpdateFile(Context mContext, String sVersion, String sCheckSum) {
        // Resolved in the app's internal files directory, the same place UPDATE_FILE_NAME is
        // documented for.
        File file = new File(mContext.getFilesDir(), UPDATE_FILE_NAME);
        try {
            if (file.exists()) {
                BufferedReader bu = new BufferedReader(new FileReader(file));
                // path version, CrcSum
                String path = bu.readLine();
                String version = bu.readLine();
                String crcSum = bu.readLine();
                // The checksum comparison only logs. Deletion depends on the version alone.
                if (crcSum.equals(sCheckSum)) {
                    Log.d("agentp2_autoupdate", "CheckSums is equals");
                }

                bu.close();
                // Example: the info file holds version "5". If the caller passes "5", both the
                // update file and the info file are deleted. If it passes "6" or null, both are
                // kept.
                if (sVersion != null && version != null)
                    if (sVersion.equals(version)) {
                        // Path taken from the first line of the info file.
                        File updateFile = new File(path);
                        boolean isDeleted = updateFile.delete();
                        if (!isDeleted) {
                            Log.e("agentp2_autoupdate", "An error occured while deleting update file");
                        } else {
                            Log.d("agentp2_autoupdate", "Update file deleted succesfully");
                        }
                        // The info file is deleted even if deleting the update file failed, so a
                        // later call will not try again.
                        boolean isDeletedInfo = file.delete();
                        if (!isDeletedInfo) {
                            Log.e("agentp2_autoupdate", "An error occured while deleting info file");
                        }
                    }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Stays null for unmatched paths, for a missing device and for failures, so callers must
        // check the cursor for null.
        MatrixCursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case getDeviceCode:
                try {
                    Device device = MdmApp.getDevice(getContext());
                    // No registered device gives a null cursor rather than an empty one.
                    if (device != null) {
                        cursor = new MatrixCursor(new String[]{
                                "Name",
                                "RegistrationDate",
                                "Worker",
                                "CurrentCompanyName",
                        }, 1);
                        cursor.addRow(new String[]{
                                device.getName(),
                                device.getRegistrationDate(),
                                device.getWorker(),
                                device.getCompanyName()
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MdmApp.setErrorInfo(getContext(), EnrollErrorType.InternalError.toString());
                }
                break;
            case getDeviceIdCode:
                try {
                    cursor = new MatrixCursor(new String[]{
                            "DeviceId"
                    }, 1);
                    // DeviceId.getDeviceId supplies the one value in the single-column row.
                    cursor.addRow(new String[]{
                            DeviceId.getDeviceId(getContext())
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    MdmApp.setErrorInfo(getContext(), EnrollErrorType.InternalError.toString());
                }
                break;
            case signDataCode:
                // Returns the signature stored by an earlier update() on the SignData path; query
                // itself signs nothing.
                cursor = new MatrixCursor(new String[]{
                        "Sign"
                }, 1);
                cursor.addRow(new String[]{
                        MdmApp.getSign(getContext())
                });
                break;
            case errorCode:
                cursor = new MatrixCursor(new String[]{
                        "Error"
                }, 1);
                // Returns the last error text recorded through MdmApp.setErrorInfo by any branch.
                cursor.addRow(new String[]{
                        MdmApp.getErrorInfo(getContext())
                });
                break;
            case clearDeviceIdCode:
                // The clearing happens inside query, which then returns a null cursor.
                DeviceId.clearDeviceId(getContext());
                break;
            case getLicenseCode:
                try {
                    // Any exception, including one from a missing license instance, leaves the
                    // cursor null and records InternalError.
                    String licenseData = LicenseDataV2.instance.getLicenseData().toString();
                    cursor = new MatrixCursor(new String[]{
                            "LicenseData"
                    }, 1);
                    cursor.addRow(new String[]{
                            licenseData
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    MdmApp.setErrorInfo(getContext(), EnrollErrorType.InternalError.toString());
                }
                break;
            default:

        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // MIME types are not reported for any path.
        return null;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insertion is unsupported; all writes go through update().
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always 0; license removal uses the DeleteLicense path in update().
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Stays 0 for paths with no branch. Each branch that runs sets it to 1.
        int result = 0;
        switch (uriMatcher.match(uri)) {
            case updatePlatformInfoCode:
                MdmApp.updatePlatformInfo(
                        getContext(),
                        new PlatformInfo(
                                values.getAsString("PlatformVersion"),
                                values.getAsLong("DatabaseCapacity")));
                result = 1;
                break;
            case enrollCode:
                // Starts empty, so an IOException while reading the id leaves it empty and still
                // lets enrollment run.
                String deviceId = "";
                try {
                    deviceId = DeviceId.getDeviceId(getContext());
                } catch (IOException ignored) {
                }
                try {
                    // Enrollment runs only when the device id read back is the empty string. The
                    // result is 1 even when enrollment is skipped because an id already exists.
                    if (deviceId != null && deviceId.equals(""))
                        MdmApp.enroll(
                                MdmApplication.getAppContext(),
                                values.getAsString("ActivationCode"),
                                values.getAsString("Worker"));
                    result = 1;
                } catch (IOException e) {
                    e.printStackTrace();
                    MdmApp.setErrorInfo(getContext(), EnrollErrorType.InternalError.toString());
                } catch (EnrollException e) {
                    e.printStackTrace();
                    // Stores the specific EnrollException type instead of the generic
                    // InternalError.
                    MdmApp.setErrorInfo(getContext(), e.getType().toString());
                }
                break;
            case signDataCode:
                try {
                    String signData = values.getAsString("Data");

                    // The signature is stored rather than returned, so callers read it through a
                    // SignData query.
                    String sign = MdmApp.signData(signData.getBytes());
                    MdmApp.setSign(getContext(), sign);
                    result = 1;
                } catch (CryptoException | IOException e) {
                    e.printStackTrace();
                    MdmApp.setErrorInfo(getContext(), EnrollErrorType.InternalError.toString());
                }

                break;
            case setDeviceGuidCode:
                String guid = values.getAsString("GUID");
                // The GUID read from the "GUID" key is passed straight to MdmApp.setDeviceGUID
                // without checks.
                MdmApp.setDeviceGUID(getContext(), guid);
                result = 1;
                break;
            case updateLicenseInfoCode:
                // Forwards the "licenseInfo" value to MdmApp.updateLicenseInfo without parsing it
                // here.
                MdmApp.updateLicenseInfo(values.getAsString("licenseInfo"));
                result = 1;
                break;
            case updateLicenseCheckDataCode:
                MdmApp.updateLicenseCheckData(values.getAsString("licenseCheckData"));
                result = 1;
                break;
            case deleteLicenseCode:
                // Deletes the license without reading any values, and reports 1.
                MdmApp.deleteLicense();
                result = 1;
                break;
        }
        return result;
    }

}

/*
 * Compile-time defaults for the addresses in Url: full base URLs for the services, relative API
 * paths, the FTP host and user, and a location lookup endpoint. Every field is public static
 * final, so these values never change; Url copies them into its own fields when it is initialised,
 * and only those copies are overwritten by runtime overrides. Url.RESTORE_DEVICE has no default
 * here and is set directly in Url.
 */
package ru.alleno.apnetworking.utils;

import java.util.Arrays;
import java.util.List;

public class UrlDefaults {
    /**
     * Arrays.asList yields a fixed-size list, and Url.URLs refers to this same object, so a set
     * through either name is seen through both while add throws.
     */
    public final static List<String> URLs = Arrays.asList("http://cp.vendor.example");
    // для начальной регистрации
    public final static String MDM_API = "api/MDMPlatform";
    public final static String MDM_API_ENROLL = "api/MDMPlatform/Enroll";
    public static final String MDM_API_ADDRESSES = "addresses";
    //===================================================================================
    public final static String APLICENSING_URL = "http://cp.vendor.example"; // для лицензий
    public final static String APONLINE_URL = "http://vendor.example"; // для действий в APOnline
    public final static String APDISK_URL = "http://disc.vendor.example"; // для действий в APDisk
    public final static String APEXCHANGE_URL = "http://exchange.vendor.example"; // для действий в APDisk

    /**
     * Url mirrors this in a non-final field, so its copy there can be overridden although this
     * value stays fixed.
     */
    public static final String MDM_API_DEVICE = "api/MDMPlatform/Device";

    // разрешение получать данные для отслеживания
    public static final String GPS_TRACKING_PREF = "api/device/settings/tracking/gps";
    // отправка координат
    public static final String GPS_TRACKING_COORD = "api/beta/maps/devices/tracks";
    // обновление приложения
    public static final String AUTOUPDATER_CHECK = "api/beta/apps/mobile/update/availability";
    public static final String AUTOUPDATER_CHECK_FORCE = "api/beta/apps/mobile/update/force";
    public static final String AUTOUPDATER_DIRECTORY = "api/beta/apps/mobile/update";
    // данные после окончания действия ключа APExchanage
    public static final String APDISK_TEXCHANGE_USAGE = "api/AplusPlatformV3/GetLicenseMemberTExchange";
    // доступ к контролю устройств
    public static final String CONTROL_USAGE = "api/AplusPlatformV3/GetIsLicenseControlled";
    // отправка данных на сервис и получение каналов передачи данных из облака
    public static final String APDISK_SEND_FILE_URL = "api/texchange/v1/distributor/files/toSupplier/url";
    // подтверждение загрузки данных обратно в облако
    public static final String APDISK_SEND_FILE_COMPLETION = "api/texchange/v1/distributor/files/toSupplier/complete";

    public static final String APDISK_SEND_FILE_NAME = "api/texchange/v1/distributor/files/toSupplier/document/saved";

    public static final String APDISK_GET_FILE_URL = "api/texchange/v1/distributor/files/fromSupplier/url";
    public static final String APDISK_GET_FILE_COMPLETION = "api/texchange/v1/distributor/files/fromSupplier/complete";
    //===================================================================================

    public static final String MOCK_LOCATION_TOKEN = "YOUR_UNWIREDLABS_TOKEN";
    /**
     * The only https address among the defaults; MOCK_LOCATION_API_CHECK below is a relative path
     * with no host.
     */
    public static final String MOCK_LOCATION_API_URL = "https://eu1.unwiredlabs.com";
    public static final String MOCK_LOCATION_API_CHECK = "v2/process.php";
    public static final String MOCK_LOCATION_SEND_APP = "api/beta/maps/blackfakeapp";
    public static final String MOCK_LOCATION_GET_APPS = "api/beta/maps/fakeappswhitelist";

    //===================================================================================

    public static final String FTP_ADDRESS = "files.vendor.example";
    public static final String FTP_USERNAME = "service_user";

    //===================================================================================

    public static final String SCANNERPLUS_LICENSE_CHECK = "api/ProductLabeling/CheckSubscription";

    //===================================================================================
}

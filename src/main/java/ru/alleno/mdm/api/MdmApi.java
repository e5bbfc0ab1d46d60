/*
 * Client for the MDM server. Every request goes through getMDMService, which picks the first
 * address in Url.URLs that answers a HEAD probe and caches the resulting Retrofit service in a
 * static field. enroll, setDeviceCharacteristics and getDeviceInformation make blocking calls
 * through it. getPersonalAreaAddresses refreshes the address list at most once an hour after a
 * success and falls back to default URLs on failure. createAuthorizationToken builds a header
 * value from the device id and the string MdmApp.signData returns.
 */
package ru.alleno.mdm.api;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Locale;

import org.spongycastle.crypto.CryptoException;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.alleno.apnetworking.NetworkHTTPClient;
import ru.alleno.apnetworking.utils.Url;
import ru.alleno.mdm.DeviceId;
import ru.alleno.mdm.MdmApp;
import ru.alleno.mdm.MdmApplication;
import ru.alleno.mdm.MdmContentProvider;
import ru.alleno.mdm.MdmKeys;
import ru.alleno.mdm.model.Device;
import ru.alleno.mdm.model.DeviceInformation;
import ru.alleno.mdm.model.EnrollModel;
import ru.alleno.mdm.utils.FLog;

public class MdmApi {

    /**
     * Epoch milliseconds of the last address fetch that returned a body; 0 means there has been
     * none yet, which forces a request.
     */
    private static long lastAddressesRequest = 0;

    /**
     * Example: after a success at lastAddressesRequest = 5,000, calls return true without a
     * request until currentTimeMillis reaches 3,605,000.
     */
    private final static long ADDRESSES_REQUEST_TIMEOUT = 1000 * 60 * 60; // 1 hour

    /**
     * The cached service for the first reachable address: null until a probe succeeds, then reused
     * with no further probe.
     */
    private static IMDMService mdmService = null;

    /**
     * Returns the raw reply body, the new device id. A reply parsed to a type other than None is
     * thrown as EnrollException, so it is never taken for an id. Any other failure is logged and
     * swallowed; callers then get "" if the request failed, or the body that was read.
     */
    public static String enroll(EnrollModel infoModel) throws HttpException, EnrollException {
        String response = "";

        try {
            // If no address answers, getMDMService returns null and this call throws
            // NullPointerException; the catch below logs it, so "" is returned.
            Call<String> call = getMDMService().PostEnroll("api/MDMPlatform/Enroll", infoModel);
            response = call.execute().body();
            EnrollErrorType enrollErrorType = EnrollErrorType.fromString(response);

            if (enrollErrorType != EnrollErrorType.None)
                throw new EnrollException(enrollErrorType);
        } catch (Exception e) {
            FLog.INSTANCE.e("agentp2_mdm", String.format(Locale.US, "An \"%s\" error occured while enroll license",e.getMessage()));
            e.printStackTrace();
            if (e instanceof EnrollException)
                throw (EnrollException) e;
        }
        return response;
    }

    /**
     * Unlike enroll, a missing service is reported as an IOException. The reply is not inspected:
     * execute() returns normally for any HTTP status and throws only on transport or conversion
     * errors.
     */
    public static void setDeviceCharacteristics(DeviceInformation info) throws HttpException, IOException {
        IMDMService mdmService = getMDMService();
        if (mdmService == null)
            throw new IOException("MDM: no server address answers");
        Call<String> call = mdmService.PutDevice(Url.MDM_API_DEVICE, info);
        call.execute();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static Device getDeviceInformation() throws HttpException, IOException {
        Log.d("MdmApi", "getDeviceInformation:");
        Device response = null;
        IMDMService mdmService = getMDMService();
        if (mdmService != null) {
            Call<Device> call = mdmService.GetDevice(Url.MDM_API_DEVICE, MdmContentProvider.applicationConfigName);
            response = call.execute().body();
        }

        return response;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean getPersonalAreaAddresses() {
        // A request is made when none has succeeded yet or the last success is at least an hour
        // old; otherwise true is returned at once.
        if ((lastAddressesRequest == 0) || (System.currentTimeMillis() >= (lastAddressesRequest + ADDRESSES_REQUEST_TIMEOUT))) {
            try {
                // A null service here throws NullPointerException, which the generic catch
                // handles, so the default URLs are installed.
                Call<JsonObject> call = getMDMService().GetPersonalAreaAddresses("addresses");
                JsonObject response = call.execute().body();

                if (response != null && !response.isJsonNull()) {
                    Url.initializeUrls(MdmApplication.getAppContext(), response);
                    // Only a non-null body records the time; failures leave it unchanged, so the
                    // next call tries again rather than waiting an hour.
                    lastAddressesRequest = System.currentTimeMillis();
                    return true;
                }
            } catch (HttpException | ConnectException httpException) {
                Log.e("agentp2_mdm", String.format(Locale.US, "An [%s] HTTP error occured while getting PA addresses", httpException.getMessage()));
            } catch (Exception e) {
                Log.e("agentp2_mdm", String.format(Locale.US, "An [%s] error occured while getting PA addresses", e.getMessage()));
                e.printStackTrace();
            }

            // Any failure, including a null or JSON-null body, installs the default URLs before
            // returning false.
            Url.initializeDefaultUrls(MdmApplication.getAppContext());

            return false;
        }

        return true;
    }

    public static String createAuthorizationToken(byte[] data) throws IOException, CryptoException {
        // Retries key loading in case the singleton's first init() failed; it does nothing once
        // init() has succeeded.
        MdmKeys.getInstance().init();
        String deviceId = DeviceId.getDeviceId(MdmApplication.getAppContext());
        String signedData = MdmApp.signData(data);

        if (deviceId == null || deviceId.equals(""))
            Log.e("agentp2_mdm", "DeviceID for authorization token is empty or null");

        if (signedData == null || signedData.equals(""))
            Log.e("agentp2_mdm", "SignedData for authorization token is empty or null");

        // Empty values are only logged, not rejected; a null deviceId or signedData is formatted
        // as "null", e.g. "token null:abc".
        return String.format("token %s:%s", deviceId, signedData);
    }

    private static IMDMService getMDMService() {
        // Permits network I/O on the calling thread, the main thread included, because the probe
        // and every call made through the service block.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // try each known address until one answers
        if (mdmService == null) {
            // Addresses are tried in list order; the first whose probe returns without throwing is
            // cached and returned, whatever HTTP status it gave.
            for (String url : Url.URLs) {
                Log.i("MdmApi", "getMDMService: url " + url);
                try {
                    mdmService = createService(url);

                    // An empty path after the interface's leading "/" sends the HEAD probe to the
                    // server root.
                    Call<Void> call = mdmService.IsAvailable("");
                    call.execute();
                    return mdmService;
                } catch (ConnectException | HttpException he) {
                    Log.e("agentp2_mdm", "Getting MDM Service. Server response is null");
                    // Reset so a failed candidate is never left cached; after the loop, null means
                    // no address answered, and the next call scans the list again.
                    mdmService = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("agentp2_mdm", String.format("MdmService %s unreachable errors", url));
                    mdmService = null;
                }
            }
        }
        return mdmService;
    }

    /**
     * Builds a service on the app's configured HTTP client with Gson conversion. An invalid base
     * URL makes Retrofit throw, and the probing loop catches that like an unreachable server.
     */
    private static IMDMService createService(String url) {
        Retrofit retrofit = new Retrofit.Builder()
                .client(new NetworkHTTPClient().get(MdmApplication.getAppContext()))
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(IMDMService.class);
    }


}

/*
 * Provides static helpers that enroll the device with the server and keep device, platform,
 * signature and error data in one private SharedPreferences file. enroll sends an EnrollModel
 * built from the device keys and readings, then stores the returned device id and the activation
 * data. getDevice and checkAndUpdateDevice fetch the Device from MdmApi and cache it as Gson JSON
 * together with a timestamp. checkAndUpdateDeviceInfo pushes locally gathered DeviceInformation
 * only when it differs from the cached copy, and then broadcasts it to the agent package. signData
 * produces a Base64 RSA-PSS signature with the private key held by MdmKeys.
 */
package ru.alleno.mdm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.security.SecureRandom;

import org.spongycastle.crypto.CryptoException;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.engines.RSAEngine;
import org.spongycastle.crypto.params.ParametersWithRandom;
import org.spongycastle.crypto.signers.PSSSigner;

import ru.alleno.mdm.api.EnrollException;
import ru.alleno.mdm.api.MdmApi;
import ru.alleno.mdm.licensing.data.model.LicenseDataV2;
import ru.alleno.mdm.licensing.data.storage.LicenseSharedPreferencesMDMWrapper;
import ru.alleno.mdm.model.Device;
import ru.alleno.mdm.model.DeviceInformation;
import ru.alleno.mdm.model.EnrollModel;
import ru.alleno.mdm.model.PlatformInfo;
import ru.alleno.mdm.utils.ImplicitBroadcastSender;

public class MdmApp
{
    /**
     * All values live in one private preferences file.
     */
    private final static String MDM_PREFERENCE = "MdmPreference";
    /**
     * Clears the stored error first. Each later step runs only if the previous one did not throw,
     * so the device id and activation code are saved only after MdmApi.enroll returns. The
     * hardware id is the stored GUID, or NONEGUID if none was saved.
     */
    public static void enroll(final Context context, final String activationCode, final String worker)
            throws IOException, EnrollException
    {
        clearErrorInfo(context);
        final MdmKeys mdmKeys = MdmKeys.getInstance();
        final EnrollModel model = new EnrollModel();
        model.setActivationCode(activationCode);
        // The public key is encoded as single-line Base64, since NO_WRAP adds no line breaks.
        model.setPublicKey(Base64.encodeToString(mdmKeys.getPublicKey().getEncoded(), Base64.NO_WRAP));
        model.setDeviceCharacteristic(DeviceHelper.GetDeviceInfo(context));
        model.setDeviceName(DeviceHelper.GetModel());
        model.setWorker(worker);
        model.setImeis(new String[]{DeviceHelper.GetIMEI(context)});
        model.setHardwareId(GetDeviceGUID(context));
        final String deviceId = MdmApi.enroll(model);
        DeviceId.setDeviceId(context, deviceId);
        LicenseSharedPreferencesMDMWrapper.saveActivationCode(activationCode, worker);
        MdmApi.getPersonalAreaAddresses();
    }

    /**
     * Returns NONEGUID when setDeviceGUID was never called.
     */
    public static String GetDeviceGUID(Context context)
    {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(MDM_PREFERENCE, Context.MODE_PRIVATE);
        return sharedPreferences.getString("DeviceGUID", "NONEGUID");
    }
    public static void setDeviceGUID(Context context, final String GUID)
    {
        final SharedPreferences preferences = context.getSharedPreferences(MDM_PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DeviceGUID", GUID);
        // commit() writes synchronously, so the value is on disk when the method returns.
        editor.commit();
    }

    /**
     * Server errors propagate as exceptions. A null reply falls back to a placeholder Device whose
     * worker comes from the license settings (default unknown), and that placeholder is not
     * cached.
     */
    public static Device getDevice(Context context) throws IOException, CryptoException
    {
        clearErrorInfo(context);

        // Запрашиваем Device с сервера
        Device device = MdmApi.getDeviceInformation();
        if (device != null)
        {
            // Если все ок - обновляем устройство
            setDevice(context, device);
        }

        //Если информации о устройстве нет - пробуем получить воркера для устройства из настроек лицензии. Остальные данные "заглушки".
        if (device == null)
        {
            String worker = LicenseSharedPreferencesMDMWrapper.read("LICENSE_ACTIVATION_WORKER", "unknown");
            device = new Device();
            device.setWorker(worker);
            device.setName("unknown");
            device.setCompanyName("unknown");
        }

        return device;
    }

    public static void clearDevice(Context context) throws IOException, CryptoException
    {
        // запрос к серверу; ошибки передаются вызывающему
        MdmApi.getDeviceInformation();
    }

    /**
     * Stored as JSON; currentDeviceInformation later reads the database capacity and platform
     * version from it.
     */
    public static void updatePlatformInfo(Context context, PlatformInfo platformInfo)
    {
        setPlatformInfo(context, platformInfo);
    }

    public static void updateLicenseInfo(final String licenseInfo)
    {
        Log.i("MDM app", "updateLicenseInfo: " + licenseInfo);
        LicenseDataV2.instance.saveLicenseInfo(licenseInfo);
    }

    public static void deleteLicense()
    {
        Log.i("MDM app", "delete License ");
        LicenseDataV2.instance.deleteLicenseInfo();
    }

    public static void updateLicenseCheckData(final String licenseData)
    {
        Log.i("MDM app", "updateLicenseCheckData: " + licenseData);
        LicenseDataV2.instance.saveLicenseCheckData(licenseData);
    }

    /**
     * Calls init before checking isInitialized; if the keys are still not ready, an empty string
     * is returned instead of throwing.
     */
    public static String signData(final byte[] data)
            throws CryptoException, IOException
    {
        MdmKeys mdmKeys = MdmKeys.getInstance();
        mdmKeys.init();
        String base64signedData = "";
        if (mdmKeys.isInitialized()) {
            // 40 freshly generated seed bytes seed a new SecureRandom, which supplies the PSS
            // salt.
            byte[] slt = SecureRandom.getSeed(SEED_LENGTH);

            // Uses RSA-PSS with SHA-1 and a 20-byte salt, which matches the SHA-1 digest length.
            final PSSSigner signer = new PSSSigner(new RSAEngine(), new SHA1Digest(), 20);

            signer.init(true, new ParametersWithRandom(mdmKeys.getPrivateKeyParam(), new SecureRandom(slt)));
            signer.update(data, 0, data.length);
            byte[] signature = signer.generateSignature();

            base64signedData = Base64.encodeToString(signature, Base64.NO_WRAP);
        }
        return base64signedData;
    }

    /**
     * Refreshes at most once per DEVICE_UPDATE_PERIOD: with lastUpdate 10000 and now 13000 the gap
     * is 3000 ms, which is not over 4000, so nothing is fetched. A stored 0 means never fetched.
     * Failures are printed and swallowed, leaving the timestamp unchanged, so the next call
     * retries.
     */
    public static void checkAndUpdateDevice(final Context context)
    {
        long lastUpdate = getDeviceLastUpdate(context);
        long now = System.currentTimeMillis();
        if (lastUpdate == 0 || (now - lastUpdate) > DEVICE_UPDATE_PERIOD)
        {
            try
            {
                final Device deviceDto = MdmApi.getDeviceInformation();
                if (deviceDto != null)
                {
                    setDevice(context, deviceDto);
                }
            }
            catch (final Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the newly built DeviceInformation only when none is cached or it is not equal to the
     * cached one. The cache is written after the server call succeeds, so a failed send is retried
     * next time; exceptions from the send are printed, not rethrown.
     */
    public static void checkAndUpdateDeviceInfo(final Context context) throws IOException, CryptoException
    {
        DeviceInformation curDeviceInformation = getDeviceInformation(context);
        DeviceInformation newDeviceInformation = currentDeviceInformation(context);
        if (curDeviceInformation == null || !curDeviceInformation.equals(newDeviceInformation)) {
            try
            {
                MdmApi.setDeviceCharacteristics(newDeviceInformation);
                setDeviceInformation(context, newDeviceInformation);
            }
            catch (final Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Combines stored PlatformInfo values with live readings from DeviceHelper; one IMEI and one
     * SIM card entry are reported.
     */
    private static DeviceInformation currentDeviceInformation(Context context)
    {
        DeviceInformation deviceInformation = new DeviceInformation();
        final PlatformInfo platformInfo = getPlatformInfo(context);
        deviceInformation.setBuiltInMemoryCapacity(DeviceHelper.getCarrierCapacity(context));
        deviceInformation.setDatabaseCapacity(platformInfo.getDatabaseCapacity());
        deviceInformation.setDriveCapacity(DeviceHelper.getSDCapacity());
        deviceInformation.setPlatformVersion(platformInfo.getPlatformVersion());
        deviceInformation.setImeis(new String[]{DeviceHelper.GetIMEI(context)});
        DeviceInformation.SimCard sim = new DeviceInformation.SimCard();
        sim.setOperator(DeviceHelper.GetOperator(context));
        sim.setPhoneNumber(DeviceHelper.GetPhoneNumber(context));
        sim.setSerial(DeviceHelper.GetSimSerialNumber(context));
        deviceInformation.setSimCards(new DeviceInformation.SimCard[]{sim});
        return deviceInformation;
    }

    private static Device getDeviceInternal(Context context)
    {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(MDM_PREFERENCE, Context.MODE_PRIVATE);
        final String deviceString = sharedPreferences.getString("Device", null);
        if (deviceString != null)
        {
            try
            {
                return gson.fromJson(deviceString, Device.class);
            }
            catch (final Exception e)
            {
            }
        }
        return null;
    }
    /**
     * Stores the Device JSON together with the time it was stored; checkAndUpdateDevice reads that
     * time.
     */
    private static void setDevice(Context context, final Device deviceDto)
    {
        final SharedPreferences preferences = context.getSharedPreferences(MDM_PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Device", gson.toJson(deviceDto));
        editor.putLong("DeviceLastUpdate", System.currentTimeMillis());
        editor.commit();
    }
    /**
     * Returns 0 when no Device has been stored, which checkAndUpdateDevice treats as due for a
     * fetch.
     */
    private static long getDeviceLastUpdate(Context context)
    {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(MDM_PREFERENCE, Context.MODE_PRIVATE);
        return sharedPreferences.getLong("DeviceLastUpdate", 0);
    }

    static PlatformInfo getPlatformInfo(final Context context)
    {
        final SharedPreferences preferences = context.getSharedPreferences(MDM_PREFERENCE, Context.MODE_PRIVATE);
        // Falls back to {}, so a missing entry yields a PlatformInfo with default field values
        // rather than null.
        return gson.fromJson(
                preferences.getString("PlatformInfo", "{}"), PlatformInfo.class);
    }

    private static void setPlatformInfo(final Context context, final PlatformInfo platformInfo)
    {
        final SharedPreferences preferences = context.getSharedPreferences(MDM_PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PlatformInfo", gson.toJson(platformInfo));
        editor.commit();
    }

    /**
     * Unparseable JSON is printed and gives null, which makes checkAndUpdateDeviceInfo resend.
     */
    private static DeviceInformation getDeviceInformation(Context context)
    {
        final SharedPreferences preferences = context.getSharedPreferences(MDM_PREFERENCE, Context.MODE_PRIVATE);
        final String deviceInformationString = preferences.getString("DeviceInformation", null);
        if (deviceInformationString != null)
        {
            try
            {
                return gson.fromJson(deviceInformationString, DeviceInformation.class);
            }
            catch (final Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Saves first, then broadcasts the same JSON to the agent package.
     */
    private static void setDeviceInformation(Context context, final DeviceInformation deviceInformation)
    {
        final SharedPreferences preferences = context.getSharedPreferences(MDM_PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DeviceInformation", gson.toJson(deviceInformation));
        editor.commit();
        sendDeviceInfoToAgentP(context, gson.toJson(deviceInformation));
    }

    private static void sendDeviceInfoToAgentP(final Context context, final String deviceInformation)
    {
        final Intent intent = new Intent();
        intent.setAction("ru.alleno.action.DEVICEINFO");
        // setPackage limits delivery to the agent package; the JSON goes in the DeviceInfo extra.
        intent.setPackage(MdmActivity.AP_PACKAGE_NAME);
        intent.putExtra("DeviceInfo", deviceInformation);
        // With a null context the broadcast is dropped and only an error is logged.
        if (context != null) {
            ImplicitBroadcastSender.sendImplicitBroadcast(context, intent);
        } else {
            Log.e("FLog MDM", "No context!");
        }
    }

    public static void setSign(Context context, final String sign)
    {
        final SharedPreferences preferences = context.getSharedPreferences(MDM_PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("SignedString", sign);
        editor.commit();
    }

    /**
     * Returns an empty string when no signature was stored.
     */
    public static String getSign(Context context){
        final SharedPreferences sharedPreferences = context.getSharedPreferences(MDM_PREFERENCE, Context.MODE_PRIVATE);
        return sharedPreferences.getString("SignedString", "");
    }

    public static void setErrorInfo(Context context, final String error)
    {
        final SharedPreferences preferences = context.getSharedPreferences(MDM_PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ErrorString", error);
        editor.commit();
    }

    public static String getErrorInfo(Context context){
        final SharedPreferences sharedPreferences = context.getSharedPreferences(MDM_PREFERENCE, Context.MODE_PRIVATE);
        return sharedPreferences.getString("ErrorString", "");
    }

    /**
     * Writes an empty string rather than removing the key, so getErrorInfo returns an empty string
     * both after clearing and when nothing was ever stored.
     */
    public static void clearErrorInfo(Context context){
        final SharedPreferences preferences = context.getSharedPreferences(MDM_PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ErrorString", "");
        editor.commit();
    }

    /**
     * Static initializers run before any static method can be called, so gson is ready even though
     * it is declared last.
     */
    private static Gson gson = new Gson();

    /**
     * Number of seed bytes requested for each signature in signData.
     */
    private static final int SEED_LENGTH = 40;
    /**
     * 4000 milliseconds (1000 * 4), the minimum gap between server fetches in
     * checkAndUpdateDevice.
     */
    private static final long DEVICE_UPDATE_PERIOD = 1000 * 4;

}

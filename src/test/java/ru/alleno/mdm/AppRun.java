package ru.alleno.mdm;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import ru.alleno.apgps.database.DatabaseManagerMDM;
import ru.alleno.mdm.api.MdmApi;
import ru.alleno.mdm.dialogs.NotificationAlertDialog;
import ru.alleno.mdm.texchange.TExchangeState;
import ru.alleno.mdm.tracking.MDMTracking;
import ru.alleno.mdm.utils.Notification;
import ru.alleno.stubs.VendorServers;

/**
 * Each test is a fresh start of the app: the stand-in servers come up, and the static state a
 * real process would not carry over from an earlier run is cleared (Robolectric keeps one class
 * loader for many tests).
 */
public abstract class AppRun {
    protected VendorServers servers;

    @Before
    public void startServers() throws Exception {
        servers = new VendorServers().useAsProxy();
        servers.addActivationCode("CODE-1", "Company One");
        DeviceId._deviceId = "";
        ReflectionHelpers.setStaticField(MdmApi.class, "lastAddressesRequest", 0L);
        MdmService.useLocalMTPreferences = false;
        MdmContentProvider.applicationConfigName = "";
        Notification.isHuaweiOptimisationChecked = false;
        ReflectionHelpers.setStaticField(DatabaseManagerMDM.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationAlertDialog.class, "_started", false);
        NotificationAlertDialog._isInitialized = false;
        for (String field : new String[]{"_isBusy", "_isDownloadingServiceRunning", "_isUploadingServiceRunning", "_lastCheckedState"})
            ReflectionHelpers.setField(TExchangeState.INSTANCE, field, false);
        ReflectionHelpers.setField(TExchangeState.INSTANCE, "_lastCheckedTime", -1L);
        ReflectionHelpers.setField(TExchangeState.INSTANCE, "_currentSendingFile", null);
        ReflectionHelpers.setField(MDMTracking.INSTANCE, "lastElapsedPointTime", 0L);
        ReflectionHelpers.setField(MDMTracking.INSTANCE, "isLocationManagerUpdatingLocation", false);
    }

    @After
    public void stopServers() {
        servers.stop();
    }
}

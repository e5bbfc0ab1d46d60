package ru.alleno.mdm;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.BooleanSupplier;

import ru.alleno.stubs.VendorServers;

/**
 * Starts the app as a device would, under Robolectric (not a test; run by name, see README): the
 * stand-in servers come up and the JVM's proxy setting points at them, Robolectric boots
 * MdmApplication from the manifest, the companion enrols the device and makes its
 * StartMdmServices call, MdmService runs, MdmActivity opens, and what happened is printed.
 */
public class MdmLauncher {
    static final Uri PROVIDER = Uri.parse("content://" + MdmContentProvider.PROVIDER_NAME);

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println("START FAILED: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Waits for the app's background work, running the main looper meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Counted in real sleeps: Robolectric's clock stands still while the app's threads work.
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries > 1000)
                throw new AssertionError("timed out waiting for the app");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the service the app last started to Robolectric, as the system would start it. */
    static MdmService runStartedService() {
        Application application = RuntimeEnvironment.getApplication();
        Intent started = Shadows.shadowOf(application).getNextStartedService();
        ServiceController<MdmService> controller = Robolectric.buildService(MdmService.class, started).create();
        return controller.startCommand(0, 1).get();
    }

    /**
     * Delivers a companion's broadcast to the receivers registered on the service. Android hands
     * such a receiver the service it was registered on as its context, where Robolectric would hand
     * it the sender's context.
     */
    static void broadcastToService(MdmService service, Intent intent) {
        for (ShadowApplication.Wrapper receiver : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter != null && receiver.intentFilter.hasAction(intent.getAction()))
                receiver.broadcastReceiver.onReceive(service, intent);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static String enroll(String activationCode, String worker) {
        ContentValues values = new ContentValues();
        values.put("ActivationCode", activationCode);
        values.put("Worker", worker);
        RuntimeEnvironment.getApplication().getContentResolver()
                .update(Uri.withAppendedPath(PROVIDER, "EnrollPlatformInfo"), values, null, null);
        // Read afterwards, since a failed GetDeviceId replaces the stored error.
        return DeviceId._deviceId;
    }

    static String queryFirst(String path) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.withAppendedPath(PROVIDER, path), null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    static Bundle startMdmServices(String configurationName, String version, String md5) {
        Bundle extras = new Bundle();
        extras.putString("MDM_configurationInformation_configurationName", configurationName);
        extras.putString("MDM_configurationInformation_configurationVersion", version);
        extras.putString("MDM_configurationInformation_configurationMD5", md5);
        return RuntimeEnvironment.getApplication().getContentResolver().call(PROVIDER, "StartMdmServices", null, extras);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            VendorServers servers = new VendorServers().useAsProxy();
            servers.addActivationCode("DEMO-CODE", "Demo company");
            try {
                System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
                System.out.println("Enrolled, device id: " + enroll("DEMO-CODE", "Demo worker"));
                try (Cursor device = RuntimeEnvironment.getApplication().getContentResolver()
                        .query(Uri.withAppendedPath(PROVIDER, "GetDevice"), null, null, null, null)) {
                    device.moveToFirst();
                    System.out.println("Device: " + device.getString(0) + ", worker " + device.getString(2)
                            + ", company " + device.getString(3) + ", registered " + device.getString(1));
                }

                startMdmServices("DemoConfiguration", "1.0", "");
                MdmService service = runStartedService();
                await(() -> servers.requests().stream().anyMatch(r -> r.contains("tracking/gps")));
                System.out.println("MdmService running in the foreground: "
                        + (Shadows.shadowOf(service).getLastForegroundNotification() != null));

                MdmActivity activity = Robolectric.buildActivity(MdmActivity.class).setup().get();
                TextView queue = activity.findViewById(R.id.textQueue);
                Button close = activity.findViewById(R.id.close_mdm_button);
                System.out.println("MDM screen: [" + queue.getText() + "] [" + close.getText() + "]");
                System.out.println("Server saw:");
                servers.requests().forEach(request -> System.out.println("  " + request));
            } finally {
                servers.stop();
            }
        }
    }
}

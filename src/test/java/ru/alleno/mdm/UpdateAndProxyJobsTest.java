/*
 * Robolectric tests of two flows. In the first, updates are announced by notifications: a check
 * broadcast leads to an "update available" notification; accepting it downloads and verifies the
 * file, then shows an "install" notification whose answer starts the installer or deletes the
 * file. Notifications are found by their text, and answered by sending an action's `PendingIntent`
 * and idling the main looper. In the second flow, HTTP proxy request broadcasts are answered only
 * when they carry a fresh timestamp and an MD5 hash over the timestamp, the data and a fixed key.
 * Answers come back as broadcasts, whose nested JSON `proxyResponses()` unpacks.
 */
package ru.alleno.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.alleno.mdm.MdmLauncher.await;
import static ru.alleno.mdm.MdmLauncher.broadcastToService;
import static ru.alleno.mdm.MdmLauncher.enroll;
import static ru.alleno.mdm.MdmLauncher.runStartedService;
import static ru.alleno.mdm.MdmLauncher.startMdmServices;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndProxyJobsTest extends AppRun {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The update file contents the fake server serves as version "2.0".
     */
    private final byte[] apk = "new platform build".getBytes(StandardCharsets.UTF_8);
    /**
     * Set by `askForUpdate`, so tests can reach the service's private `_autoUpdater` afterwards.
     */
    private MdmService updating;

    private MdmService serviceOnVersion(String version) throws InterruptedException {
        enroll("CODE-1", "Ivanov");
        startMdmServices("Config", version, "md5");
        return runStartedService();
    }

    /**
     * Finds a notification by its main text; returns null when none shows it yet.
     */
    private Notification updateNotification(int textId) {
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = application.getString(textId);
        return Shadows.shadowOf(manager).getAllNotifications().stream()
                .filter(n -> text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                .findFirst().orElse(null);
    }

    private Notification awaitNotification(int textId) throws InterruptedException {
        await(() -> updateNotification(textId) != null);
        return updateNotification(textId);
    }

    private static void answer(Notification notification, int action) throws Exception {
        // In these tests action 1 accepts, as update or install, and action 0 declines.
        notification.actions[action].actionIntent.send();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The server holds version 2.0, the app runs 1.0 and is told to check: the question it asks. */
    private Notification askForUpdate() throws Exception {
        servers.setUpdate("2.0", apk);
        updating = serviceOnVersion("1.0");
        broadcastToService(updating, new Intent("ru.alleno.action.CHECKUPDATES"));
        return awaitNotification(R.string.new_version_available_notification_message);
    }

    @Test
    public void checkUpdatesDownloadsChecksAndInstallsTheNewVersion() throws Exception {
        Notification question = askForUpdate();
        // The second action carries the update button's title.
        assertEquals(application.getString(R.string.button_update), question.actions[1].title.toString());

        answer(question, 1);
        Notification install = awaitNotification(R.string.new_version_ready_for_install);
        // The download is saved as "AgentP2.apk" in the external cache directory.
        File downloaded = new File(application.getExternalCacheDir(), "AgentP2.apk");
        assertTrue(downloaded.exists());

        answer(install, 1);
        // Accepting the install writes the info file with the file's path on the first line and
        // "2.0" on the second, which the start-up check later compares with the running version.
        List<String> info = Files.readAllLines(new File(application.getFilesDir(), MdmContentProvider.UPDATE_FILE_NAME).toPath());
        assertEquals(downloaded.getAbsolutePath(), info.get(0));
        assertEquals("2.0", info.get(1));
        Intent installer = Shadows.shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer receives a content URI under the app's own authority with the
        // package-archive MIME type.
        assertEquals("content", installer.getData().getScheme());
        assertEquals("ru.alleno.mdm", installer.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void decliningTheInstallDeletesTheFile() throws Exception {
        answer(askForUpdate(), 1);
        answer(awaitNotification(R.string.new_version_ready_for_install), 0);
        // Declining deletes the downloaded file and starts no activity.
        assertFalse(new File(application.getExternalCacheDir(), "AgentP2.apk").exists());
        assertNull(Shadows.shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void aFileThatFailsTheChecksumIsNotOfferedForInstall() throws Exception {
        Notification question = askForUpdate();
        // The server now sends other bytes than those it announced.
        servers.setUpdate("2.0", "tampered".getBytes(StandardCharsets.UTF_8));
        answer(question, 1);
        Object updater = ReflectionHelpers.getField(updating, "_autoUpdater");
        // Waits for the download thread to end, so the assertions below see its final outcome.
        await(() -> !((Thread) ReflectionHelpers.getField(updater, "_downloadingThread")).isAlive());
        assertTrue(servers.requests().contains("POST disc.vendor.example /api/beta/apps/mobile/update"));
        assertNull(updateNotification(R.string.new_version_ready_for_install));
        await(() -> "Ошибка скачивания. Повторите попытку.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anUpToDateVersionOrAServerErrorOffersNothing() throws Exception {
        servers.setUpdate("2.0", apk);
        MdmService service = serviceOnVersion("2.0");
        broadcastToService(service, new Intent("ru.alleno.action.CHECKUPDATES"));
        // After the check, `_lastServerData` holds the server's answer; with the same version on
        // both sides the status code is 0 and nothing is offered.
        Object lastServerData = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "_autoUpdater"), "_lastServerData");
        await(() -> ReflectionHelpers.<Boolean>getField(lastServerData, "isDataGetted"));
        assertEquals(0, (int) ReflectionHelpers.<Integer>getField(lastServerData, "statusCode"));
        assertNull(updateNotification(R.string.new_version_available_notification_message));

        // With the servers stopped the check fails, and a toast replaces any notification.
        servers.stop();
        broadcastToService(service, new Intent("ru.alleno.action.CHECKUPDATES"));
        await(() -> "Обновление не найдено.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(updateNotification(R.string.new_version_available_notification_message));
    }

    private static Intent proxyRequest(String data, long timestamp, String hash) {
        return new Intent("ru.alleno.action.HTTP_PROXY_REQUEST")
                .setPackage("ru.alleno.mdm")
                .putExtra("timestamp", timestamp)
                .putExtra("data", data)
                .putExtra("hash", hash);
    }

    private static String md5(String text) throws Exception {
        // `%032x` pads to 32 hex digits, since `BigInteger` drops leading zero bytes.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    private static Intent signed(String data) throws Exception {
        long now = System.currentTimeMillis();
        // The hash covers the timestamp, the data and the fixed key, joined by single spaces in
        // that order.
        return proxyRequest(data, now, md5(now + " " + data + " 432f05d2fb243e2967528a13fca67564"));
    }

    private List<JsonObject> proxyResponses() {
        return Shadows.shadowOf(application).getBroadcastIntents().stream()
                .filter(intent -> "ru.alleno.action.HTTP_PROXY_RESPONSE".equals(intent.getAction()))
                .map(intent -> JsonParser.parseString(JsonParser.parseString(intent.getStringExtra("data"))
                        .getAsJsonObject().get("response").getAsString()).getAsJsonObject())
                .collect(Collectors.toList());
    }

    @Test
    public void aSignedProxyRequestIsAnsweredThroughTheProxyService() throws Exception {
        servers.putProxyFile("/api/prices", "{\"price\":42}");
        application.sendBroadcast(signed("{\"method\":\"GET\",\"address\":\"api/prices\"}"));
        await(() -> proxyResponses().size() == 1);
        JsonObject response = proxyResponses().get(0);
        // A known GET returns 200 with the file body and a content type.
        assertEquals(200, response.get("status").getAsInt());
        assertEquals("{\"price\":42}", response.get("body").getAsString());
        assertEquals("text/plain; charset=utf-8", response.getAsJsonObject("headers").getAsJsonArray("content-type").get(0).getAsString());

        application.sendBroadcast(signed("{\"method\":\"GET\",\"address\":\"api/absent\"}"));
        await(() -> proxyResponses().size() == 2);
        // An unknown address returns 404 with a "Not found" body naming the path.
        assertEquals(404, proxyResponses().get(1).get("status").getAsInt());
        assertEquals("Not found: /api/absent", proxyResponses().get(1).get("body").getAsString());

        application.sendBroadcast(signed("{\"method\":\"POST\",\"address\":\"api/prices\"}"));
        await(() -> proxyResponses().size() == 3);
        // A POST to the same address yields an answer with "clientException".
        assertTrue(proxyResponses().get(2).has("clientException"));

        // The query parameter's space is encoded as %20 in the request path.
        servers.putProxyFile("/api/prices?region=north%20west", "{\"price\":40}");
        application.sendBroadcast(signed("{\"method\":\"GET\",\"address\":\"api/prices\",\"queryParams\":{\"region\":\"north west\"}}"));
        await(() -> proxyResponses().size() == 4);
        assertEquals("{\"price\":40}", proxyResponses().get(3).get("body").getAsString());
    }

    @Test
    public void aStaleOrWronglyHashedProxyRequestIsIgnored() throws Exception {
        servers.putProxyFile("/api/prices", "{\"price\":42}");
        String data = "{\"method\":\"GET\",\"address\":\"api/prices\"}";
        // A timestamp 120 s old, even with a correct hash, is ignored, and so is a current
        // timestamp with a wrong hash.
        long old = System.currentTimeMillis() - 120000;
        application.sendBroadcast(proxyRequest(data, old, md5(old + " " + data + " 432f05d2fb243e2967528a13fca67564")));
        application.sendBroadcast(proxyRequest(data, System.currentTimeMillis(), md5("something else")));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(proxyResponses().isEmpty());
        // Neither request produced a response or reached the server.
        assertTrue(servers.requests().isEmpty());
    }
}

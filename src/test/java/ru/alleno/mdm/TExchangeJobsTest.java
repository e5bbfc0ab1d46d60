/*
 * Robolectric tests of the file exchange that the content provider exposes through `resolver.call`
 * methods, with `servers` (inherited from `AppRun`) recording every request. Each test starts the
 * same way: it enrolls, creates the exchange directory, calls "InstantiateAPDisk", then waits
 * until `TExchangeState.INSTANCE` reports a fresh membership answer and no running uploader. The
 * `send` helper creates a file and queues it through "SendFileToAPDisk". Tests then read the
 * persisted `UploadingQueue`, the broadcasts and the provider's private fields.
 * `TExchangeState.INSTANCE` is a singleton that both the tests and the code under test change, so
 * calls such as `setBusy` take effect across the whole run.
 */
package ru.alleno.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static ru.alleno.mdm.MdmLauncher.PROVIDER;
import static ru.alleno.mdm.MdmLauncher.await;
import static ru.alleno.mdm.MdmLauncher.enroll;

import android.app.Application;
import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import ru.alleno.mdm.texchange.TExchangeState;
import ru.alleno.mdm.texchange.UploadingQueue;

@RunWith(RobolectricTestRunner.class)
public class TExchangeJobsTest extends AppRun {
    /**
     * The exact request line recorded for a membership query; `memberships()` compares whole
     * strings, so any change in host, path or method yields a count of zero.
     */
    private static final String MEMBERSHIP = "GET cp.vendor.example /api/AplusPlatformV3/GetLicenseMemberTExchange";
    private final Application application = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = application.getContentResolver();
    private File exchangeDir;

    @Before
    public void enrolAndInstantiate() throws Exception {
        enroll("CODE-1", "Ivanov");
        exchangeDir = new File(application.getFilesDir(), "TExchange");
        // `mkdirs` returns false when the directory already exists, so this assertion fails setup
        // if a previous run left it behind.
        assertTrue(exchangeDir.mkdirs());
        instantiate();
        // Waiting here means each test starts after the first membership check, with no upload
        // pass in flight; the refusal test relies on exactly one membership request being recorded
        // at that point.
        await(() -> !TExchangeState.INSTANCE.lastCheckedTimeExpired() && !TExchangeState.INSTANCE.isUploadingServiceRunning());
    }

    /**
     * Passes the configuration name and the exchange directory to the provider; the first test
     * calls it a second time to restart the running exchange.
     */
    private void instantiate() {
        Bundle extras = new Bundle();
        extras.putString("APDiskConfName", "Config");
        extras.putString("APDiskExchangeDir", exchangeDir.getAbsolutePath());
        resolver.call(PROVIDER, "InstantiateAPDisk", null, extras);
    }

    private long memberships() {
        return servers.requests().stream().filter(MEMBERSHIP::equals).count();
    }

    /**
     * `createNewFile` is asserted, so reusing a name within one test fails. The absolute path is
     * returned because that is the form the queue stores, as the order check compares it with
     * `getQueue()`.
     */
    private String send(String name, boolean highPriority) throws Exception {
        File file = new File(exchangeDir, name);
        assertTrue(file.createNewFile());
        Bundle extras = new Bundle();
        extras.putString("APDiskExchangeFilePath", file.getAbsolutePath());
        extras.putBoolean("APDiskExchangeFilePriority", highPriority);
        Bundle result = resolver.call(PROVIDER, "SendFileToAPDisk", null, extras);
        // A false "APDiskQueueResult" means the provider refused to queue the file, and the test
        // stops here.
        assertTrue(result.getBoolean("APDiskQueueResult"));
        return file.getAbsolutePath();
    }

    private Object exchange() {
        // The provider's private `_tExchange` field is read by reflection, so renaming that field
        // breaks these tests at run time, not at compile time.
        return ReflectionHelpers.getField(application.getContentResolver().acquireContentProviderClient(PROVIDER).getLocalContentProvider(), "_tExchange");
    }

    @Test
    public void aSecondInstantiateRestartsTheLoopsOfTheSameExchange() throws Exception {
        Object first = exchange();
        // Setup already caused one membership request, so a count of 2 shows the loops ran again,
        // while the identity check shows the same exchange object was kept.
        instantiate();
        await(() -> memberships() == 2);
        assertTrue(first == exchange());
    }

    @Test
    public void membershipIsAskedOfTheServerOnceTheLastAnswerIsOldAndRefused() {
        // The fake server refuses membership, so the answer is false; a count still at 1 shows the
        // stored fresh answer was reused without a new request.
        assertFalse(resolver.call(PROVIDER, "isTExchangeEnabled", null, null).getBoolean("isTExchangeEnabled"));
        assertEquals(1, memberships());
        // A `_lastCheckedTime` of -1 makes the stored answer count as old, which forces the next
        // enabled check to ask the server again.
        ReflectionHelpers.setField(TExchangeState.INSTANCE, "_lastCheckedTime", -1L);
        assertFalse(resolver.call(PROVIDER, "isTExchangeEnabled", null, null).getBoolean("isTExchangeEnabled"));
        // The download loop's own check may also fall in the expired window.
        assertTrue(memberships() >= 2);
    }

    @Test
    public void queuedFilesKeepPriorityOrderWithoutDuplicatesAndAreDroppedWhileRefused() throws Exception {
        // While busy the uploader is not started, so the queue can be seen as it stands.
        TExchangeState.INSTANCE.setBusy();
        String a = send("a.xml", false);
        String b = send("b.xml", false);
        // This bundle carries the path of `a` again with no priority extra, and its result is not
        // checked; the expected queue below holds `a` only once.
        Bundle again = new Bundle();
        again.putString("APDiskExchangeFilePath", a);
        resolver.call(PROVIDER, "SendFileToAPDisk", null, again);
        // `c` is sent last but with high priority, so it goes ahead of `a` and `b`, giving the
        // order c, a, b.
        String c = send("c.xml", true);
        // A new `UploadingQueue` reads the stored queue, so the order checked is the persisted
        // one, not an in-memory copy.
        assertEquals(Arrays.asList(c, a, b), new UploadingQueue(application).getQueue());

        // Membership refused: the uploader deletes and confirms each file without sending it.
        TExchangeState.INSTANCE.setNotBusy();
        // Sending after `setNotBusy` lets the uploader start, and it drains all four files,
        // including those queued while busy.
        String d = send("d.xml", false);
        await(() -> new UploadingQueue(application).getQueue().isEmpty());
        for (String path : Arrays.asList(a, b, c, d))
            assertFalse(new File(path).exists());
        // No request reached the exchange host, which shows that the files were deleted without
        // being uploaded.
        assertTrue(servers.requests().stream().noneMatch(request -> request.contains("exchange.vendor.example")));
    }

    /**
     * Counts upload passes by the log broadcasts whose "message" extra marks the start of
     * `_uploadingRunnable`; Robolectric keeps every broadcast, so the count only grows.
     */
    private long uploadPasses() {
        return Shadows.shadowOf(application).getBroadcastIntents().stream()
                .filter(intent -> "_uploadingRunnable START".equals(intent.getStringExtra("message"))).count();
    }

    @Test
    public void aFileSentWhileAPassWaitsLeavesOneUploadLoop() throws Exception {
        Handler handler = ReflectionHelpers.getField(exchange(), "_uploadingHandler");
        Runnable pass = ReflectionHelpers.getField(exchange(), "_uploadingRunnable");
        // Waits until the next pass is posted on the handler, so the file below is sent while a
        // pass is pending.
        await(() -> handler.hasCallbacks(pass));
        send("e.xml", false);
        await(() -> new UploadingQueue(application).getQueue().isEmpty() && !TExchangeState.INSTANCE.isUploadingServiceRunning());
        long passes = uploadPasses();
        // Advancing the main looper 61 seconds must run exactly one more pass; if sending had
        // posted a second copy of the runnable, the count would rise by two or more.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(passes + 1, uploadPasses());
    }

    @Test
    public void reloadAddressesRebuildsTheClient() throws Exception {
        Object worker = ReflectionHelpers.getField(exchange(), "_apiWorker");
        resolver.call(PROVIDER, "ReloadPAAddresses", null, null);
        // "ReloadPAAddresses" must replace `_apiWorker` with a new object, not reconfigure the old
        // one.
        assertNotSame(worker, ReflectionHelpers.getField(exchange(), "_apiWorker"));
    }

    @Test
    public void theScreenShowsTheQueueWhenTExchangeWasLastSeenEnabled() throws Exception {
        // While busy, the uploader does not drain the queue, so the screen has queued files to
        // list.
        TExchangeState.INSTANCE.setBusy();
        send("order_1.xml", false);
        MdmActivity activity = Robolectric.buildActivity(MdmActivity.class).setup().get();
        TextView text = activity.findViewById(R.id.textQueue);
        // The activity is built while the last membership answer is still the refused one, so the
        // text view shows the disabled message rather than the queue.
        assertEquals("Т-Обмен отключен", text.getText().toString());

        // Marking the last check as enabled, then clicking the text view, makes the view rebuild
        // its text. `order_2` has high priority, so it is listed as [1] ahead of `order_1`, under
        // a count of [2].
        TExchangeState.INSTANCE.setLastCheckedState(true);
        send("order_2.xml", true);
        text.performClick();
        assertTrue(text.getText().toString().startsWith("Т-Обмен включен.\n"));
        assertTrue(text.getText().toString().contains("Очередь на отправку в Т-Обмен [2]:\n"));
        assertTrue(text.getText().toString().contains("[1]  = order_2.xml\n[2]  = order_1.xml\n"));
    }
}

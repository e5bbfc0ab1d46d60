/*
 * Robolectric tests of the logging jobs: the logcat service's foreground notification and its
 * self-stop, the crash handler's broadcast and hand-off, and the broadcast of each FLog line.
 * Broadcasts are checked through the shadow application's record of every intent sent so far.
 */
package ru.alleno.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.alleno.mdm.MdmLauncher.await;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.alleno.mdm.utils.AlleNoLogcatService;
import ru.alleno.mdm.utils.ExceptionHandler;
import ru.alleno.mdm.utils.FLog;

@RunWith(RobolectricTestRunner.class)
public class LogJobsTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Keeps send order, so get(0) is the first matching broadcast.
     */
    private List<Intent> broadcasts(String action) {
        return Shadows.shadowOf(application).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    @Test
    public void theLogcatServiceRunsInTheForegroundAndStopsWithoutLogcat() throws Exception {
        application.startService(new Intent(application, AlleNoLogcatService.class));
        Intent started = Shadows.shadowOf(application).getNextStartedService();
        // The intent the service was started with is reused, and startCommand passes flags 0 and
        // startId 1.
        AlleNoLogcatService service = Robolectric.buildService(AlleNoLogcatService.class, started).create().startCommand(0, 1).get();
        assertEquals(application.getString(R.string.logging_title),
                Shadows.shadowOf(service).getLastForegroundNotification().extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        // This machine has no logcat command: the service gives up and stops itself.
        await(() -> Shadows.shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aCrashIsBroadcastWithItsStackTraceThenPassedOn() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // Set before onCreate, so the ExceptionHandler installed there has this handler to pass
        // crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        application.onCreate();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("tracking broke");
        });
        crashing.start();
        // Joining makes sure the handler has already run before the broadcasts are read.
        crashing.join();
        String trace = broadcasts("ru.alleno.action.MDMCRASHED").get(0).getStringExtra("exception");
        assertTrue(trace.startsWith("java.lang.IllegalStateException: tracking broke\n"));
        // The trace includes the frame of the lambda in this test class, so it is the crashing
        // thread's own stack.
        assertTrue(trace.contains("LogJobsTest"));
        // The handler from before, which ends the process on Android, gets the crash next.
        assertEquals("tracking broke", passedOn.get(0).getMessage());
    }

    @Test
    public void fLogLinesAreBroadcast() {
        // No onCreate here: the line is broadcast without the application having been set up by
        // this test.
        FLog.INSTANCE.w("Tag", "a line");
        Intent line = broadcasts("ru.alleno.action.FLOG").get(0);
        assertEquals("w", line.getStringExtra("level"));
        assertEquals("Tag", line.getStringExtra("tag"));
        assertEquals("a line", line.getStringExtra("message"));
    }
}

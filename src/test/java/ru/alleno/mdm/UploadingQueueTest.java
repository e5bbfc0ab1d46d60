package ru.alleno.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ru.alleno.mdm.texchange.UploadingQueue;

@RunWith(RobolectricTestRunner.class)
public class UploadingQueueTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void theOrderSurvivesARestartAndOnlyConfirmRemovesAFile() {
        UploadingQueue queue = new UploadingQueue(application);
        queue.add("/sd/TExchange/a.xml");
        queue.add("/sd/TExchange/b.xml");
        queue.addFirst("/sd/TExchange/c.xml");
        queue.add("/sd/TExchange/a.xml");

        UploadingQueue restarted = new UploadingQueue(application);
        assertEquals(Arrays.asList("/sd/TExchange/c.xml", "/sd/TExchange/b.xml", "/sd/TExchange/a.xml"), restarted.getQueue());

        assertEquals("/sd/TExchange/c.xml", restarted.remove());
        // Taken for sending but not confirmed: after the next load it is there again.
        restarted.load();
        assertTrue(restarted.contains("/sd/TExchange/c.xml"));
        assertEquals("/sd/TExchange/c.xml", restarted.remove());
        restarted.confirm("/sd/TExchange/c.xml");
        restarted.confirmExceptioned("/sd/TExchange/a.xml");
        restarted.load();
        assertEquals(Arrays.asList("/sd/TExchange/b.xml"), restarted.getQueue());
        assertEquals("/sd/TExchange/b.xml", restarted.remove());
        assertTrue(restarted.isEmpty());
    }
}

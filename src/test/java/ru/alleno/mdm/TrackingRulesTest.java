/*
 * Tests of how `TrackingPreferencesHandler` chooses tracking settings, and of how
 * `TrackingSchedule` judges working days, working hours and the sending period. Settings come from
 * one of three sources: built-in defaults, server values in "GPSTrackingPreferences", or the local
 * MT preferences. Setup stores local MT preferences with a frequency of 7000, so a result of 7000
 * shows those were chosen. `MdmService.useLocalMTPreferences` is a static flag that each test must
 * reset before use.
 */
package ru.alleno.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import ru.alleno.apgps.tracking.utils.TrackingPreferences;
import ru.alleno.apgps.tracking.utils.TrackingSchedule;
import ru.alleno.mdm.tracking.TrackingPreferencesHandler;

@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void serverSettingsInUse() {
        // The static flag is cleared first because a previous test may have left it set.
        MdmService.useLocalMTPreferences = false;
        TrackingPreferencesHandler.saveLocalMTPreferences(application,
                new Intent().putExtra("TrackingServiceCoordinateReceivingFrequencyPref", 7000));
    }

    private TrackingPreferences fresh() {
        // A new handler is built on each call, so every result reflects the preferences as they
        // are at that moment.
        return new TrackingPreferencesHandler(application).getFreshTrackingPreferences();
    }

    /**
     * Takes alternating key and value arguments; an odd count throws at `pairs[i + 1]`. `commit`
     * writes synchronously, so the next `fresh()` sees the change.
     */
    private void serverSettings(String... pairs) {
        SharedPreferences.Editor editor = application.getSharedPreferences("GPSTrackingPreferences", 0).edit();
        for (int i = 0; i < pairs.length; i += 2)
            editor.putString(pairs[i], pairs[i + 1]);
        editor.commit();
    }

    @Test
    public void settingsFallBackToDefaultsThenToMobiletrade() {
        // No server settings saved: the built-in defaults.
        assertEquals(60000, fresh().getCoordinatesReceivingFrequency());

        // A collecting period of 0 falls back to the 60000 default, while the uploading period of
        // 120000 is taken from the server values.
        serverSettings("IsEnabled", "1", "StartTimePeriod", "0", "EndTimePeriod", "1440", "DailySchedule", "127",
                "UploadingPeriod", "120000", "CollectingPeriod", "0");
        assertEquals(60000, fresh().getCoordinatesReceivingFrequency());
        assertEquals(120000, fresh().getSchedule().getSendingPeriod());
        serverSettings("CollectingPeriod", "9000");
        assertEquals(9000, fresh().getCoordinatesReceivingFrequency());

        // Switched off on the server: Mobiletrade's settings.
        serverSettings("IsEnabled", "0");
        assertEquals(7000, fresh().getCoordinatesReceivingFrequency());

        // A required key missing: Mobiletrade's settings too.
        application.getSharedPreferences("GPSTrackingPreferences", 0).edit().remove("UploadingPeriod").commit();
        serverSettings("IsEnabled", "1");
        assertEquals(7000, fresh().getCoordinatesReceivingFrequency());

        // While Mobiletrade tracks, its settings are used whatever the server says.
        serverSettings("UploadingPeriod", "120000");
        // With the flag set, the local MT value of 7000 wins even though the server values are
        // complete again.
        MdmService.useLocalMTPreferences = true;
        assertEquals(7000, fresh().getCoordinatesReceivingFrequency());
    }

    @Test
    public void scheduleFollowsWorkingDaysHoursAndTheSendingFloor() {
        Calendar now = Calendar.getInstance();
        // The minute of the day, for example 14:30 gives 870, is compared against the start and
        // end minutes.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Bit 0 is Monday ... bit 6 is Sunday.
        int today = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 6 : now.get(Calendar.DAY_OF_WEEK) - 2;

        TrackingSchedule allDay = schedule(0, 1440, 1 << today, 30000);
        assertTrue(allDay.isWorking());
        // A sending period of 30000 is reported as 60000, so 60000 is the lowest value used; 90000
        // below passes unchanged.
        assertEquals(60000, allDay.getSendingPeriod());

        assertFalse(schedule(0, 1440, 0x7F & ~(1 << today), 90000).isWorkingDay());
        // With today's bit cleared, the day is not a working day, yet the all-day window still
        // counts as working time.
        assertTrue(schedule(0, 1440, 0x7F & ~(1 << today), 90000).isWorkingTime());
        // Starting two minutes after now leaves the current minute outside the window. The guard
        // keeps that start within 1440; near midnight the check is skipped.
        if (minute < 1438)
            assertFalse(schedule(minute + 2, 1440, 0x7F, 90000).isWorkingTime());
        assertEquals(90000, schedule(0, 1440, 0x7F, 90000).getSendingPeriod());
        // Settings that name no table still compare.
        assertEquals(new TrackingPreferences(new Intent()), new TrackingPreferences(new Intent()));
    }

    /**
     * Builds a schedule from start and end minutes, a weekday bit mask and a sending period in
     * milliseconds.
     */
    private static TrackingSchedule schedule(int start, int end, int days, int sendingPeriod) {
        return new TrackingPreferences(new Intent()
                .putExtra(TrackingPreferences.START_TIME_PREF_NAME, start)
                .putExtra(TrackingPreferences.END_TIME_PREF_NAME, end)
                .putExtra(TrackingPreferences.WEEKLY_SCHEDULE_PREF_NAME, days)
                .putExtra(TrackingPreferences.SENDING_PERIOD_PREF_NAME, sendingPeriod)).getSchedule();
    }
}

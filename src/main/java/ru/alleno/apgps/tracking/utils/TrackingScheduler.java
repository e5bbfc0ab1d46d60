/*
 * Runs two timed loops for tracking: a Handler loop that calls onSending once per sending period,
 * and an alarm-driven wake and sleep cycle built from a TrackingSchedule. start() turns both on
 * and stop() turns both off, and each half has its own flag-guarded start and stop, so a repeated
 * call only logs an error. registerDelay sets an exact alarm for the next event and registers the
 * receiver for that event's action. The receiver unregisters itself on each broadcast, calls
 * onWakeup or onSleeping, and registers the following event, so one event is awaited at a time.
 * The sender is not paused by sleep events; only stopSending removes it.
 */
package ru.alleno.apgps.tracking.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import ru.alleno.apgps.utils.Logger;

public abstract class TrackingScheduler {
    private final Context _context;
    private final TrackingSchedule _schedule;

    private boolean _hasCallbacks = false;
    private boolean _receiverRegistered = false;
    /**
     * Suffix on every alarm action, so each scheduler listens only for actions built from its own
     * hash.
     */
    private final int _instanceHash;
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
     * the scheduler, and onSending runs on that thread.
     */
    private final Handler _sender = new Handler();
    private final Runnable _senderFunction = new Runnable() {
        @Override
        public void run() {
            onSending();
            // Reposts itself after each call and reads the period again each time; the chain ends
            // only when stopSending removes it.
            _sender.postDelayed(_senderFunction, _schedule.getSendingPeriod());
        }
    };
    private final BroadcastReceiver _scheduleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            // Unregisters first because each branch below that sets an alarm registers the
            // receiver again for the next action; the error branch leaves it unregistered.
            context.unregisterReceiver(_scheduleReceiver);
            // Same format registerDelay builds, since the enum formats as its name, giving actions
            // such as Wakeup#<hash>.
            String wakeUpEvent = String.format(Locale.US, "%s#%d", EventType.Wakeup, _instanceHash);
            String sleepingEvent = String.format(Locale.US, "%s#%d", EventType.Sleeping, _instanceHash);
            if (intent.getAction().equals(wakeUpEvent)) {
                // Outside the schedule only the next wakeup is set; tracking stays asleep.
                if (!_schedule.isWorkingTime() || !_schedule.isWorkingDay()) {
                    registerDelay(_context, EventType.Wakeup);
                    return;
                }
                onWakeup();
                Logger.getInstance().special("TrackingScheduler", "WakeUp");
                // A finite schedule then waits for today's end time; an infinite one stays awake
                // with no further alarm or receiver.
                if (!_schedule.isInfinity()) registerDelay(_context, EventType.Sleeping);
            } else if (intent.getAction().equals(sleepingEvent)) {
                onSleeping();
                Logger.getInstance().special("TrackingScheduler", "Sleep");
                registerDelay(_context, EventType.Wakeup);
            } else {
                Logger.getInstance().error("TrackingScheduler", "Received incorrect action");
            }
        }
    };

    public TrackingScheduler(Context context, TrackingSchedule schedule) {
        _context = context;
        _schedule = schedule;
        // Taken once, so every action this object builds carries the same suffix.
        _instanceHash = hashCode();
    }

    public void start() {
        startSending();
        startReceiver();
    }

    public void stop() {
        stopSending();
        stopReceiver();
    }

    void startReceiver() {
        if (!_receiverRegistered) {
            _receiverRegistered = true;
            // Inside the schedule the next event is today's sleep (none for a whole-day, all-week
            // one); outside it, the next wakeup.
            registerDelay(_context, _schedule.isWorking() && !_schedule.isInfinity() ? EventType.Sleeping : EventType.Wakeup);
            Logger.getInstance().info("TrackingScheduler", "Tracking scheduler started");
        } else Logger.getInstance().error("TrackingScheduler", "Trying to start working schedulers");
    }

    void stopReceiver() {
        if (_receiverRegistered) {
            _context.unregisterReceiver(_scheduleReceiver);
            _receiverRegistered = false;
            Logger.getInstance().info("TrackingScheduler", "Tracking scheduler stop");
        } else Logger.getInstance().error("TrackingScheduler", "Trying to stop shutdown scheduler");
    }

    public void startSending() {
        if (!_hasCallbacks) {
            _hasCallbacks = true;
            // The first onSending comes after one full period, not at once.
            _sender.postDelayed(_senderFunction, _schedule.getSendingPeriod());
            Logger.getInstance().info("TrackingScheduler", "Tracking sender started");
        } else Logger.getInstance().error("TrackingScheduler", "Trying to start working sender");
    }

    public void stopSending() {
        if (_hasCallbacks) {
            _sender.removeCallbacks(_senderFunction);
            _hasCallbacks = false;
            Logger.getInstance().info("TrackingScheduler", "Tracking sender stopped");
        } else Logger.getInstance().error("TrackingScheduler", "Trying to stop shutdown sender");
    }

    private void registerDelay(Context context, EventType eventType) {
        Intent intent = new Intent().setAction(String.format(Locale.US, "%s#%d", eventType.name(), _instanceHash));
        // A later alarm for the same event has the same request code and action, so it yields the
        // same PendingIntent, and the alarm manager replaces the earlier alarm instead of adding a
        // second one.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            // Wakeup fires tomorrow at the start time and sleep fires today at the end time, both
            // in the schedule's time zone. For example, start 540 gives 9:00 tomorrow; end 1440
            // gives hour 24, which lenient Calendar rolls over to 00:00 of the next day.
            int timeValue = (eventType == EventType.Wakeup) ? _schedule.getStartTime() : _schedule.getEndTime();
            // For non-negative minutes of the day this is plain division, so 1439 gives 23:59.
            int triggerHour = (int)Math.floor(timeValue / 60.0);
            int triggerMinute = (int)Math.floor(timeValue % 60.0);
            // An empty zone name falls back to the device's default zone.
            Calendar triggerTime = _schedule.getTimeZone().isEmpty() ? Calendar.getInstance() : Calendar.getInstance(TimeZone.getTimeZone(_schedule.getTimeZone()));
            triggerTime.setTimeInMillis(System.currentTimeMillis());
            // Lenient Calendar rolls day+1 across month ends, so January 31 becomes February 1.
            triggerTime.set(Calendar.DAY_OF_MONTH, (eventType == EventType.Wakeup) ? triggerTime.get(Calendar.DAY_OF_MONTH) + 1 : triggerTime.get(Calendar.DAY_OF_MONTH));
            triggerTime.set(Calendar.HOUR_OF_DAY, triggerHour);
            triggerTime.set(Calendar.MINUTE, triggerMinute);
            triggerTime.set(Calendar.SECOND, 0);
            triggerTime.set(Calendar.MILLISECOND, 0);
            // RTC_WAKEUP wakes the device; on M and later the alarm also fires while the device is
            // idle in Doze.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime.getTimeInMillis(), pending);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) manager.setExact(AlarmManager.RTC_WAKEUP, triggerTime.getTimeInMillis(), pending);
            else manager.set(AlarmManager.RTC_WAKEUP, triggerTime.getTimeInMillis(), pending);
            // Registered only when an alarm was set, with a filter that matches just this event's
            // action.
            context.registerReceiver(_scheduleReceiver, new IntentFilter(intent.getAction()));
            Logger.getInstance().special("TrackingScheduler", String.format(Locale.US, "%s event registered", eventType.name()));
        } else {
            Logger.getInstance().error("TrackingScheduler", String.format(Locale.US, "Can't create %s alarm! Manager is undefined", eventType.name()));
        }
    }

    protected abstract void onSending();

    /**
     * Called on every sleep broadcast, before the next wakeup is scheduled.
     */
    protected abstract void onSleeping();

    /**
     * Called only for wakeups that fall within working time on a working day.
     */
    protected abstract void onWakeup();

    private enum EventType {
        Sleeping,
        Wakeup
    }
}

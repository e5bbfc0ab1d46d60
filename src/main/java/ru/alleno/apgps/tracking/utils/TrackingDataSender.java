/*
 * Calls the subclass's onSending hook over and over on an Android Handler, spacing the calls by
 * the preference period while the schedule reports working time. When the schedule reports a wait
 * instead, it hands that wait to onSleeping. start stores the preferences and arms the loop once,
 * and stop cancels the pending post and clears the state so start can run again.
 */
package ru.alleno.apgps.tracking.utils;

import android.os.Handler;

import ru.alleno.apgps.utils.Logger;

public abstract class TrackingDataSender {
  private final Handler _dataSender = new Handler();
  /**
   * Sends first and then reschedules itself, so each run queues at most one next post.
   */
  private final Runnable _sender = new Runnable() {
    @Override
    public void run() {
      onSending();
      sendDelayed();
    }
  };
  private TrackingPreferences _trackingPreferences = null;
  private boolean _hasCallbacks = false;

  abstract void onSending();

  abstract void onSleeping(final long millis);

  private void sendDelayed() {
    final Long offsetTime = _trackingPreferences.getShedule().getSheduledPeriod(System.currentTimeMillis());
    if (offsetTime == null) {
      _dataSender.postDelayed(_sender, _trackingPreferences.getPeriod());
    } else {
      // No post is queued on this branch, so the loop stays idle until something posts again.
      onSleeping(offsetTime);
    }
  }

  boolean isRunning() {
    return _hasCallbacks;
  }

  void start(final TrackingPreferences trackingPreferences) {
    if (!_hasCallbacks) {
      _trackingPreferences = trackingPreferences;
      _hasCallbacks = true;
      sendDelayed();
      Logger.getInstance().info("TrackingDataSender", "Tracking sender registered");
    } else {
      Logger.getInstance().error("TrackingDataSender", "Trying to start multiple senders");
    }
  }

  void stop() {
    if (_hasCallbacks) {
      _dataSender.removeCallbacks(_sender);
      _trackingPreferences = null;
      _hasCallbacks = false;
      Logger.getInstance().info("TrackingDataSender", "Tracking sender unregistered");
    }
  }
}

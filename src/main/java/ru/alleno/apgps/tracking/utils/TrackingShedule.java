/*
 * Describes a weekly working window, made of minutes of the day plus a set of weekdays, and works
 * out how long to wait until it next opens. getSheduledPeriod splits a timestamp into Calendar
 * day, minute and second, returns null inside the window, and otherwise combines getTimeOffset and
 * getDayOffset. Both helpers return one minute as a marker for "no shift needed", and the final
 * result is kept at one minute or more.
 */
package ru.alleno.apgps.tracking.utils;

import android.text.format.DateUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class TrackingShedule {
  private final int _startTime;
  private final int _endTime;
  private final boolean[] _workingDays = new boolean[7];

  TrackingShedule(int startTimePeriod, int endTimePeriod, int workingDays) {
    // An end of 0 already means the end of the day, so it is not swapped with the start.
    if (endTimePeriod != 0 && startTimePeriod > endTimePeriod) {
      final int temp = startTimePeriod;
      startTimePeriod = endTimePeriod;
      endTimePeriod = temp;
    }
    this._startTime = startTimePeriod;
    // Times are minutes since midnight, and 1440 keeps the window open up to midnight.
    this._endTime = endTimePeriod == 0 ? 24 * 60 : endTimePeriod;
    // Bit 0 of workingDays is Monday and bit 6 is Sunday, matching the day names in
    // getWorkingDaysAsString.
    for (int i = 0; i < _workingDays.length; i++) {
      this._workingDays[i] = (workingDays & 0x1) > 0;
      workingDays = workingDays >>> 1;
    }
  }

  private int getStartTime() {
    return _startTime;
  }

  private int getEndTime() {
    return _endTime;
  }

  private boolean[] getWorkingDays() {
    return _workingDays;
  }

  private boolean isWorkingTime(int minutes) {
    return (minutes >= _startTime) && (minutes <= _endTime);
  }

  private boolean isWorkingDay(int day) {
    // Calendar.DAY_OF_WEEK (Sunday = 1) to index in a Monday-first week
    day = (day - 2) < 0 ? day + 5 : day - 2;
    return _workingDays[day];
  }

  private long getTimeOffset(int minutes, int seconds) {
    long timeOffset = DateUtils.MINUTE_IN_MILLIS;
    if (!isWorkingTime(minutes)) {
      if (minutes >= _endTime) {
        // This is the minutes left until midnight plus the next day's start: start 540, end 1080
        // and now 1200 give 240 + 540 = 780 minutes.
        timeOffset = (1440 - _endTime + _startTime - (minutes - _endTime)) * 60 * 1000;
      } else {
        timeOffset = (_startTime - minutes) * 60 * 1000;
      }
      timeOffset -= (seconds * 1000);
    }
    return timeOffset;
  }

  private long getDayOffset(int day, int minutes, int seconds) {
    long dayOffset = DateUtils.MINUTE_IN_MILLIS;
    if (!isWorkingDay(day)) {
      // Waits until midnight, then adds whole days until a working day, stopping after a week,
      // then adds the start time: Saturday 10:00 with a Monday to Friday 9:00 start gives 840 +
      // 1440 + 540 = 2820 minutes.
      dayOffset = (1440 - minutes) * 60 * 1000;
      day = day < 7 ? day + 1 : Calendar.SUNDAY;
      while ((dayOffset < DateUtils.WEEK_IN_MILLIS) && !isWorkingDay(day)) {
        dayOffset += DateUtils.DAY_IN_MILLIS;
        day = day < 7 ? day + 1 : Calendar.SUNDAY;
      }

      dayOffset += _startTime * 60 * 1000;
      dayOffset -= (seconds * 1000);
    }
    return dayOffset;
  }

  @Nullable
  public Long getSheduledPeriod(final long datetime) {
    final Calendar timestamp = Calendar.getInstance();
    timestamp.setTimeInMillis(datetime);
    final int day = timestamp.get(Calendar.DAY_OF_WEEK);
    final int minutes = timestamp.get(Calendar.HOUR_OF_DAY) * 60 + timestamp.get(Calendar.MINUTE);
    final int seconds = timestamp.get(Calendar.SECOND);
    Long resTime = null;
    if (!isWorkingDay(day) || !isWorkingTime(minutes)) {
      resTime = getDayOffset(day, minutes, seconds);
      if (resTime != DateUtils.MINUTE_IN_MILLIS) {
        return resTime;
      }

      resTime = getTimeOffset(minutes, seconds);
      // Passing the start time with zero seconds yields just the run of non-working days from
      // tomorrow, in whole days, or the marker if tomorrow works: Friday 20:00 gives 13 hours to
      // Saturday 9:00 plus two days.
      final long dayOffset = getDayOffset(day < 7 ? day + 1 : Calendar.SUNDAY, getStartTime(), 0);
      if (minutes >= _endTime && dayOffset != DateUtils.MINUTE_IN_MILLIS) {
        resTime += dayOffset;
      }

      resTime = resTime > 0L ? resTime : DateUtils.MINUTE_IN_MILLIS;
    }
    return resTime;
  }

  @Override
  public boolean equals(Object obj) {
    return (obj instanceof TrackingShedule) && (getStartTime() == ((TrackingShedule) obj).getStartTime())
        && (getEndTime() == ((TrackingShedule) obj).getEndTime())
        && (Arrays.equals(getWorkingDays(), ((TrackingShedule) obj).getWorkingDays()));
  }

  private String getWorkingDaysAsString() {
    final String[] days = {
        "Monday",
        "Tuesday",
        "Wednesday",
        "Thursday",
        "Friday",
        "Saturday",
        "Sunday"};
    final StringBuilder daysAsStr = new StringBuilder("");
    for (int i = 0; i < 7; i++) {
      daysAsStr.append(_workingDays[i] ? String.format(Locale.US, "%s, ", days[i]) : "");
    }
    if (daysAsStr.length() > 0) {
      // Turns the trailing ", " into "; ", so Monday and Friday give "Monday, Friday; ".
      daysAsStr.replace(daysAsStr.length() - 2, daysAsStr.length() - 1, ";");
    }
    return daysAsStr.toString();
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "Start time period: %d\nEnd time period: %d\nWorking days: %s",
                         getStartTime(), getEndTime(), getWorkingDaysAsString());
  }
}

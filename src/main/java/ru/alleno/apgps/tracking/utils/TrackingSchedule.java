/*
 * Normalises a daily working window, given in minutes since midnight, and a seven-bit weekday
 * mask, then answers whether the current moment falls inside them. Each check reads the clock
 * afresh through CurrentTime in the configured zone, so isWorking compares a day and a minute
 * taken from two separate readings.
 */
package ru.alleno.apgps.tracking.utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Работа с временем для сервиса мониторинга
 */
public class TrackingSchedule
{
	/**
	 * Идентификатор нулевого часа
	 */
	private final int START_OF_DAY = 0;
	/**
	 * Минута окончания суток (24:00)
	 */
	private final int END_OF_DAY = 24 * 60;

	/**
	 * Временная зона
	 */
	private final String timeZone;
	/**
	 * Расписание работы сервиса по дням недели
	 */	
	private final boolean[] _workingDays = new boolean[7];
	/**
	 * Период обновления данных
	 */
	private final int _sendingPeriod;
	/**
	 * Время старта
	 */
	private final int _startTime;
	/** 
	 * Время окончания
	 */
	private final int _endTime;

	/**
	 * @param startTime - время начала работы
	 * @param endTime - время окончания работы
	 * @param weeklySchedule - расписание работы по дням недели
	 * @param sendingPeriod - период обновления данных
	 * @param time_zone - временная зона
	 */
	TrackingSchedule(int startTime, int endTime, int weeklySchedule, int sendingPeriod, String time_zone)
	{	
		// Out-of-range values fall back to the full day: a start of -5 becomes 0, and an end of
		// 1500 becomes 1440.
		if ((startTime < START_OF_DAY) || (startTime > END_OF_DAY))
			startTime = START_OF_DAY;
		if ((endTime < START_OF_DAY) || (endTime > END_OF_DAY))
			endTime = END_OF_DAY;

		// An empty window is widened by one minute on each side, so 600 to 600 becomes 599 to 601.
		if (startTime == endTime)
		{
			startTime--;
			endTime++;
		}

		// A reversed window is swapped, not read as crossing midnight: 1080 to 540 becomes 540 to
		// 1080.
		if (startTime > endTime)
		{
			int temp = startTime;
			startTime = endTime;
			endTime = temp;
		}

		timeZone = time_zone;

		_sendingPeriod = sendingPeriod;

		_startTime = startTime;
		_endTime = (endTime == START_OF_DAY) ? (END_OF_DAY) : (endTime);

		// Bit 0 goes to Monday and bit 6 to Sunday. The unsigned shift means only the low seven
		// bits are read, so 0x41 yields Monday and Sunday.
		for (int i = 0; i < _workingDays.length; i++)
		{
			_workingDays[i] = (weeklySchedule & 1) > 0;
			weeklySchedule >>>= 1;
		}
	}
	
	TrackingSchedule(int startTime, int endTime, int weeklySchedule, int sendingPeriod)
	{
		this(startTime, endTime, weeklySchedule, sendingPeriod, "");
	}
	
	@Override
	public boolean equals(Object obj)
	{
		return (obj instanceof TrackingSchedule) &&
				this.getSendingPeriod() == ((TrackingSchedule) obj).getSendingPeriod() &&
				this.getStartTime() == ((TrackingSchedule) obj).getStartTime() &&
				this.getEndTime() == ((TrackingSchedule) obj).getEndTime() &&
				this.getTimeZone().equals(((TrackingSchedule) obj).getTimeZone()) &&
				Arrays.equals(this.getWorkingDays(), ((TrackingSchedule) obj).getWorkingDays());
	}

	@Override
	public String toString()
	{
		return String.format(Locale.US,
				"Sending period: %d\n" +
						"Start time period: %d\n" +
						"End time period: %d\n" +
						"Working days: %s",
						this.getSendingPeriod(),
						this.getStartTime(),
						this.getEndTime(),
						this.getWorkingDaysAsString());
	}

	public int getSendingPeriod()
	{
		return _sendingPeriod;
	}

	public String getTimeZone()
	{
		return timeZone;
	}

	int getStartTime()
	{
		return _startTime;
	}

	int getEndTime()
	{
		return _endTime;
	}

	boolean[] getWorkingDays()
	{
		return _workingDays;
	}

	public boolean isWorkingTime()
	{
		CurrentTime currentTime = new CurrentTime(timeZone);
		// Both ends are inclusive, so with 540 to 1080 the minutes at 09:00 and 18:00 both count
		// as working.
		return ((currentTime.minute >= _startTime) && (currentTime.minute <= _endTime));
	}

	public boolean isWorkingDay()
	{
		CurrentTime currentTime = new CurrentTime(timeZone);
		// Calendar numbers Sunday as 1 and Monday as 2, so Sunday maps to index 6 and every other
		// day shifts down by two, matching the Monday-first mask.
		return _workingDays[(currentTime.day == 1) ? (6) : (currentTime.day - 2)];
	}

	public boolean isWorking()
	{
		return (this.isWorkingDay() && this.isWorkingTime());
	}

	/**
	 * True only for a 0 to 1440 window on all seven days; the default Monday-to-Friday mask
	 * returns false.
	 */
	boolean isInfinity()
	{
		if ((_startTime != START_OF_DAY) || (_endTime != END_OF_DAY))
			return false;

		int workingDaysCount = 0;
		for (boolean day: _workingDays)
			if (day)
				workingDaysCount++;

		return (workingDaysCount == 7);
	}

	private class CurrentTime
	{
		private int day; // Day of week (Sunday=1, Monday=2, ...)
		private int minute; // Minute of day

		private CurrentTime(String timeZone)
		{
			Calendar timestamp = Calendar.getInstance();
			timestamp.setTimeInMillis(System.currentTimeMillis());
			// An empty zone keeps the calendar's default zone. A non-empty ID goes to
			// TimeZone.getTimeZone, which returns GMT for an unknown ID.
			TimeZone tz = (timeZone.isEmpty()) ? (timestamp.getTimeZone()) : (TimeZone.getTimeZone(timeZone));
			timestamp.setTimeZone(tz);

			day = timestamp.get(Calendar.DAY_OF_WEEK);
			// Minute of day ranges from 0 to 1439, so an end of 1440 admits every minute through
			// 23:59.
			minute = timestamp.get(Calendar.HOUR_OF_DAY) * 60 + timestamp.get(Calendar.MINUTE);
		}
	}

	private String getWorkingDaysAsString()
	{
		String[] daysAsStr = new String[] {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

		StringBuilder daysAsStrResult = new StringBuilder();
		for (int i = 0; i < 7; i++)
			daysAsStrResult.append(_workingDays[i] ? String.format(Locale.US, "%s, ", daysAsStr[i]) : "");

		if (daysAsStrResult.length() > 0)
			daysAsStrResult.replace(daysAsStrResult.length() - 2, daysAsStrResult.length() - 1, ";");

		return daysAsStrResult.toString();
	}
}

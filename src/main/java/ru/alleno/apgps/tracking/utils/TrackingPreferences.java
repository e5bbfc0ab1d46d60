/*
 * Reads tracking settings once, in the constructor, from the extras of an Intent, filling in
 * defaults for missing values. The same start time, end time and weekday mask feed two schedule
 * objects: TrackingSchedule, which also gets the sending period and time zone, and
 * TrackingShedule, which does not. The getters then expose the stored values.
 */
package ru.alleno.apgps.tracking.utils;

import android.content.Intent;

import java.util.Locale;
import java.util.Objects;

public class TrackingPreferences
{
	public static final String END_TIME_PREF_NAME = "TrackingServiceEndTimePref";
	public static final String START_TIME_PREF_NAME = "TrackingServiceStartTimePref";
	public static final String SENDING_PERIOD_PREF_NAME = "TrackingServiceSendingPeriodPref";    
	public static final String TIME_ZONE_PREF_NAME = "TrackingServiceTimeZonePref";    
	public static final String WEEKLY_SCHEDULE_PREF_NAME = "TrackingServiceWeeklySchedulePref";
	public static final String DATABASE_TABLE_PREF_NAME = "TrackingServiceDatabaseTableNamePref";
	public static final String COORDINATES_FORMAT_PREF_NAME = "TrackingServiceCoordinatesFormatPref";
	public static final String COORDINATES_RECEIVING_FREQUENCY_PREF_NAME = "TrackingServiceCoordinateReceivingFrequencyPref";

	public static final String FAKE_LOCATION_CONTROL_PREF_NAME = "TrackingServiceFakeLocationControlPref";

	/**
	 * Расписание сервиса
	 */
	private final TrackingSchedule _schedule;
	/**
	 * То же расписание в виде, по которому TrackingDataSender считает паузу до рабочего времени
	 */
	private final TrackingShedule _shedule;
	/**
	 * Имя таблицы сервиса мониторинга для записи/чтения треков
	 */
	private final String _databaseTableName;
	/**
	 * Номер формата координат
	 */
	private final int _coordinatesFormat;
	/**
	 * Значение параметра isPrefTrackingMT
	 */
	private int _isPreferenceTrackingMobileTrade;
	/**
	 * Включён контроль фейкового местоположения
	 */
	private final boolean _isFakeLocationControlEnabled;
	/**
	 * Период получения координат GPS в милисекундах
	 */
	private int _coordinatesReceivingFrequency;

	public TrackingPreferences(Intent preferencesIntent)
	{
		// Times are minutes since midnight: the defaults 9 * 60 = 540 and 18 * 60 = 1080 give a
		// window from 09:00 to 18:00.
		final int startTime = preferencesIntent.getIntExtra(START_TIME_PREF_NAME, 9 * 60);
		final int endTime = preferencesIntent.getIntExtra(END_TIME_PREF_NAME, 18 * 60);
		// Bit i of the mask is weekday i counting from Monday, so the default 0x1F sets bits 0 to
		// 4, Monday through Friday.
		final int weeklySchedule = preferencesIntent.getIntExtra(WEEKLY_SCHEDULE_PREF_NAME, 0x1F);
		int sendingPeriod = preferencesIntent.getIntExtra(SENDING_PERIOD_PREF_NAME, 60 * 1000);
		// The sending period is in milliseconds with a one-minute floor: an extra of 30000 becomes
		// 60000, while 120000 is kept.
		if (sendingPeriod < 60 * 1000)
			sendingPeriod = 60 * 1000;
		String timeZone = preferencesIntent.getStringExtra(TIME_ZONE_PREF_NAME);
		// An empty zone makes TrackingSchedule use the device's zone, and it keeps
		// TrackingSchedule's equals from calling equals on null.
		if (timeZone == null)
			timeZone = "";
		_schedule = new TrackingSchedule(startTime, endTime, weeklySchedule, sendingPeriod, timeZone);
		_shedule = new TrackingShedule(startTime, endTime, weeklySchedule);

		// Null when the extra is absent, which is why equals compares it through Objects.equals.
		_databaseTableName = preferencesIntent.getStringExtra(DATABASE_TABLE_PREF_NAME);
		_coordinatesFormat = preferencesIntent.getIntExtra(COORDINATES_FORMAT_PREF_NAME, 0);
		// Any positive value enables the control; zero, a negative value or a missing extra
		// disables it.
		_isFakeLocationControlEnabled = preferencesIntent.getIntExtra(FAKE_LOCATION_CONTROL_PREF_NAME, 0) > 0;
		_isPreferenceTrackingMobileTrade = preferencesIntent.getIntExtra("isPrefTrackingMT",0);
		// Defaults to 5000 ms and, unlike the sending period, has no lower bound.
		_coordinatesReceivingFrequency = preferencesIntent.getIntExtra(COORDINATES_RECEIVING_FREQUENCY_PREF_NAME, 5 * 1000);
	}

	public String getTimeZone()
	{
		return _schedule.getTimeZone();
	}

	public TrackingSchedule getSchedule()
	{
		return _schedule;
	}

	public TrackingShedule getShedule()
	{
		return _shedule;
	}

	/**
	 * The sending period, with the same one-minute floor as the schedule's.
	 */
	public int getPeriod()
	{
		return _schedule.getSendingPeriod();
	}

	public String getDatabaseTableName()
	{
		return _databaseTableName;
	}

	public int getCoordinatesFormat()
	{
		return _coordinatesFormat;
	}

	public boolean isFakeLocationControlEnabled()
	{
		return _isFakeLocationControlEnabled;
	}

	public int isPreferenceTrackingMobileTrade()
	{
		return _isPreferenceTrackingMobileTrade;
	}

	public int getCoordinatesReceivingFrequency()
	{
		return _coordinatesReceivingFrequency;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality covers only the schedule, table name, coordinates format and receiving
		// frequency. Two instances that differ just in fake location control or isPrefTrackingMT
		// compare equal.
		return (obj instanceof TrackingPreferences) &&
				this.getSchedule().equals(((TrackingPreferences) obj).getSchedule()) &&
				Objects.equals(this.getDatabaseTableName(), ((TrackingPreferences) obj).getDatabaseTableName()) &&
				this.getCoordinatesFormat() == ((TrackingPreferences) obj).getCoordinatesFormat() &&
				this.getCoordinatesReceivingFrequency() == ((TrackingPreferences) obj).getCoordinatesReceivingFrequency();
	}

	@Override
	public String toString()
	{
		// Locale.US keeps the %d numbers in ASCII digits whatever the device locale.
		return String.format(Locale.US,
				"Database table name: %s\n" + "Daily schedule: \n" + "\t%s\n" + "Coordinates format: %d\n" +
						"Fake location control: %b\n" + "Coordinates receiving: %d",
						this.getDatabaseTableName(), this.getSchedule().toString(), this.getCoordinatesFormat(),
						this.isFakeLocationControlEnabled(), this.getCoordinatesReceivingFrequency());
	}
}

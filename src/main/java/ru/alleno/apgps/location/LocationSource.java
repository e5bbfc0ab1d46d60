package ru.alleno.apgps.location;

public enum LocationSource
{
    /**
     * Неопределенный источник.
     */
    UNDEFINED_PROVIDER(0, "undefined"),
    /**
     * Спутниковый провайдер.
     */
    GPS_PROVIDER(1, "gps"),
    /**
     * Сетевой провайдер.
     */
    NETWORK_PROVIDER(2, "network"),
    /**
     * Пассивный провайдер.
     */
    PASSIVE_PROVIDER(3, "passive"),
    /**
     * Комбинированный провайдер.
     */
    FUSED_PROVIDER(6, "fused"),
    /**
     * Провайдер NMEA-данных.
     */
    NMEA_PROVIDER(7, "nmea"),
    /**
     * Провайдер фейковых локаций.
     */
    MOCK_PROVIDER(4, "fake"),
    /**
     * Потенциальный провайдер фейковых локаций.
     */
    POSSIBLE_MOCK_PROVIDER(5, "possible_fake"),

    /**
     * Источник отключения отслеживания.
     */
    DISABLING_PROVIDER(-1, "disabling"),
    /**
     * Источник включения отслеживания.
     */
    ENABLING_PROVIDER(-2, "enabling");

    /**
     * Numeric codes do not follow declaration order (MOCK_PROVIDER is 4 but is declared after
     * NMEA_PROVIDER at 7), and the enabling and disabling markers use negative codes.
     */
    int _source;
    /**
     * TrackingDatabaseWorker.write compares a point's extra data with the names of the enabling
     * and disabling constants.
     */
    String _providerName;

    LocationSource(int source, String providerName)
    {
        _source = source;
        _providerName = providerName;
    }

    public int get()
    {
        return _source;
    }
    public String getProvider()
    {
        return _providerName;
    }

    public static LocationSource getByProvider(String provider)
    {
        // Scans linearly for an exact, case-sensitive match and keeps the first hit, so "GPS"
        // gives UNDEFINED_PROVIDER, as would any unknown name. The provider must be non-null
        // because equals is called on it.
        LocationSource tempSource = UNDEFINED_PROVIDER;

        for (LocationSource source : LocationSource.values())
        {
            if (provider.equals(source.getProvider()))
            {
                tempSource = source;
                break;
            }
        }

        return tempSource;
    }
}

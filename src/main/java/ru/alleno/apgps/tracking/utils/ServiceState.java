package ru.alleno.apgps.tracking.utils;

/**
 * Possible TrackingService states
 */
public enum ServiceState
{
    /**
     * Only these two states exist; there is no intermediate starting or stopping value.
     */
    STARTED,
    STOPPPED
}

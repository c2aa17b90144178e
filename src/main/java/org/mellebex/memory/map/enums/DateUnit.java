package org.mellebex.memory.map.enums;

/**
 * Defines the granularity of the date since epoch
 */
public enum DateUnit 
{
    /**
     * Java milliseconds are divided by 1000 for SECONDS and multiplied for the finer units.
     */
    SECONDS,
    MILLISECONDS,
    MICROSECONDS,
    HECTONANOSECONDS,
    NANOSECONDS
}

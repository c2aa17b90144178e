/*
 * Reference points for stored timestamps, each pairing an offset with the unit the stored count
 * uses. DateFieldHandler adds the offset after converting to that unit when writing, and subtracts
 * it first when reading.
 */
package org.mellebex.memory.map.enums;

public enum DateEpoch 
{
    JAVA(0L, DateUnit.MILLISECONDS),
    UNIX(0L, DateUnit.SECONDS),
    UNIX_MICROSECONDS(0L, DateUnit.MICROSECONDS),
    NTFS_WIN32_WIN64(116444736000000000L, DateUnit.HECTONANOSECONDS),
    DOT_NET(621355968000000000L, DateUnit.HECTONANOSECONDS),
    BCD_DAY_TIME(0L, DateUnit.MILLISECONDS);// This is a waterfall day time format of a month e.g "05 21 03 01" = 5th Day Time 21:03:01
    
    /**
     * Expressed in the epoch's own unit, not in milliseconds.
     */
    private long epochOffset;
    private DateUnit unit;
    
    private DateEpoch(long epochOffset, DateUnit offsetUnit)
    {
        this.epochOffset = epochOffset;
        this.unit = offsetUnit;
    }

    public long getEpochOffset() 
    {
        return epochOffset;
    }

    public DateUnit getUnit() 
    {
        return unit;
    }
}

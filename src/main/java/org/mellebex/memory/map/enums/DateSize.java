/*
 * Stored date widths; getByteCount gives the number of bytes DateFieldHandler requires and copies,
 * 4 or 8.
 */
package org.mellebex.memory.map.enums;

public enum DateSize
{
    UNSIGNED_32BIT(4),
    SIGNED_64BIT(8);    
    
    private int byteCount;

    private DateSize(int byteCount) 
    {
        this.byteCount = byteCount;
    }

    public int getByteCount() 
    {
        return byteCount;
    }
}

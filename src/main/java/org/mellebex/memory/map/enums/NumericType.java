/*
 * Number encodings a MapNumeric field can take, each with the byte count its handler reads and
 * writes.
 */
package org.mellebex.memory.map.enums;

public enum NumericType 
{
    SIGNED_8BIT(1),
    UNSIGNED_8BIT(1),
    SIGNED_16BIT(2),
    UNSIGNED_16BIT(2),
    SIGNED_32BIT(4),
    UNSIGNED_32BIT(4),
    SIGNED_64BIT(8),
    FLOAT_32BIT(4),
    FLOAT_64BIT(8);
    
    private int byteCount;

    private NumericType(int byteCount) 
    {
        this.byteCount = byteCount;
    }

    public int getByteCount() 
    {
        return byteCount;
    }
}

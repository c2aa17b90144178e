/*
 * Byte orders a structure or field can ask for; DEFAULT defers to the structure's order, or to the
 * native order at structure level.
 */
package org.mellebex.memory.map.enums;

public enum ByteOrder 
{
    BIG_ENDIAN,
    LITTLE_ENDIAN,
    DEFAULT
}

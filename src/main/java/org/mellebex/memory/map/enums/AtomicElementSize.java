/*
 * Two element sizes that DateFieldHandler forwards to EndianUtil's unsigned 32-bit conversions.
 */
package org.mellebex.memory.map.enums;

public enum AtomicElementSize 
{
    ATOMIC_ELEMENT_8BIT, 
    ATOMIC_ELEMENT_16BIT
}

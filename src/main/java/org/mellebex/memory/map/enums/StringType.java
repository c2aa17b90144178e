/*
 * Four layouts a string field may take, named by fixed length and kind of terminator.
 */
package org.mellebex.memory.map.enums;

public enum StringType 
{
    NULL_TERMINATED,
    STRING_TERMINATED,
    FIXED,
    FIXED_NULL_TERMINATED
}

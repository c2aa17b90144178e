/*
 * Choice between mapping only the annotated fields and mapping all fields of a structure.
 */
package org.mellebex.memory.map.enums;

public enum StructureMap 
{
    MAP_ANNOTIONS_ONLY,
    MAP_ALL
}

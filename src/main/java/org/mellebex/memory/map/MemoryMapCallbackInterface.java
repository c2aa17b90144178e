/*
 * Callback that receives a decoded object of type T together with a MemoryMap.
 */
package org.mellebex.memory.map;

public interface MemoryMapCallbackInterface<T> 
{
    public void decoded(T object, MemoryMap map);
}

/*
 * Checked exception the handlers throw when a buffer is too short, a value has the wrong type, or
 * a class name can't be resolved.
 */
package org.mellebex.memory.map;

public class MemoryMapException extends Exception 
{
    public MemoryMapException() 
    {
    }

    public MemoryMapException(String message) 
    {
        super(message);
    }

    public MemoryMapException(Throwable cause) 
    {
        super(cause);
    }

    public MemoryMapException(String message, Throwable cause) 
    {
        super(message, cause);
    }
}

/*
 * Reads and writes a field that holds a nested mapped object by calling back into MemoryMap, so
 * nesting recurses through the same encode and decode paths.
 */
package org.mellebex.memory.map.handler;

import java.lang.annotation.Annotation;
import java.nio.ByteBuffer;

import org.mellebex.memory.map.MemoryMap;
import org.mellebex.memory.map.MemoryMapException;
import org.mellebex.memory.map.annotation.MapClass;

/**
 * Encodes and decodes a nested mapped structure of the annotated class name
 */
public class ClassFieldHandler extends BaseFieldHandler
{
    /**
     * Fully qualified name that is passed to Class.forName on each read.
     */
    String className;
    
    @Override
    public void setAnnotation(Annotation annotation) 
    {
        MapClass mc = (MapClass) annotation;
        this.className = mc.className();        
    }    

    @Override
    public void write(Object value, ByteBuffer buffer) throws MemoryMapException 
    {        
        // The value is encoded into its own buffer first, so its whole length is known and checked
        // before any byte is put into the target.
        ByteBuffer res = MemoryMap.encode(value);
        if (buffer.remaining() < res.remaining())
            throw new MemoryMapException("Not enough bytes remaining in buffer to write class value.");
        
        buffer.put(res);
    }

    @Override
    public Object read(ByteBuffer buffer) throws MemoryMapException 
    {        
        Object res;
        try 
        {
            // A failure of Class.forName is rethrown as a MemoryMapException that names the class.
            res = MemoryMap.decode(Class.forName(this.className), buffer);
        }
        catch(ClassNotFoundException ex)
        {
            throw new MemoryMapException("Unable to resolve class name " + this.className);
        }       
        return res;
    }

    @Override
    public boolean compareConstant(Object constant, Object value) 
    {
        // A nested object never matches a constant.
        return false;
    }    
}

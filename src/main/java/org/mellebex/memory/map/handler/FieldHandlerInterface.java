/*
 * Contract every field handler meets: FieldHandlerFactory configures it through the four setters,
 * then write puts a value at the buffer's position and read returns one, both failing with
 * MemoryMapException. compareConstant tells whether a value equals a constant.
 */
package org.mellebex.memory.map.handler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import org.mellebex.memory.map.MemoryMapException;
import org.mellebex.memory.map.enums.ByteOrder;

public interface FieldHandlerInterface 
{
    abstract public void setField(Field field);
    
    abstract public void setAnnotation(Annotation annotation);
    
    abstract public void setDefaulByteOrder(ByteOrder defaultByteOrder);
    
    abstract public void setStructureInstance(Object structure);
    
    abstract public void write(Object value, ByteBuffer buffer) throws MemoryMapException;
    
    abstract public Object read(ByteBuffer buffer) throws MemoryMapException;
    
    abstract public boolean compareConstant(Object constant, Object value);
}

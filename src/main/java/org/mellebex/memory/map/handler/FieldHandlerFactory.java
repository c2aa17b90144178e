/*
 * Builds the handler for a field from its mapping annotation, and resolves byte order.
 * getFieldHandler picks a handler class by the first matching annotation, then hands it the field,
 * that annotation, the structure's byte order and the owning object. DateFieldHandler calls
 * determineByteOrder on each read and write to merge the structure and field orders.
 */
package org.mellebex.memory.map.handler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import org.mellebex.memory.map.MemoryMapException;
import org.mellebex.memory.map.annotation.MapBoolean;
import org.mellebex.memory.map.annotation.MapClass;
import org.mellebex.memory.map.annotation.MapDate;
import org.mellebex.memory.map.annotation.MapNumeric;
import org.mellebex.memory.map.annotation.MapString;
import org.mellebex.memory.map.enums.ByteOrder;

public class FieldHandlerFactory 
{
    public static FieldHandlerInterface getFieldHandler(ByteOrder defByteOrder, Field field, Object structure) throws MemoryMapException
    {
        Annotation typeAnnotation;
        FieldHandlerInterface handler = null;
        
        // TODO: Surely this can be done a different way than these if statements
        if (null != (typeAnnotation = field.getAnnotation(MapBoolean.class)))
            handler = new BooleanFieldHandler();
        else if (null != (typeAnnotation = field.getAnnotation(MapClass.class)))
            handler = new ClassFieldHandler();
        else if (null != (typeAnnotation = field.getAnnotation(MapDate.class)))
            handler = new DateFieldHandler();
        else if (null != (typeAnnotation = field.getAnnotation(MapNumeric.class)))
            handler = new NumericFieldHandler();
        else if (null != (typeAnnotation = field.getAnnotation(MapString.class)))
            handler = new StringFieldHandler();  
        else
            throw new MemoryMapException(" field='" + field.getName() + "' unable to obtain field type handler");
        
        handler.setField(field);
        // The annotation passed here is the one that chose the handler, so the cast in each
        // handler's setAnnotation matches.
        handler.setAnnotation(typeAnnotation);
        handler.setDefaulByteOrder(defByteOrder);
        handler.setStructureInstance(structure);
        
        return handler;
    }    
    
    /**
     * The structure order is resolved first, with DEFAULT meaning native order, and any field
     * order other than DEFAULT then overrides it. For example, structure LITTLE_ENDIAN with field
     * DEFAULT gives little-endian, while field BIG_ENDIAN gives big-endian.
     */
    public static java.nio.ByteOrder determineByteOrder(ByteOrder structureOrder, ByteOrder fieldOrder)
    {
        java.nio.ByteOrder order;
        
        // Take default architecture type
        if (ByteOrder.DEFAULT == structureOrder)
            order = java.nio.ByteOrder.nativeOrder();
        else if (ByteOrder.LITTLE_ENDIAN == structureOrder)
            order = java.nio.ByteOrder.LITTLE_ENDIAN;
        else
            order = java.nio.ByteOrder.BIG_ENDIAN;
        
        if (ByteOrder.DEFAULT == fieldOrder)
            return order;

        // Override with specified ByteOrder 
        if (ByteOrder.LITTLE_ENDIAN == fieldOrder)
            order = java.nio.ByteOrder.LITTLE_ENDIAN;
        else
            order = java.nio.ByteOrder.BIG_ENDIAN;

        return order;
    }
}

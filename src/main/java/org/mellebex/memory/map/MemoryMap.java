package org.mellebex.memory.map;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.mellebex.memory.map.annotation.MapBoolean;
import org.mellebex.memory.map.annotation.MapClass;
import org.mellebex.memory.map.annotation.MapDate;
import org.mellebex.memory.map.annotation.MapNumeric;
import org.mellebex.memory.map.annotation.MapString;
import org.mellebex.memory.map.annotation.MapStructure;
import org.mellebex.memory.map.enums.ByteOrder;
import org.mellebex.memory.map.handler.FieldHandlerFactory;
import org.mellebex.memory.map.handler.FieldHandlerInterface;

/**
 * Encodes an annotated object into bytes and decodes it back, field by field in the order of their positions
 */
public class MemoryMap 
{
    // The start of the message every handler gives when the buffer has no room left
    private static final String NOT_ENOUGH_BYTES = "Not enough bytes remaining in buffer";

    public static ByteBuffer encode(Object object) throws MemoryMapException
    {
        for (int capacity = 64; ; capacity *= 2)
        {
            ByteBuffer buffer = ByteBuffer.allocate(capacity);
            try
            {
                int end = map(object, buffer, true);
                return ByteBuffer.wrap(Arrays.copyOf(buffer.array(), end));
            }
            catch (MemoryMapException ex)
            {
                // Only a buffer too small for the structure is worth another try, with twice the room
                if (!ex.getMessage().startsWith(NOT_ENOUGH_BYTES))
                    throw ex;
            }
        }
    }

    public static <T> T decode(Class<T> structure, ByteBuffer buffer) throws MemoryMapException
    {
        try
        {
            Constructor<T> constructor = structure.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            buffer.position(map(object, buffer, false));
            return object;
        }
        catch (ReflectiveOperationException ex)
        {
            throw new MemoryMapException("Unable to create an instance of " + structure.getName(), ex);
        }
    }

    /**
     * Writes the object's mapped fields to the buffer, or reads them from it into the object, 
     * and gives the position after the furthest byte that a field took up
     */
    private static int map(Object object, ByteBuffer buffer, boolean write) throws MemoryMapException
    {
        Class<?> structure = object.getClass();
        MapStructure mapStructure = structure.getAnnotation(MapStructure.class);
        ByteOrder order = null == mapStructure ? ByteOrder.BIG_ENDIAN : mapStructure.byteOrder();
        int end = buffer.position();
        try
        {
            for (Field field : fields(structure))
            {
                FieldHandlerInterface handler = FieldHandlerFactory.getFieldHandler(order, field, object);
                int before = buffer.position();
                if (write)
                    handler.write(field.get(object), buffer);
                else
                    field.set(object, handler.read(buffer));

                // A boolean that shares its byte with what follows takes that byte up without moving past it
                end = Math.max(end, buffer.position() == before ? before + 1 : buffer.position());
            }
        }
        catch (ReflectiveOperationException | RuntimeException ex)
        {
            throw new MemoryMapException("Unable to map field of structure " + structure.getName(), ex);
        }
        return end;
    }

    private static List<Field> fields(Class<?> structure)
    {
        List<Field> fields = new ArrayList<>();
        for (Field field : structure.getDeclaredFields())
        {
            if (null != position(field))
            {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        fields.sort(Comparator.comparing(MemoryMap::position));
        return fields;
    }

    private static Integer position(Field field)
    {
        for (Annotation annotation : field.getAnnotations())
        {
            if (annotation instanceof MapBoolean)
                return ((MapBoolean) annotation).position();
            if (annotation instanceof MapClass)
                return ((MapClass) annotation).position();
            if (annotation instanceof MapDate)
                return ((MapDate) annotation).position();
            if (annotation instanceof MapNumeric)
                return ((MapNumeric) annotation).position();
            if (annotation instanceof MapString)
                return ((MapString) annotation).position();
        }
        return null;
    }
}

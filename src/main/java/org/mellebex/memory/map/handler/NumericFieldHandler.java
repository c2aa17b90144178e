/*
 * Converts a field's number to and from its encoded bytes. setAnnotation stores the MapNumeric
 * settings. write turns the value into a long of raw bits, using the IEEE bit pattern for floats,
 * and has EndianUtil lay out the type's byte count in the resolved byte order. read reverses this,
 * narrows the bits by type and then converts the result to the field's own type. compareConstant
 * checks a decoded value against the field's initial one.
 */
package org.mellebex.memory.map.handler;

import java.lang.annotation.Annotation;
import java.nio.ByteBuffer;

import org.mellebex.memory.map.MemoryMapException;
import org.mellebex.memory.map.annotation.MapNumeric;
import org.mellebex.memory.map.enums.AtomicElementSize;
import org.mellebex.memory.map.enums.ByteOrder;
import org.mellebex.memory.map.enums.NumericType;
import org.mellebex.memory.map.util.EndianUtil;

/**
 * Reads and writes a number in its numeric type, giving back a value of the field's own type
 */
public class NumericFieldHandler extends BaseFieldHandler
{
    /**
     * Set by setAnnotation, which must run before write or read; field and defaultByteOrder come
     * from BaseFieldHandler's setters.
     */
    private NumericType type;
    private ByteOrder byteOrder;
    private AtomicElementSize atomicElementSize;
    
    @Override
    public void setAnnotation(Annotation annotation) 
    {
        MapNumeric mn = (MapNumeric) annotation;
        type = mn.type();
        byteOrder = mn.byteOrder();
        atomicElementSize = mn.atomicElementSize();
    }

    @Override
    public void write(Object value, ByteBuffer buffer) throws MemoryMapException 
    {
        // The room check comes before the type check, and its message starts with the text that
        // encode treats as a reason to retry with a larger buffer.
        if (buffer.remaining() < type.getByteCount())
            throw new MemoryMapException("Not enough bytes remaining in buffer to write numeric value.");    
        
        if (!(value instanceof Number))
            throw new MemoryMapException("Specified value is not of type Number");

        Number val = (Number) value;
        long bits;
        // Integer types keep only the low byteCount bytes of the long, so for UNSIGNED_8BIT 200 is
        // written as C8 and 300 would wrap to 2C.
        if (NumericType.FLOAT_32BIT == type)
            bits = Float.floatToIntBits(val.floatValue());
        else if (NumericType.FLOAT_64BIT == type)
            bits = Double.doubleToLongBits(val.doubleValue());
        else
            bits = val.longValue();

        buffer.put(EndianUtil.marshal(bits, type.getByteCount(), FieldHandlerFactory.determineByteOrder(defaultByteOrder, byteOrder), atomicElementSize));
    }

    @Override
    public Object read(ByteBuffer buffer) throws MemoryMapException 
    {
        if (buffer.remaining() < type.getByteCount())
            throw new MemoryMapException("Not enough bytes remaining in buffer to read numeric value.");

        byte[] byteBuf = new byte[type.getByteCount()];
        buffer.get(byteBuf);
        long bits = EndianUtil.unmarshal(byteBuf, FieldHandlerFactory.determineByteOrder(defaultByteOrder, byteOrder), atomicElementSize);

        Number val;
        // Signed types of 8 to 32 bits are narrowed so that their top bit sets the sign:
        // SIGNED_16BIT bytes D4 FE in little-endian give FED4, which reads as -300. Unsigned types
        // and SIGNED_64BIT keep the zero-extended long, so UNSIGNED_8BIT C8 stays 200.
        switch(type)
        {
            case SIGNED_8BIT:
                val = (byte) bits;
                break;
            case SIGNED_16BIT:
                val = (short) bits;
                break;
            case SIGNED_32BIT:
                val = (int) bits;
                break;
            case FLOAT_32BIT:
                val = Float.intBitsToFloat((int) bits);
                break;
            case FLOAT_64BIT:
                val = Double.longBitsToDouble(bits);
                break;
            default:
                val = bits;
                break;
        }

        return toFieldType(val);
    }

    @Override
    public boolean compareConstant(Object constant, Object value) 
    {
        // Both longValue and doubleValue must agree, so an int 7 matches a decoded Short 7, while
        // 1.5 and 1.0, which are equal as longs, do not.
        if (constant instanceof Number && value instanceof Number)
            return ((Number) constant).longValue() == ((Number) value).longValue()
                && ((Number) constant).doubleValue() == ((Number) value).doubleValue();

        return false;
    }

    private Object toFieldType(Number val)
    {
        // For an array field the component type decides, because read returns one element at a
        // time.
        Class<?> type = field.getType().isArray() ? field.getType().getComponentType() : field.getType();
        if (byte.class == type || Byte.class == type)
            return val.byteValue();
        if (short.class == type || Short.class == type)
            return val.shortValue();
        if (int.class == type || Integer.class == type)
            return val.intValue();
        if (long.class == type || Long.class == type)
            return val.longValue();
        if (float.class == type || Float.class == type)
            return val.floatValue();
        if (double.class == type || Double.class == type)
            return val.doubleValue();

        // A field of any other type, such as an Object field, gets the Byte, Short, Integer, Long,
        // Float or Double that read built, with Long for the unsigned types and SIGNED_64BIT.
        return val;
    }
}

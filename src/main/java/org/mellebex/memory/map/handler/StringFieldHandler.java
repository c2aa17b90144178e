/*
 * Encodes a field's string as UTF-8 bytes framed by its string type. setAnnotation picks the
 * terminator: the MapString terminator text, none for FIXED, or a single 0 byte for the other
 * types. write appends that terminator and, for FIXED and FIXED_NULL_TERMINATED, pads with zeros
 * to the fixed size. read searches for the terminator within the field, or trims trailing zeros
 * for FIXED, and then moves past the whole field.
 */
package org.mellebex.memory.map.handler;

import java.lang.annotation.Annotation;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.mellebex.memory.map.MemoryMapException;
import org.mellebex.memory.map.annotation.MapString;
import org.mellebex.memory.map.enums.StringType;

/**
 * Reads and writes a UTF-8 string, ended by a 0 byte or a terminator, or in a field of fixed size
 */
public class StringFieldHandler extends BaseFieldHandler
{
    private StringType type;
    private int size;
    private byte[] terminator;
    
    @Override
    public void setAnnotation(Annotation annotation) 
    {
        MapString ms = (MapString) annotation;
        type = ms.type();
        size = ms.size();
        if (StringType.STRING_TERMINATED == type)
            terminator = ms.terminator().getBytes(StandardCharsets.UTF_8);
        else if (StringType.FIXED == type)
            terminator = new byte[0];
        else
            terminator = new byte[] { 0 };
    }

    @Override
    public void write(Object value, ByteBuffer buffer) throws MemoryMapException 
    {
        if (!(value instanceof String))
            throw new MemoryMapException("Specified value is not of type String");

        byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
        byte[] res = Arrays.copyOf(bytes, bytes.length + terminator.length);
        System.arraycopy(terminator, 0, res, bytes.length, terminator.length);
        if (isFixed())
        {
            // The terminator counts toward the size, so a FIXED_NULL_TERMINATED field of 4 bytes
            // holds at most 3 bytes of text.
            if (res.length > size)
                throw new MemoryMapException("String value is too long for its field of " + size + " bytes.");

            // The padding is zeros, so "ab" in a FIXED field of 4 is its two bytes followed by two
            // 0 bytes.
            res = Arrays.copyOf(res, size);
        }

        if (buffer.remaining() < res.length)
            throw new MemoryMapException("Not enough bytes remaining in buffer to write string value.");

        buffer.put(res);
    }

    @Override
    public Object read(ByteBuffer buffer) throws MemoryMapException 
    {
        int start = buffer.position();
        // Terminated types may search everything left in the buffer, fixed ones only their own
        // size bytes.
        int length = isFixed() ? size : buffer.remaining();
        if (buffer.remaining() < length)
            throw new MemoryMapException("Not enough bytes remaining in buffer to read string value.");

        int stringLength = -1;
        if (StringType.FIXED == type)
        {
            stringLength = size;
            // Trailing zeros are dropped, so 0 bytes at the end of a FIXED string's own text do
            // not survive a round trip.
            while (stringLength > 0 && 0 == buffer.get(start + stringLength - 1))
                stringLength--;
        }
        else
        {
            ByteBuffer end = ByteBuffer.wrap(terminator);
            // Each offset is tested by comparing a terminator-long slice with the terminator, and
            // the earliest match wins.
            for (int i = 0; i <= length - terminator.length && stringLength < 0; i++)
                if (end.equals(buffer.slice(start + i, terminator.length)))
                    stringLength = i;

            if (stringLength < 0)
                throw new MemoryMapException("String terminator not found in buffer.");
        }

        byte[] bytes = new byte[stringLength];
        buffer.get(bytes);
        // The position ends after the field's full size for fixed types, or after the terminator
        // otherwise, so "ok" with a two-byte terminator uses 4 bytes.
        buffer.position(start + (isFixed() ? size : stringLength + terminator.length));

        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public boolean compareConstant(Object constant, Object value) 
    {
        return constant instanceof String && constant.equals(value);
    }

    private boolean isFixed()
    {
        return StringType.FIXED == type || StringType.FIXED_NULL_TERMINATED == type;
    }
}

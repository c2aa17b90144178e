/*
 * Reads and writes booleans in the byte at the buffer's current position, using the bit chosen by
 * MapBoolean. In BIT_ALL mode the handler keeps a bit counter between calls, so consecutive
 * booleans fill bits 0 to 7 of one byte before the position moves on. Whether the position moves
 * at all depends on incrementOffset.
 */
package org.mellebex.memory.map.handler;

import java.lang.annotation.Annotation;
import java.nio.ByteBuffer;

import org.mellebex.memory.map.MemoryMapException;
import org.mellebex.memory.map.annotation.MapBoolean;
import org.mellebex.memory.map.enums.BooleanBit;

/**
 * Reads and writes a boolean as a masked bit or byte of the byte buffer, or bit by bit when BIT_ALL is used
 */
public class BooleanFieldHandler extends BaseFieldHandler
{
    /**
     * Set from the annotation by setAnnotation, which must run before any read or write.
     */
    private BooleanBit bit = BooleanBit.BYTE;
    private boolean incrementOffset = true;
    /**
     * Next bit used in BIT_ALL mode, from 0 to 7; it persists across calls on this instance.
     */
    private int bitNum;
    
    @Override
    public void setAnnotation(Annotation annotation) 
    {
        MapBoolean mb = (MapBoolean) annotation;
        this.bit = mb.bit();
        this.incrementOffset = mb.incrementOffset();
    }

    @Override
    public void write(Object value, ByteBuffer buffer) throws MemoryMapException 
    {
        if (buffer.remaining() < 1)
            throw new MemoryMapException("Not enough bytes remaining in buffer to write boolean value.");    
        
        if (!(value instanceof Boolean))
            throw new MemoryMapException("Specified value is not of type Boolean");

        // Absolute get and put leave the position alone, so the byte is updated in place and the
        // position only moves at the end.
        byte b = buffer.get(buffer.position());
        boolean gotoNextByte = false;

        boolean val = (Boolean) value;
        if (BooleanBit.BIT_ALL != this.bit)
        {
            // The mask is only ORed in, so a false value leaves the byte's existing bits as they
            // were; for example, BIT_3 with true turns 0x01 into 0x09.
            if (val == true)
                b |= this.bit.getOnCmpMask();

            gotoNextByte = true;
        }
        else
        {
            if (val == true)
                b = (byte) (b | (1 << this.bitNum));

            // After bit 7 the byte is complete: with bitNum at 7 the handler writes 0x80, resets
            // the counter to 0 and asks for the next byte.
            if (++this.bitNum >= 8)
            {
                this.bitNum = 0;
                gotoNextByte = true;
            }
        }

        buffer.put(buffer.position(), b);

        // With incrementOffset false the position never moves, so the next field works on the same
        // byte.
        if (this.incrementOffset)
        {
            if (gotoNextByte)
                buffer.position(buffer.position() + 1);
        }
    }

    @Override
    public Object read(ByteBuffer buffer) throws MemoryMapException 
    {
        if (buffer.remaining() < 1)
            throw new MemoryMapException("Not enough bytes remaining in buffer to read boolean value."); 
        
        byte b = buffer.get(buffer.position());
        boolean gotoNextByte = false;

        if (BooleanBit.BIT_ALL != this.bit)
        {
            // Keeps only the selected bit; with BYTE (mask 0xFF), any non-zero byte reads as true.
            b = (byte) (b & this.bit.getOnCmpMask());
            gotoNextByte = true;
        }
        else
        {
            b = (byte) (b & (1 << this.bitNum));

            if (++this.bitNum >= 8)
            {
                this.bitNum = 0;
                gotoNextByte = true;
            }
        }

        Boolean res = null;
        if (b != 0)
            res = Boolean.TRUE;
        else
            res = Boolean.FALSE;

        if (this.incrementOffset)
        {
            if (gotoNextByte)
                buffer.position(buffer.position() + 1);
        }

        return res;
    }

    @Override
    public boolean compareConstant(Object constant, Object value) 
    {
        if (constant instanceof Boolean && value instanceof Boolean)
            return ((Boolean) constant).booleanValue() == ((Boolean) value).booleanValue();

        return false;
    }    
}

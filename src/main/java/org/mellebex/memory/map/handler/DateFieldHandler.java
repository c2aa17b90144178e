/*
 * Converts between java.util.Date values and fixed-width timestamps in the byte buffer. write
 * turns a date into a count in the epoch's unit plus the epoch offset and marshals it as 4 or 8
 * bytes through EndianUtil; read unmarshals those bytes and reverses the steps in createDate. The
 * byte order is the field's own or, when the field's is DEFAULT, the structure's, as merged by
 * FieldHandlerFactory.determineByteOrder. BCD_DAY_TIME stores only the day of month and the time
 * of day, and takes the month and year from the current clock.
 */
package org.mellebex.memory.map.handler;

import java.lang.annotation.Annotation;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

import org.mellebex.memory.map.MemoryMapException;
import org.mellebex.memory.map.annotation.MapDate;
import org.mellebex.memory.map.enums.AtomicElementSize;
import org.mellebex.memory.map.enums.ByteOrder;
import org.mellebex.memory.map.enums.DateEpoch;
import org.mellebex.memory.map.enums.DateSize;
import org.mellebex.memory.map.util.EndianUtil;

/**
 * Reads and writes a date as a timestamp relative to the configured epoch
 */
public class DateFieldHandler extends BaseFieldHandler
{
    /**
     * All four are copied from MapDate by setAnnotation, which must run before read or write.
     */
    private DateEpoch epoch;
    private DateSize size;
    private ByteOrder byteOrder;
    private AtomicElementSize atomicElementSize;
    
    @Override
    public void setAnnotation(Annotation annotation) 
    {
        MapDate md = (MapDate) annotation;
        epoch = md.epoch();
        size = md.size();
        byteOrder = md.byteOrder();
        atomicElementSize = md.atomicElementSize();
    }

    @Override
    public void write(Object value, ByteBuffer buffer) throws MemoryMapException 
    {        
        if (buffer.remaining() < size.getByteCount())
            throw new MemoryMapException("Not enough bytes remaining in buffer to write date value.");    
        
        if (!(value instanceof Date))
            throw new MemoryMapException("Specified value is not of type Date");         
        
        Date val = (Date) value;
        long timeStamp = createTimestamp(val);      
        
        switch(size)
        {
            case UNSIGNED_32BIT:
                buffer.put(EndianUtil.marshalUnsigned32(timeStamp, FieldHandlerFactory.determineByteOrder(defaultByteOrder, byteOrder), atomicElementSize));
                break;
            case SIGNED_64BIT:
                buffer.put(EndianUtil.marshalSigned64(timeStamp, FieldHandlerFactory.determineByteOrder(defaultByteOrder, byteOrder)));
                break;
        }
    }

    @Override
    public Object read(ByteBuffer buffer) throws MemoryMapException 
    {        
        if (buffer.remaining() < size.getByteCount())
            throw new MemoryMapException("Not enough bytes remaining in buffer to read date value.");            
        
        long timeStamp = 0;
        // Copies exactly the stored width and advances the position by it before decoding.
        byte[] byteBuf = new byte[size.getByteCount()];
        buffer.get(byteBuf);
        switch(size)
        {
            case UNSIGNED_32BIT:
                timeStamp = EndianUtil.unmarshalUnsigned32(byteBuf, FieldHandlerFactory.determineByteOrder(defaultByteOrder, byteOrder), atomicElementSize);
                break;
            case SIGNED_64BIT:
                timeStamp = EndianUtil.unmarshalSigned64(byteBuf, FieldHandlerFactory.determineByteOrder(defaultByteOrder, byteOrder));
                break;
        }
        
        return createDate(timeStamp);
    }

    @Override
    public boolean compareConstant(Object constant, Object value) 
    {
        // Dates are equal when their millisecond values match; any other types never match.
        if (constant instanceof Date && value instanceof Date)
            return ((Date) constant).getTime() ==  ((Date) value).getTime();

        return false;
    }    
    
    /**
     * Starts from milliseconds since 1970, rewrites BCD_DAY_TIME dates as packed BCD, converts to
     * the epoch's unit, then adds its offset. For example, UNIX turns 1500 ms into 1 second, while
     * an epoch counted in HECTONANOSECONDS multiplies by 10000 before its offset is added.
     */
    private long createTimestamp(Date val) throws MemoryMapException 
    {
        long timeStamp = val.getTime();
        switch(epoch)
        {
            // Every epoch except BCD_DAY_TIME keeps the millisecond value at this step.
            case UNIX:
                break;
                
            case BCD_DAY_TIME:
            {
                Calendar bcdDayTime = Calendar.getInstance();
                bcdDayTime.setTime(val);                

                Calendar now = Calendar.getInstance();
                // Months are counted as year*12+month so dates across a year end compare directly;
                // for example, December of one year and January of the next are one apart.
                long nowMonths = (now.get(Calendar.YEAR) * 12) + now.get(Calendar.MONTH);
                long bcdMonths = (bcdDayTime.get(Calendar.YEAR) * 12) + bcdDayTime.get(Calendar.MONTH);

                // Only dates within one month of now are accepted, since the packed form keeps no
                // month; a date two months before now throws.
                if (now.after(bcdDayTime))
                {
                    // check the date is just one month behind
                    if (nowMonths - bcdMonths > 1)
                        throw new MemoryMapException("BCD Day Time cannot be < 1 month of current date");
                }
                else
                {
                    // check the date is just one month in front
                    if (bcdMonths - nowMonths > 1)
                        throw new MemoryMapException("BCD Day Time cannot be > 1 month of current date");
                }                

                int timeStampSeconds = bcdDayTime.get(Calendar.SECOND);
                int timeStampMinutes = bcdDayTime.get(Calendar.MINUTE);
                int timeStampHours = bcdDayTime.get(Calendar.HOUR_OF_DAY);
                int timeStampDay = bcdDayTime.get(Calendar.DAY_OF_MONTH);

                // Create BCD day time stamp 1 byte each 05 21 03 01 = 5th 21:03:01
                timeStamp = EndianUtil.marshalBCDByteValue(timeStampDay);
                // Each shift moves the packed bytes up one place, leaving the day in the top byte
                // and the seconds in the lowest.
                timeStamp <<= 8;
                timeStamp += EndianUtil.marshalBCDByteValue(timeStampHours);
                timeStamp <<= 8;
                timeStamp += EndianUtil.marshalBCDByteValue(timeStampMinutes);
                timeStamp <<= 8;
                timeStamp += EndianUtil.marshalBCDByteValue(timeStampSeconds);                
                break;
            }
        }
        
        // BCD_DAY_TIME and JAVA use MILLISECONDS, which has no case here, so their values pass
        // through unscaled.
        switch(epoch.getUnit())
        {
            case SECONDS:
                // Integer division drops the leftover milliseconds; for example, 1999 ms is stored
                // as 1.
                timeStamp /= 1000;
                break;
                
            case MICROSECONDS:
                timeStamp *= 1000; //TODO: Needs to check for overflow
                break;
                
            case HECTONANOSECONDS:
                timeStamp *= 10000; //TODO: Needs to check for overflow
                break;
                
            case NANOSECONDS:
                timeStamp *= 1000000; //TODO: Needs to check for overflow
                break;
        }
        
        // The offset is in the epoch's unit, so it is added only after scaling.
        timeStamp += epoch.getEpochOffset(); //TODO: Needs to check for overflow
 
        return timeStamp;
    }    

    /**
     * Undoes createTimestamp in the opposite order: it removes the offset, unpacks BCD, then
     * scales back to milliseconds.
     */
    private Date createDate(long timeStamp) 
    {
        timeStamp -= epoch.getEpochOffset();
        
        switch(epoch)
        {
            case UNIX:
                
                break;
                
            case BCD_DAY_TIME:
            {
                // The cast binds before the shift, so each line shifts the int value to bring the
                // next byte down: seconds from the lowest byte, day from the highest.
                int timeStampSeconds = EndianUtil.unmarshalBCDByteValue((int) timeStamp);
                int timeStampMinutes = EndianUtil.unmarshalBCDByteValue((int) timeStamp>> 8);
                int timeStampHours = EndianUtil.unmarshalBCDByteValue((int) timeStamp >> 16);
                int timeStampDay = EndianUtil.unmarshalBCDByteValue((int) timeStamp >> 24);

                // The year and month come from the current clock, since only the day and time were
                // stored.
                Calendar bcdDayTime = Calendar.getInstance();
                bcdDayTime.set(Calendar.DAY_OF_MONTH, timeStampDay);
                bcdDayTime.set(Calendar.HOUR_OF_DAY, timeStampHours);
                bcdDayTime.set(Calendar.MINUTE, timeStampMinutes);
                bcdDayTime.set(Calendar.SECOND, timeStampSeconds);
                bcdDayTime.set(Calendar.MILLISECOND, 0);                

                Calendar now = Calendar.getInstance();                

                // A day and time later than now is taken to belong to the previous month; for
                // example, day 28 read on the 3rd resolves to the 28th of last month.
                if (bcdDayTime.after(now))
                    bcdDayTime.add(Calendar.MONTH, -1);                

                timeStamp = bcdDayTime.getTimeInMillis();                
                break;
            }
        }
        
        // Integer division truncates; for example, 1500 microseconds become 1 ms.
        switch(epoch.getUnit())
        {
            case SECONDS:
                timeStamp *= 1000;
                break;
                
            case MICROSECONDS:
                timeStamp /= 1000;
                break;
                
            case HECTONANOSECONDS:
                timeStamp /= 10000;
                break;
                
            case NANOSECONDS:
                timeStamp /= 1000000;
                break;
        }
        
        return new Date(timeStamp);
    }
}

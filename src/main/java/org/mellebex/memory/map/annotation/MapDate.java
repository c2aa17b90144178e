/*
 * Runtime field annotation that configures DateFieldHandler: the epoch the timestamp counts from,
 * the stored width, the byte order, and the element size passed to EndianUtil. Left at its
 * defaults, a date is an unsigned 32-bit count of UNIX seconds in the structure's byte order.
 */
package org.mellebex.memory.map.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.mellebex.memory.map.enums.AtomicElementSize;
import org.mellebex.memory.map.enums.ByteOrder;
import org.mellebex.memory.map.enums.DateEpoch;
import org.mellebex.memory.map.enums.DateSize;

@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME)
public @interface MapDate 
{
    public DateEpoch epoch() default DateEpoch.UNIX;
    
    public DateSize size() default DateSize.UNSIGNED_32BIT;
    
    public ByteOrder byteOrder() default ByteOrder.DEFAULT;
    
    public AtomicElementSize atomicElementSize() default AtomicElementSize.ATOMIC_ELEMENT_8BIT;
    
    public int position();            
}

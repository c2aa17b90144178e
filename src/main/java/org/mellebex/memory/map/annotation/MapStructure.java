/*
 * Runtime annotation for a mapped type, giving its byte order (big-endian unless set) and a size
 * that defaults to -1. Setting DEFAULT here makes determineByteOrder use the platform's native
 * order.
 */
package org.mellebex.memory.map.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.mellebex.memory.map.enums.ByteOrder;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MapStructure
{
    public ByteOrder byteOrder() default ByteOrder.BIG_ENDIAN;
    
    public int size() default -1;
}

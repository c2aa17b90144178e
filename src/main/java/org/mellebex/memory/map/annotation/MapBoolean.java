/*
 * Runtime field annotation read by BooleanFieldHandler, holding the bit to use (BYTE unless set)
 * and a required position.
 */
package org.mellebex.memory.map.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.mellebex.memory.map.enums.BooleanBit;

@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME)
public @interface MapBoolean 
{
    public BooleanBit bit() default BooleanBit.BYTE;
    
    /**
     * When false, the handler leaves the buffer position unchanged after a read or write.
     */
    public boolean incrementOffset() default true;
    
    public int position();            
}

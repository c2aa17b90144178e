/*
 * Runtime field annotation giving a string's type, its fixed byte size, its terminator text and
 * its place in the structure's field order.
 */
package org.mellebex.memory.map.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.mellebex.memory.map.enums.StringType;

@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME)
public @interface MapString 
{
    public StringType type() default StringType.NULL_TERMINATED;
    
    public int size() default 0;
    
    public String terminator() default "";
    
    public int position();            
}

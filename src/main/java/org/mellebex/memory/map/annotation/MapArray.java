/*
 * Runtime field annotation that sizes an array either by a fixed count or by naming another
 * member; they default to 0 and empty.
 */
package org.mellebex.memory.map.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME)
public @interface MapArray 
{
    public String sizeMember() default "";

    public int size() default 0;               
}

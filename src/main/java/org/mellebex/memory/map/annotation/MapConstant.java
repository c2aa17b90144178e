package org.mellebex.memory.map.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used on a field to indicate if it's a constant marker for example
 * if a string constant is marked signifies the actual value of the String is used as a 
 * processor marker to determine the message type
 */
@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME)
public @interface MapConstant 
{
    
}

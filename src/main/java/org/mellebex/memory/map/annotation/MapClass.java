/*
 * Runtime field annotation naming the class of a nested structure, which ClassFieldHandler
 * resolves with Class.forName, plus a required position.
 */
package org.mellebex.memory.map.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME)
public @interface MapClass 
{
    public String className();
    
    public int position();            
}

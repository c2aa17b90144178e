package org.mellebex.memory.map.handler;

import java.lang.reflect.Field;

import org.mellebex.memory.map.enums.ByteOrder;

/**
 * Holds what every field handler is given: the field, the structure's default byte order and the structure instance
 */
public abstract class BaseFieldHandler implements FieldHandlerInterface
{
    /**
     * These are set once per handler. write and read rely on them being set first.
     */
    protected Field field;
    protected ByteOrder defaultByteOrder;
    /**
     * The instance being mapped. On decode, its fields with lower positions already hold their
     * read values.
     */
    protected Object structure;

    @Override
    public void setField(Field field) 
    {
        this.field = field;
    }

    @Override
    public void setDefaulByteOrder(ByteOrder defaultByteOrder) 
    {
        this.defaultByteOrder = defaultByteOrder;
    }

    @Override
    public void setStructureInstance(Object structure) 
    {
        this.structure = structure;
    }
}

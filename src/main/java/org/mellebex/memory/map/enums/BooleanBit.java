/*
 * Bit selectors for boolean fields, each pairing the mask of its bit with that mask's complement
 * within a byte; for example, BIT_3 holds 0x08 and 0xF7. BYTE tests all eight bits at once, and
 * BIT_ALL has zero masks because BooleanFieldHandler steps through the bits itself.
 */
package org.mellebex.memory.map.enums;

public enum BooleanBit 
{
    BIT_0(0x01, 0xFE),
    BIT_1(0x02, 0xFD),
    BIT_2(0x04, 0xFB),
    BIT_3(0x08, 0xF7),
    BIT_4(0x10, 0xEF),
    BIT_5(0x20, 0xDF),
    BIT_6(0x40, 0xBF),
    BIT_7(0x80, 0x7F),
    BYTE(0xFF, 0x00),
    BIT_ALL(0, 0);
    
    private int onCmpMask;
    private int offMask;
    
    private BooleanBit(int onCmpMask, int offMask)
    {
        this.onCmpMask = onCmpMask;
        this.offMask = offMask;
    }

    public int getOnCmpMask() 
    {
        return onCmpMask;
    }

    public int getOffMask() 
    {
        return offMask;
    }
}

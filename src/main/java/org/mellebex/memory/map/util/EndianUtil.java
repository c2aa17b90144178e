/*
 * Packs a long into a given number of bytes, most significant first, and unpacks bytes back into a
 * long, with orderElements reversing the element order for any order other than big-endian. Byte
 * orders here are java.nio.ByteOrder values. The 32- and 64-bit helpers call marshal and unmarshal
 * with fixed sizes, and the BCD pair converts between a two-digit decimal value and one byte of
 * two decimal digits.
 */
package org.mellebex.memory.map.util;

import java.nio.ByteOrder;

import org.mellebex.memory.map.enums.AtomicElementSize;

/**
 * Converts values to and from bytes in a byte order, where little-endian reverses the order of
 * the atomic elements (single bytes, or 16-bit words that each keep their high byte first)
 */
public class EndianUtil 
{
    public static byte[] marshal(long value, int byteCount, ByteOrder order, AtomicElementSize atomicElementSize)
    {
        byte[] bytes = new byte[byteCount];
        for (int i = byteCount - 1; i >= 0; i--, value >>= 8)
            bytes[i] = (byte) value;

        return orderElements(bytes, order, atomicElementSize);
    }

    public static long unmarshal(byte[] bytes, ByteOrder order, AtomicElementSize atomicElementSize)
    {
        // unmarshal zero-extends, so the single byte FE gives 254 until NumericFieldHandler
        // narrows a SIGNED_8BIT value to -2.
        long value = 0;
        for (byte b : orderElements(bytes, order, atomicElementSize))
            value = (value << 8) | (b & 0xFF);

        return value;
    }

    public static byte[] marshalUnsigned32(long value, ByteOrder order, AtomicElementSize atomicElementSize)
    {
        return marshal(value, 4, order, atomicElementSize);
    }

    public static long unmarshalUnsigned32(byte[] bytes, ByteOrder order, AtomicElementSize atomicElementSize)
    {
        return unmarshal(bytes, order, atomicElementSize);
    }

    public static byte[] marshalSigned64(long value, ByteOrder order)
    {
        return marshal(value, 8, order, AtomicElementSize.ATOMIC_ELEMENT_8BIT);
    }

    public static long unmarshalSigned64(byte[] bytes, ByteOrder order)
    {
        return unmarshal(bytes, order, AtomicElementSize.ATOMIC_ELEMENT_8BIT);
    }

    public static int marshalBCDByteValue(int value)
    {
        // Fits values 0 to 99, for example 42 becomes 0x42.
        return ((value / 10) << 4) | (value % 10);
    }

    public static int unmarshalBCDByteValue(int value)
    {
        return ((value >> 4) & 0x0F) * 10 + (value & 0x0F);
    }

    private static byte[] orderElements(byte[] bytes, ByteOrder order, AtomicElementSize atomicElementSize)
    {
        if (ByteOrder.BIG_ENDIAN == order)
            return bytes;

        // 16-bit elements need at least 2 bytes, so a single byte is copied as it is; 11 22 33 44
        // becomes 33 44 11 22 with 16-bit elements and 44 33 22 11 with 8-bit ones.
        int elementSize = (AtomicElementSize.ATOMIC_ELEMENT_16BIT == atomicElementSize && bytes.length > 1) ? 2 : 1;
        byte[] res = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i += elementSize)
            System.arraycopy(bytes, i, res, bytes.length - elementSize - i, elementSize);

        return res;
    }
}

/*
 * Round-trips annotated sample structures through MemoryMap and checks the exact bytes that encode
 * produces. Each nested class covers one area: numeric types and byte orders, string types, arrays
 * and offsets within a fixed size, encryption, constants, and dispatch through process. hex and
 * bytes convert between buffers and upper-case hex text, and assertSameFields compares decoded
 * objects field by field, descending into nested structures.
 */
package org.mellebex.memory.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

import org.junit.Test;
import org.mellebex.memory.map.annotation.MapAESEncryption;
import org.mellebex.memory.map.annotation.MapArray;
import org.mellebex.memory.map.annotation.MapBoolean;
import org.mellebex.memory.map.annotation.MapClass;
import org.mellebex.memory.map.annotation.MapConstant;
import org.mellebex.memory.map.annotation.MapDate;
import org.mellebex.memory.map.annotation.MapNumeric;
import org.mellebex.memory.map.annotation.MapOffset;
import org.mellebex.memory.map.annotation.MapString;
import org.mellebex.memory.map.annotation.MapStructure;
import org.mellebex.memory.map.enums.AtomicElementSize;
import org.mellebex.memory.map.enums.BooleanBit;
import org.mellebex.memory.map.enums.ByteOrder;
import org.mellebex.memory.map.enums.DateEpoch;
import org.mellebex.memory.map.enums.DateSize;
import org.mellebex.memory.map.enums.NumericType;
import org.mellebex.memory.map.enums.StringType;

public class MemoryMapTest 
{
    /**
     * Has no MapStructure, so it is big-endian with no set size and mixes most field kinds in one
     * image.
     */
    private static class Message
    {
        @MapNumeric(type = NumericType.SIGNED_32BIT, position = 0) private int id = 0x01020304;
        /**
         * on takes a whole byte, expected as FF; low and high then share the next byte, which
         * BIT_0 and BIT_7 together make 81.
         */
        @MapBoolean(position = 1) private Boolean on = true;
        @MapBoolean(bit = BooleanBit.BIT_0, incrementOffset = false, position = 2) private Boolean low = true;
        @MapBoolean(bit = BooleanBit.BIT_7, position = 3) private Boolean high = true;
        @MapDate(position = 4) private Date unix = new Date(1700000000000L);
        @MapDate(epoch = DateEpoch.DOT_NET, size = DateSize.SIGNED_64BIT, position = 5) private Date dotNet = new Date(1700000000000L);
        /**
         * Has no initial value; the test fills it with a recent date.
         */
        @MapDate(epoch = DateEpoch.BCD_DAY_TIME, position = 6) private Date dayTime;
        // Longer than the first buffer that encode tries
        @MapString(position = 7) private String text = "x".repeat(70);
        /**
         * className is the binary name, with $ before the nested class's name.
         */
        @MapClass(className = "org.mellebex.memory.map.MemoryMapTest$Inner", position = 8) private Inner inner = new Inner();
        @MapDate(epoch = DateEpoch.UNIX_MICROSECONDS, size = DateSize.SIGNED_64BIT, position = 9) private Date micro = new Date(1700000000000L);
    }

    /**
     * Its own MapStructure makes it little-endian, so its 0x1234 is written 34 12 inside the
     * big-endian Message.
     */
    @MapStructure(byteOrder = ByteOrder.LITTLE_ENDIAN)
    private static class Inner
    {
        @MapNumeric(type = NumericType.UNSIGNED_16BIT, position = 0) private int value = 0x1234;
    }

    /**
     * Each type appears twice, at positions 0 to 8 under the little-endian default and at 10 to 18
     * with a big-endian override; the gaps at 9 and 19 are simply skipped.
     */
    @MapStructure(byteOrder = ByteOrder.LITTLE_ENDIAN)
    private static class Numbers
    {
        @MapNumeric(type = NumericType.SIGNED_8BIT, position = 0) byte s8 = -2;
        /**
         * Unsigned 8- and 16-bit values are held in wider fields, since 200 and 0xABCD do not fit
         * a signed field of the encoded size.
         */
        @MapNumeric(type = NumericType.UNSIGNED_8BIT, position = 1) short u8 = 200;
        @MapNumeric(type = NumericType.SIGNED_16BIT, position = 2) short s16 = -300;
        @MapNumeric(type = NumericType.UNSIGNED_16BIT, position = 3) int u16 = 0xABCD;
        /**
         * 0x81020304 is negative as an int and is written 04 03 02 81 under the little-endian
         * default.
         */
        @MapNumeric(type = NumericType.SIGNED_32BIT, position = 4) int s32 = 0x81020304;
        @MapNumeric(type = NumericType.UNSIGNED_32BIT, position = 5) long u32 = 0xF1020304L;
        @MapNumeric(type = NumericType.SIGNED_64BIT, position = 6) long s64 = 0x8102030405060708L;
        @MapNumeric(type = NumericType.FLOAT_32BIT, position = 7) float f32 = 1.5f;
        @MapNumeric(type = NumericType.FLOAT_64BIT, position = 8) double f64 = -2.5;
        @MapNumeric(type = NumericType.SIGNED_8BIT, byteOrder = ByteOrder.BIG_ENDIAN, position = 10) Byte s8Big = -2;
        @MapNumeric(type = NumericType.UNSIGNED_8BIT, byteOrder = ByteOrder.BIG_ENDIAN, position = 11) Short u8Big = 200;
        @MapNumeric(type = NumericType.SIGNED_16BIT, byteOrder = ByteOrder.BIG_ENDIAN, position = 12) Short s16Big = -300;
        @MapNumeric(type = NumericType.UNSIGNED_16BIT, byteOrder = ByteOrder.BIG_ENDIAN, position = 13) Integer u16Big = 0xABCD;
        @MapNumeric(type = NumericType.SIGNED_32BIT, byteOrder = ByteOrder.BIG_ENDIAN, position = 14) Integer s32Big = 0x81020304;
        @MapNumeric(type = NumericType.UNSIGNED_32BIT, byteOrder = ByteOrder.BIG_ENDIAN, position = 15) Long u32Big = 0xF1020304L;
        @MapNumeric(type = NumericType.SIGNED_64BIT, byteOrder = ByteOrder.BIG_ENDIAN, position = 16) Long s64Big = 0x8102030405060708L;
        @MapNumeric(type = NumericType.FLOAT_32BIT, byteOrder = ByteOrder.BIG_ENDIAN, position = 17) Float f32Big = 1.5f;
        @MapNumeric(type = NumericType.FLOAT_64BIT, byteOrder = ByteOrder.BIG_ENDIAN, position = 18) Double f64Big = -2.5;
        /**
         * Little-endian with 16-bit elements swaps the two words but keeps the byte order within
         * each, giving 33 44 11 22; under big-endian the value stays 11 22 33 44.
         */
        @MapNumeric(type = NumericType.SIGNED_32BIT, atomicElementSize = AtomicElementSize.ATOMIC_ELEMENT_16BIT, position = 20) int words = 0x11223344;
        @MapNumeric(type = NumericType.SIGNED_32BIT, byteOrder = ByteOrder.BIG_ENDIAN, atomicElementSize = AtomicElementSize.ATOMIC_ELEMENT_16BIT, position = 21) int wordsBig = 0x11223344;
    }

    /**
     * Encodes to 3, 4, 4 and 4 bytes: each string's text followed by its 0 byte, its two-byte
     * terminator or its padding.
     */
    private static class Strings
    {
        @MapString(position = 0) String nullTerminated = "hi";
        @MapString(type = StringType.STRING_TERMINATED, terminator = "\r\n", position = 1) String terminated = "ok";
        @MapString(type = StringType.FIXED, size = 4, position = 2) String fixed = "ab";
        @MapString(type = StringType.FIXED_NULL_TERMINATED, size = 4, position = 3) String fixedNullTerminated = "a";
    }

    /**
     * Object fields let a test put a value of the wrong kind into a numeric or a string field.
     */
    private static class Loose
    {
        @MapNumeric(type = NumericType.SIGNED_8BIT, position = 0) Object number = 1;
        @MapString(position = 1) Object text = "a";
    }

    /**
     * The fields take 20 bytes, so size 32 pads the image with 12 zero bytes and makes decode skip
     * them.
     */
    @MapStructure(size = 32)
    private static class Layout
    {
        @MapNumeric(type = NumericType.UNSIGNED_8BIT, position = 0) int count = 2;
        @MapArray(size = 2) @MapNumeric(type = NumericType.SIGNED_16BIT, position = 1) int[] values = { 1, -1 };
        /**
         * Sized by count, so when count is 1 only one name is written and read.
         */
        @MapArray(sizeMember = "count") @MapString(position = 2) String[] names = { "a", "b" };
        /**
         * The expected hex shows the sixteen flags filling two bytes, with flags 0, 9 and 15
         * giving 01 82.
         */
        @MapArray(size = 16) @MapBoolean(bit = BooleanBit.BIT_ALL, position = 3) boolean[] flags = new boolean[16];
        @MapOffset(absolute = 16) @MapNumeric(type = NumericType.UNSIGNED_8BIT, position = 4) int atSixteen = 0xAA;
        @MapOffset(relative = 2) @MapNumeric(type = NumericType.UNSIGNED_8BIT, position = 5) int afterGap = 0xBB;
    }

    /**
     * sizeMember names a string field, which count rejects, so encode fails.
     */
    private static class BadCount
    {
        @MapString(position = 0) String count = "2";
        @MapArray(sizeMember = "count") @MapNumeric(type = NumericType.SIGNED_8BIT, position = 1) int[] values = { 1, 2 };
    }

    @MapAESEncryption(passphrase = "secret")
    private static class Secret
    {
        @MapString(position = 0) String text = "hello";
    }

    /**
     * Same layout as Secret under another passphrase; the test expects decoding Secret's bytes
     * with it to fail.
     */
    @MapAESEncryption(passphrase = "other")
    private static class OtherSecret
    {
        @MapString(position = 0) String text;
    }

    private static class Hello
    {
        /**
         * The constant is the value a new instance holds, and every decode checks the decoded
         * marker against it.
         */
        @MapConstant @MapString(position = 0) String marker = "HI";
        @MapNumeric(type = NumericType.UNSIGNED_8BIT, position = 1) int value;
    }

    /**
     * Its marker is a one-byte 7, so bytes that start with 07 00 fail as Hello, whose marker is a
     * string, and match here.
     */
    private static class Reading
    {
        @MapConstant @MapNumeric(type = NumericType.UNSIGNED_8BIT, position = 0) int marker = 7;
        @MapNumeric(type = NumericType.SIGNED_16BIT, position = 1) int value;
    }

    @Test
    public void encodesAndDecodesAMessage() throws Exception
    {
        Calendar dayTime = Calendar.getInstance();
        dayTime.add(Calendar.DAY_OF_MONTH, -2);
        // A day that every month has, so that decode finds it in this month or the one before
        while (dayTime.get(Calendar.DAY_OF_MONTH) > 28)
            dayTime.add(Calendar.DAY_OF_MONTH, -1);
        // Milliseconds are cleared because the encoding holds only day, hour, minute and second,
        // as the bcd string below shows.
        dayTime.set(Calendar.MILLISECOND, 0);
        Message message = new Message();
        message.dayTime = dayTime.getTime();

        // The 103-byte image takes encode's second pass, with 128 bytes of room.
        ByteBuffer buffer = MemoryMap.encode(message);

        String bcd = String.format("%02d%02d%02d%02d", dayTime.get(Calendar.DAY_OF_MONTH), dayTime.get(Calendar.HOUR_OF_DAY),
                dayTime.get(Calendar.MINUTE), dayTime.get(Calendar.SECOND));
        // The pieces in order are id, on, the shared low and high byte, the unix and .NET dates,
        // the day and time digits, the 70 text bytes and their 0 byte, Inner's little-endian value
        // and the microsecond date.
        assertEquals("01020304" + "FF" + "81" + "6553F100" + "08DBE55EE8E40000" + bcd + "78".repeat(70) + "00" + "3412" + "00060A24181E4000", hex(buffer));
        assertSameFields(message, MemoryMap.decode(Message.class, buffer));
        // decode reads the buffer to its end, so encode returned exactly the mapped bytes.
        assertEquals(0, buffer.remaining());
    }

    @Test
    public void numericTypesInBothByteOrdersAndAtomicElements() throws Exception
    {
        ByteBuffer buffer = MemoryMap.encode(new Numbers());

        // The little-endian half comes first, then the big-endian half, so -300 appears as D4FE
        // and then as FED4.
        assertEquals("FEC8D4FECDAB04030281040302F108070605040302810000C03F00000000000004C0"
                + "FEC8FED4ABCD81020304F102030481020304050607083FC00000C004000000000000"
                + "33441122" + "11223344", hex(buffer));
        // A new Numbers holds the values just encoded, so it serves as the expected object.
        assertSameFields(new Numbers(), MemoryMap.decode(Numbers.class, buffer));
    }

    @Test
    public void stringTypes() throws Exception
    {
        ByteBuffer buffer = MemoryMap.encode(new Strings());

        assertEquals("686900" + "6F6B0D0A" + "61620000" + "61000000", hex(buffer));
        assertSameFields(new Strings(), MemoryMap.decode(Strings.class, buffer));
        // A fixed null terminated string ends at its first 0 byte, whatever follows in its field
        assertEquals("a", MemoryMap.decode(Strings.class, bytes("686900" + "6F6B0D0A" + "61620000" + "61007A7A")).fixedNullTerminated);

        Strings noRoomForTerminator = new Strings();
        noRoomForTerminator.fixedNullTerminated = "abcd";
        // A FIXED_NULL_TERMINATED field of 4 has room for only 3 bytes of text beside its 0 byte,
        // so four characters fail.
        assertThrows(MemoryMapException.class, () -> MemoryMap.encode(noRoomForTerminator));
        // Only the first string's two text bytes with no 0 byte after them, so its terminator is
        // never found.
        assertThrows(MemoryMapException.class, () -> MemoryMap.decode(Strings.class, bytes("6869")));
    }

    @Test
    public void wrongTypesAndShortBuffersFail() throws Exception
    {
        Loose notNumber = new Loose();
        notNumber.number = "1";
        // A String in the numeric field and an Integer in the string field each fail their
        // handler's type check.
        assertThrows(MemoryMapException.class, () -> MemoryMap.encode(notNumber));
        Loose notString = new Loose();
        notString.text = 1;
        assertThrows(MemoryMapException.class, () -> MemoryMap.encode(notString));

        // Three bytes give out at s16, which needs two bytes when only one is left.
        assertThrows(MemoryMapException.class, () -> MemoryMap.decode(Numbers.class, bytes("FEC8D4")));
    }

    @Test
    public void arraysOffsetsAndStructureSize() throws Exception
    {
        Layout first = new Layout();
        first.flags[0] = first.flags[9] = first.flags[15] = true;
        Layout second = new Layout();
        // A different count shows the size member setting how many names are written and read.
        second.count = 1;
        second.names = new String[] { "z" };

        String firstHex = hex(MemoryMap.encode(first));
        // The pieces are count, the two shorts, the two names, the flags, a gap up to offset 16,
        // atSixteen, the two-byte relative gap, afterGap and padding to 32 bytes.
        assertEquals("02" + "0001FFFF" + "61006200" + "0182" + "0000000000" + "AA" + "0000" + "BB" + "00".repeat(12), firstHex);
        // Two images back to back; the fixed size puts the second decode at byte 32.
        ByteBuffer buffer = bytes(firstHex + hex(MemoryMap.encode(second)));
        assertSameFields(first, MemoryMap.decode(Layout.class, buffer));
        assertSameFields(second, MemoryMap.decode(Layout.class, buffer));
        assertEquals(0, buffer.remaining());

        assertThrows(MemoryMapException.class, () -> MemoryMap.encode(new BadCount()));
    }

    @Test
    public void encryption() throws Exception
    {
        ByteBuffer buffer = MemoryMap.encode(new Secret());

        // AES of "hello" and its 0 byte, the key being the SHA-256 of "secret"
        assertEquals("A38E5A38731D291F4305DECA8F0EDE3B", hex(buffer));
        // decode drains the buffer it gets when the structure is encrypted, so a duplicate leaves
        // the original buffer full for the OtherSecret attempt.
        assertEquals("hello", MemoryMap.decode(Secret.class, buffer.duplicate()).text);
        assertThrows(MemoryMapException.class, () -> MemoryMap.decode(OtherSecret.class, buffer));
    }

    @Test
    public void processHandsEachStructureToItsCallback() throws Exception
    {
        MemoryMap map = new MemoryMap();
        List<Object> hellos = new ArrayList<>();
        List<Object> readings = new ArrayList<>();
        map.register(Hello.class, (hello, from) -> hellos.add(hello.value));
        map.register(Reading.class, (reading, from) -> { assertSame(map, from); readings.add(reading.value); });

        // Three records: a Hello, a Reading, then a marker of 9 that fits neither structure.
        ByteBuffer buffer = bytes("48490005" + "07002A" + "090001");
        assertEquals(5, ((Hello) map.process(buffer)).value);
        assertEquals(42, ((Reading) map.process(buffer)).value);
        assertThrows(MemoryMapException.class, () -> map.process(buffer));

        assertEquals(List.of(5), hellos);
        assertEquals(List.of(42), readings);
        // 7 is the start of the unmatched record, because every failed attempt rewinds to it.
        assertEquals(7, buffer.position());
    }

    @Test
    public void decodeFailsOnAnotherMarker()
    {
        // A marker of 8 instead of 7 fails the constant check even though the bytes are long
        // enough.
        assertThrows(MemoryMapException.class, () -> MemoryMap.decode(Reading.class, bytes("08002A")));
    }

    private static String hex(ByteBuffer buffer)
    {
        byte[] bytes = new byte[buffer.remaining()];
        // The duplicate leaves the given buffer's position unchanged, so the buffer can still be
        // decoded after being printed.
        buffer.duplicate().get(bytes);
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    private static ByteBuffer bytes(String hex)
    {
        return ByteBuffer.wrap(HexFormat.of().parseHex(hex));
    }

    private static void assertSameFields(Object expected, Object actual) throws IllegalAccessException
    {
        for (Field field : expected.getClass().getDeclaredFields())
        {
            field.setAccessible(true);
            Object value = field.get(expected);
            // Values from java packages and arrays are compared with deepEquals; any other value
            // is treated as a nested structure and compared field by field, as with Inner in
            // Message.
            if (value.getClass().getName().startsWith("java") || value.getClass().isArray())
                assertTrue(field.getName(), Objects.deepEquals(value, field.get(actual)));
            else
                assertSameFields(value, field.get(actual));
        }
    }
}

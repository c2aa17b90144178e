/*
 * Turns annotated objects into byte images and back through reflection, and routes incoming bytes
 * to registered callbacks. encode and decode both pass the object to map, which takes the mapped
 * fields in position order from fields, moves to each field's offset with seek, gets its element
 * count from count and has a handler from FieldHandlerFactory write or read each element. A
 * MapAESEncryption passphrase wraps the whole byte image: encode encrypts after mapping, and
 * decode decrypts everything left in the buffer before mapping. process tries each registered
 * structure in registration order and rewinds the buffer after every failed decode. The callbacks
 * map is the only state an instance holds; the static methods keep none.
 */
package org.mellebex.memory.map;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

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
import org.mellebex.memory.map.enums.ByteOrder;
import org.mellebex.memory.map.handler.FieldHandlerFactory;
import org.mellebex.memory.map.handler.FieldHandlerInterface;

/**
 * Encodes an annotated object into bytes and decodes it back, field by field in the order of their positions
 */
public class MemoryMap 
{
    // The start of the message every handler gives when the buffer has no room left
    private static final String NOT_ENOUGH_BYTES = "Not enough bytes remaining in buffer";

    /**
     * Kept in registration order, which is the order process tries the structures in; registering
     * a class again replaces its callback but keeps its place.
     */
    private final Map<Class<?>, MemoryMapCallbackInterface<?>> callbacks = new LinkedHashMap<>();

    public <T> void register(Class<T> structure, MemoryMapCallbackInterface<T> callback)
    {
        callbacks.put(structure, callback);
    }

    /**
     * Decodes the first registered structure, in the order registered, that the buffer's bytes match 
     * and hands it to that structure's callback
     */
    @SuppressWarnings("unchecked")
    public Object process(ByteBuffer buffer) throws MemoryMapException
    {
        // Every failed attempt rewinds to this position, so each structure starts from the same
        // byte and a failed decode leaves no trace, even one that read part of the buffer or, when
        // encrypted, drained all of it.
        int start = buffer.position();
        for (Map.Entry<Class<?>, MemoryMapCallbackInterface<?>> entry : callbacks.entrySet())
        {
            Object object;
            try
            {
                // Any MemoryMapException counts as no match, whether it comes from too few bytes,
                // a constant that differs or a failed decryption; in the tests the bytes 07 00 2A
                // fail as Hello because their string is not its marker, and then decode as
                // Reading.
                object = decode(entry.getKey(), buffer);
            }
            catch (MemoryMapException ex)
            {
                buffer.position(start);
                continue;
            }
            ((MemoryMapCallbackInterface<Object>) entry.getValue()).decoded(object, this);
            // The callback runs before the object is returned, with the buffer already past the
            // decoded bytes and this map as its second argument.
            return object;
        }
        // Also reached when nothing is registered; the buffer is left at the start position.
        throw new MemoryMapException("No registered structure matches the bytes at position " + start);
    }

    public static ByteBuffer encode(Object object) throws MemoryMapException
    {
        // -1 means no set size, and the image then ends after the furthest byte a field took up;
        // otherwise it is exactly size bytes, zero padded after the last field.
        int size = size(object.getClass());
        MapAESEncryption encryption = object.getClass().getAnnotation(MapAESEncryption.class);
        // Capacity only matters when size is -1 and goes 64, 128, 256 and so on; the tests'
        // Message takes 103 bytes and succeeds on the second pass.
        for (int capacity = 64; ; capacity *= 2)
        {
            ByteBuffer buffer = ByteBuffer.allocate(-1 == size ? capacity : size);
            try
            {
                int end = map(object, buffer, true);
                // The copy comes before encryption, so the cipher sees only the mapped bytes, plus
                // the padding when the size is fixed.
                byte[] bytes = Arrays.copyOf(buffer.array(), -1 == size ? end : size);
                return ByteBuffer.wrap(null == encryption ? bytes : cipher(encryption, Cipher.ENCRYPT_MODE, bytes));
            }
            catch (MemoryMapException ex)
            {
                // Only a buffer too small for a structure of no set size is worth another try, with twice the room
                if (-1 != size || !ex.getMessage().startsWith(NOT_ENOUGH_BYTES))
                    throw ex;
            }
        }
    }

    public static <T> T decode(Class<T> structure, ByteBuffer buffer) throws MemoryMapException
    {
        MapAESEncryption encryption = structure.getAnnotation(MapAESEncryption.class);
        // An encrypted structure takes every byte left in the caller's buffer, which ends up at
        // its limit, and is then decoded from a new buffer of the decrypted bytes, so the size
        // check and the final position below apply to that new buffer.
        if (null != encryption)
        {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            buffer = ByteBuffer.wrap(cipher(encryption, Cipher.DECRYPT_MODE, bytes));
        }

        int size = size(structure);
        // With size -1 this check never fails; a short buffer then shows up when a handler runs
        // out of bytes.
        if (buffer.remaining() < size)
            throw new MemoryMapException(NOT_ENOUGH_BYTES + " to read structure " + structure.getName());

        T object;
        try
        {
            // The structure needs a constructor without parameters; setAccessible lets a
            // non-public one be used.
            Constructor<T> constructor = structure.getDeclaredConstructor();
            constructor.setAccessible(true);
            // The values this constructor leaves in the fields matter: map checks each MapConstant
            // field's decoded value against them.
            object = constructor.newInstance();
        }
        catch (ReflectiveOperationException ex)
        {
            throw new MemoryMapException("Unable to create an instance of " + structure.getName(), ex);
        }

        int start = buffer.position();
        int end = map(object, buffer, false);
        // A fixed size skips any padding after the last field: a Layout of size 32 whose fields
        // end at byte 20 leaves the buffer at its start plus 32, where the next structure begins.
        buffer.position(-1 == size ? end : start + size);
        return object;
    }

    /**
     * Writes the object's mapped fields to the buffer, or reads them from it into the object, 
     * and gives the position after the furthest byte that a field took up
     */
    private static int map(Object object, ByteBuffer buffer, boolean write) throws MemoryMapException
    {
        Class<?> structure = object.getClass();
        MapStructure mapStructure = structure.getAnnotation(MapStructure.class);
        // Only the structure's default order is chosen here, big-endian without a MapStructure;
        // handlers may weigh a field's own order against it.
        ByteOrder order = null == mapStructure ? ByteOrder.BIG_ENDIAN : mapStructure.byteOrder();
        // MapOffset.absolute counts from this start, so a structure decoded partway through a
        // buffer measures its offsets from its own first byte.
        int start = buffer.position();
        // end only grows, so a field that seeks backward cannot shorten the image.
        int end = start;
        try
        {
            for (Field field : fields(structure))
            {
                FieldHandlerInterface handler = FieldHandlerFactory.getFieldHandler(order, field, object);
                seek(field, buffer, start);
                // A sizeMember count is read from the instance, so for decoding, the size member
                // needs a lower position than the array, which makes it already read.
                int count = count(field, object);
                Object value = write ? field.get(object) : null;
                // When reading, value starts as null for a single field, or as a new array of
                // count elements of the component type, for example int[2] for Layout.values.
                if (!write && -1 != count)
                    value = Array.newInstance(field.getType().getComponentType(), count);

                // A field that is no array is one element, each array element goes through the field's one handler
                for (int i = 0; i < (-1 == count ? 1 : count); i++)
                {
                    // In Message, low sets its bit in the byte after on without moving the
                    // position, and high then fills that same byte and moves on, which the tests
                    // expect as 81.
                    int before = buffer.position();
                    if (write)
                        handler.write(-1 == count ? value : Array.get(value, i), buffer);
                    else if (-1 == count)
                        value = handler.read(buffer);
                    else
                        Array.set(value, i, handler.read(buffer));

                    // A boolean that shares its byte with what follows takes that byte up without moving past it
                    end = Math.max(end, buffer.position() == before ? before + 1 : buffer.position());
                }

                if (!write)
                {
                    // A constant is the value that a new instance holds in the field
                    if (field.isAnnotationPresent(MapConstant.class) && !handler.compareConstant(field.get(object), value))
                        throw new MemoryMapException("Field '" + field.getName() + "' of structure " + structure.getName() + " does not hold its constant value");

                    // An array field gets its whole filled array in one set.
                    field.set(object, value);
                }
            }
        }
        catch (ReflectiveOperationException | RuntimeException ex)
        {
            // Reflection failures and runtime exceptions, such as an array shorter than its count,
            // come out with this message, so encode never retries them with a bigger buffer.
            throw new MemoryMapException("Unable to map field of structure " + structure.getName(), ex);
        }
        return end;
    }

    private static void seek(Field field, ByteBuffer buffer, int start) throws MemoryMapException
    {
        MapOffset offset = field.getAnnotation(MapOffset.class);
        if (null == offset)
            return;

        // absolute counts from the structure's start and relative from where the previous field
        // ended, or from the absolute spot when both are set, with -1 marking either as unset; in
        // Layout, atSixteen lands at start plus 16 and afterGap at 17 plus 2, which is 19.
        int position = -1 == offset.absolute() ? buffer.position() : start + offset.absolute();
        if (-1 != offset.relative())
            position += offset.relative();

        // Only a position past the limit fails, and its NOT_ENOUGH_BYTES message lets encode retry
        // with twice the room.
        if (position > buffer.limit())
            throw new MemoryMapException(NOT_ENOUGH_BYTES + " for the offset of field '" + field.getName() + "'");

        buffer.position(position);
    }

    /**
     * Gives the element count of a MapArray field, or -1 for a field that is no array
     */
    private static int count(Field field, Object object) throws MemoryMapException, IllegalAccessException
    {
        MapArray array = field.getAnnotation(MapArray.class);
        if (null == array)
            return -1;

        if (array.sizeMember().isEmpty())
            return array.size();

        // Only fields declared by the object's own class are searched, and the member must carry
        // MapNumeric; in BadCount the named member is a MapString field, so this search falls
        // through to the exception.
        for (Field member : object.getClass().getDeclaredFields())
        {
            if (member.getName().equals(array.sizeMember()) && member.isAnnotationPresent(MapNumeric.class))
            {
                member.setAccessible(true);
                // The member's current value is used: the value just read when decoding, or the
                // value the caller set when encoding, where only the first count elements of a
                // longer array are written.
                return ((Number) member.get(object)).intValue();
            }
        }
        throw new MemoryMapException("Size member '" + array.sizeMember() + "' of field '" + field.getName() + "' is no numeric field of the structure");
    }

    private static int size(Class<?> structure)
    {
        MapStructure mapStructure = structure.getAnnotation(MapStructure.class);
        return null == mapStructure ? -1 : mapStructure.size();
    }

    private static byte[] cipher(MapAESEncryption encryption, int mode, byte[] bytes) throws MemoryMapException
    {
        try
        {
            // The key is the 32-byte SHA-256 digest of the passphrase, so AES runs with a 256-bit
            // key, derived again on every call.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(encryption.passphrase().getBytes(StandardCharsets.UTF_8));
            // PKCS5 padding rounds the output up to a multiple of 16 bytes, so the 6 bytes of
            // Secret's text and its 0 byte become 16.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(bytes);
        }
        catch (GeneralSecurityException ex)
        {
            throw new MemoryMapException("Unable to " + (Cipher.ENCRYPT_MODE == mode ? "encrypt" : "decrypt") + " the structure with its passphrase", ex);
        }
    }

    private static List<Field> fields(Class<?> structure)
    {
        List<Field> fields = new ArrayList<>();
        // Only fields declared by the class itself are mapped, not inherited ones.
        for (Field field : structure.getDeclaredFields())
        {
            // A field with only MapArray, MapOffset or MapConstant and no position annotation is
            // skipped.
            if (null != position(field))
            {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        // Positions need not be contiguous, as Numbers skips 9 and 19; List.sort is stable, so
        // fields sharing a position keep the order getDeclaredFields gave, which Java does not
        // fix.
        fields.sort(Comparator.comparing(MemoryMap::position));
        return fields;
    }

    private static Integer position(Field field)
    {
        // A field carrying more than one of the five position annotations takes the position of
        // whichever getAnnotations lists first.
        for (Annotation annotation : field.getAnnotations())
        {
            if (annotation instanceof MapBoolean)
                return ((MapBoolean) annotation).position();
            if (annotation instanceof MapClass)
                return ((MapClass) annotation).position();
            if (annotation instanceof MapDate)
                return ((MapDate) annotation).position();
            if (annotation instanceof MapNumeric)
                return ((MapNumeric) annotation).position();
            if (annotation instanceof MapString)
                return ((MapString) annotation).position();
        }
        return null;
    }
}

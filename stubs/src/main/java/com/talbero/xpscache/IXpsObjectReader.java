// Stand-in for the cache library's IXpsObjectReader (not served by any registry).
package com.talbero.xpscache;

import com.talbero.community.bento.datatypes.Point3D;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the values of an {@link XpsObject} in the order they were written. Each read takes the next
 * value; the value must have been written by the matching write method (integral kinds - int, byte,
 * short, long, db object id, duration - may be read by any integral read method). A mismatch or a
 * read past the end throws IllegalStateException. The *Object methods return null for a value
 * written as null; readInt and readShort throw for it.
 */
public interface IXpsObjectReader {

    @Nullable
    String readString();

    /** @return a value written by writeInt, as Long */
    @Nullable
    Long readIntObject();

    /** @return a non-null value written by writeInt */
    int readInt();

    @Nullable
    Boolean readBooleanObject();

    /** @return a time written by writeUTC */
    @Nullable
    Date readUTC();

    /** @return a value written by writeByte, as Long */
    @Nullable
    Long readByteObject();

    /** @return a non-null value written by writeShort */
    int readShort();

    @Nullable
    Character readCharObject();

    /** @return a reference (key of another cached object) written by writeDBObjectID */
    @Nullable
    Long readDBObjectID();

    @Nullable
    Long readLongObject();

    @Nullable
    Float readFloatObject();

    @Nullable
    Double readDoubleObject();

    /** @return a new list with the strings written by writeStringArray, or null */
    @Nullable
    List<String> readStringArrayList();

    /** @return a duration in milliseconds written by writeDurationMilliseconds */
    @Nullable
    Long readDurationMilliseconds();

    /** @return a flag set written by writeBitSet32 */
    @Nullable
    Integer readBitSet32Object();

    /** @return a flag set written by writeBitSet8 */
    @Nullable
    Byte readBitSet8Object();

    @Nullable
    Point3D readPoint3D();

    /** @return bytes written by writeByteArray */
    @Nullable
    byte[] readByteArray();

    // Generic access, for code that converts any cached object without knowing its layout.

    /** @return true while values are left to read */
    boolean hasMore();

    /** @return the kind of the next value, null at the end */
    @Nullable
    XpsObject.Kind peekKind();

    /**
     * Reads the next value whatever its kind. Integral kinds (also SHORT) give a Long, CHAR a
     * Character, BOOLEAN a Boolean, UTC a Date, FLOAT a Float, DOUBLE a Double, STRING a String,
     * STRING_ARRAY a List of String, BIT_SET_32 an Integer, BIT_SET_8 a Byte, POINT_3D a Point3D,
     * BYTE_ARRAY a byte[]; a null value gives null.
     */
    @Nullable
    Object readValue();

}

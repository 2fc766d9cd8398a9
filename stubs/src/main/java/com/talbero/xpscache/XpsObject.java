// Stand-in for the cache library's XpsObject (not served by any registry).
package com.talbero.xpscache;

import com.talbero.community.bento.datatypes.Point3D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A cached object: a header ({@link XpsObjectMetadata}, which this class extends) and a body of
 * values written one after the other. The body carries no field names; the writer and the reader
 * agree on the order (the domain object factories write two schema version shorts, then the fields).
 * <p/>
 * Writing: create the object with its header, then call the write methods in field order. Every
 * write appends; null is allowed for every object-typed value. Reading: {@link #getReader()} returns
 * a new reader positioned at the first value each time, so an object can be read any number of times.
 * The body is never changed by reading. {@link #meta()} returns this object itself, so changes to the
 * header through meta() (group id, originator) are seen by everyone holding the object.
 * <p/>
 * Body encoding (also used by {@link #writeExternal(DataOutput)}): per value one byte
 * {@link Kind#getCode()}, one byte 0 (null) or 1 (present), then for a present value: STRING as
 * int length + UTF-8 bytes; INT, BYTE, LONG, DB_OBJECT_ID, DURATION_MS, UTC (milliseconds) as long;
 * SHORT as short; CHAR as char; BOOLEAN as boolean; FLOAT as float; DOUBLE as double; STRING_ARRAY
 * as int count, then per element a byte 0/1 and the string as above; BIT_SET_32 as int; BIT_SET_8 as
 * byte; POINT_3D as three doubles x, y, z; BYTE_ARRAY as int length + bytes.
 */
public class XpsObject extends XpsObjectMetadata {

    /**
     * The kinds of values a body holds.
     */
    public enum Kind {
        STRING(1), INT(2), BOOLEAN(3), UTC(4), BYTE(5), SHORT(6), CHAR(7), DB_OBJECT_ID(8), LONG(9), FLOAT(10),
        DOUBLE(11), STRING_ARRAY(12), DURATION_MS(13), BIT_SET_32(14), BIT_SET_8(15), POINT_3D(16), BYTE_ARRAY(17);

        Kind(final int inCode) {
            _code = (byte) inCode;
        }

        /** @return the byte that marks a value of this kind in the body */
        public byte getCode() {
            return _code;
        }

        /** @return true for the kinds that hold a whole number (read back as Long) */
        public boolean isIntegral() {
            return this == INT || this == BYTE || this == SHORT || this == LONG || this == DB_OBJECT_ID
                   || this == DURATION_MS;
        }

        @NotNull
        static Kind fromCode(final byte inCode) {
            for (final Kind kind : values()) {
                if (kind._code == inCode) {
                    return kind;
                }
            }
            throw new IllegalStateException("unknown value kind code " + inCode);
        }

        private final byte _code;
    }

    /**
     * Creates an object with an empty body.
     *
     * @param inMetadata        the header; it is copied
     * @param inInitialCapacity expected body size in bytes
     */
    public XpsObject(@NotNull final XpsObjectMetadata inMetadata, final int inInitialCapacity) {
        super(inMetadata);
        _body = new ByteArrayOutputStream(Math.max(inInitialCapacity, 16));
        _out = new DataOutputStream(_body);
    }

    /**
     * @return this object (it is its own header)
     */
    @NotNull
    public XpsObjectMetadata meta() {
        return this;
    }

    /**
     * @return a new reader at the first value of the body
     */
    @NotNull
    public IXpsObjectReader getReader() {
        return new Reader(_body.toByteArray());
    }

    /**
     * @return size of the body in bytes
     */
    public int size() {
        return _body.size();
    }

    /**
     * @return a copy of the encoded body
     */
    @NotNull
    public byte[] getBodyBytes() {
        return _body.toByteArray();
    }

    // Writers -----------------------------------------------------------------------------------

    public void writeString(@Nullable final String inValue) {
        if (begin(Kind.STRING, inValue)) {
            writeUtf8(inValue);
        }
    }

    public void writeInt(@Nullable final Long inValue) {
        writeIntegral(Kind.INT, inValue);
    }

    public void writeInt(final int inValue) {
        writeIntegral(Kind.INT, (long) inValue);
    }

    public void writeBoolean(@Nullable final Boolean inValue) {
        if (begin(Kind.BOOLEAN, inValue)) {
            io(() -> _out.writeBoolean(inValue));
        }
    }

    public void writeUTC(@Nullable final Date inValue) {
        if (begin(Kind.UTC, inValue)) {
            io(() -> _out.writeLong(inValue.getTime()));
        }
    }

    public void writeByte(@Nullable final Long inValue) {
        writeIntegral(Kind.BYTE, inValue);
    }

    public void writeShort(final long inValue) {
        if (inValue < Short.MIN_VALUE || inValue > Short.MAX_VALUE) {
            throw new IllegalArgumentException("not a short: " + inValue);
        }
        begin(Kind.SHORT, inValue);
        io(() -> _out.writeShort((int) inValue));
    }

    public void writeChar(@Nullable final Character inValue) {
        if (begin(Kind.CHAR, inValue)) {
            io(() -> _out.writeChar(inValue));
        }
    }

    /**
     * Writes a reference to another cached object (its key).
     */
    public void writeDBObjectID(@Nullable final Long inValue) {
        writeIntegral(Kind.DB_OBJECT_ID, inValue);
    }

    public void writeLong(@Nullable final Long inValue) {
        writeIntegral(Kind.LONG, inValue);
    }

    public void writeFloat(@Nullable final Float inValue) {
        if (begin(Kind.FLOAT, inValue)) {
            io(() -> _out.writeFloat(inValue));
        }
    }

    public void writeDouble(@Nullable final Double inValue) {
        if (begin(Kind.DOUBLE, inValue)) {
            io(() -> _out.writeDouble(inValue));
        }
    }

    /**
     * Writes a list of strings (elements may be null).
     */
    public void writeStringArray(@Nullable final Collection<String> inValue) {
        if (begin(Kind.STRING_ARRAY, inValue)) {
            io(() -> _out.writeInt(inValue.size()));
            for (final String element : inValue) {
                io(() -> _out.writeBoolean(element != null));
                if (element != null) {
                    writeUtf8(element);
                }
            }
        }
    }

    /**
     * Writes a duration given in milliseconds.
     */
    public void writeDurationMilliseconds(@Nullable final Long inValue) {
        writeIntegral(Kind.DURATION_MS, inValue);
    }

    /**
     * Writes a set of up to 32 flags (bit i set = flag i).
     */
    public void writeBitSet32(@Nullable final Integer inValue) {
        if (begin(Kind.BIT_SET_32, inValue)) {
            io(() -> _out.writeInt(inValue));
        }
    }

    /**
     * Writes a set of up to 8 flags (bit i set = flag i).
     */
    public void writeBitSet8(@Nullable final Byte inValue) {
        if (begin(Kind.BIT_SET_8, inValue)) {
            io(() -> _out.writeByte(inValue));
        }
    }

    public void writePoint3D(@Nullable final Point3D inValue) {
        if (begin(Kind.POINT_3D, inValue)) {
            io(() -> {
                _out.writeDouble(inValue.getX());
                _out.writeDouble(inValue.getY());
                _out.writeDouble(inValue.getZ());
            });
        }
    }

    /**
     * Writes raw bytes (e.g. a compiled yard file).
     */
    public void writeByteArray(@Nullable final byte[] inValue) {
        if (begin(Kind.BYTE_ARRAY, inValue)) {
            io(() -> {
                _out.writeInt(inValue.length);
                _out.write(inValue);
            });
        }
    }

    /**
     * Writes a value of the given kind; the value must have the type {@link IXpsObjectReader#readValue()}
     * returns for that kind (any Number for the integral kinds and FLOAT/DOUBLE).
     */
    @SuppressWarnings("unchecked")
    public void writeValue(@NotNull final Kind inKind, @Nullable final Object inValue) {
        switch (inKind) {
            case STRING:
                writeString((String) inValue);
                break;
            case BOOLEAN:
                writeBoolean((Boolean) inValue);
                break;
            case UTC:
                writeUTC((Date) inValue);
                break;
            case CHAR:
                writeChar((Character) inValue);
                break;
            case FLOAT:
                writeFloat(inValue == null ? null : ((Number) inValue).floatValue());
                break;
            case DOUBLE:
                writeDouble(inValue == null ? null : ((Number) inValue).doubleValue());
                break;
            case STRING_ARRAY:
                writeStringArray((Collection<String>) inValue);
                break;
            case BIT_SET_32:
                writeBitSet32(inValue == null ? null : ((Number) inValue).intValue());
                break;
            case BIT_SET_8:
                writeBitSet8(inValue == null ? null : ((Number) inValue).byteValue());
                break;
            case POINT_3D:
                writePoint3D((Point3D) inValue);
                break;
            case BYTE_ARRAY:
                writeByteArray((byte[]) inValue);
                break;
            case SHORT:
                if (inValue == null) {
                    throw new IllegalArgumentException("a short value must not be null");
                }
                writeShort(((Number) inValue).longValue());
                break;
            default:
                writeIntegral(inKind, inValue == null ? null : ((Number) inValue).longValue());
                break;
        }
    }

    // Serialised form ---------------------------------------------------------------------------

    /**
     * Writes header and body: byte format version, long header timestamp, originator name,
     * originator id, user name, gkey, table id, pkey, entity name, object version, group id, deleted
     * mark, int body length, body bytes. Strings are written as a presence boolean and writeUTF.
     */
    public void writeExternal(@NotNull final DataOutput inOutput) throws IOException {
        inOutput.writeByte(FORMAT_VERSION);
        inOutput.writeLong(getTimestamp());
        writeNullableUtf(inOutput, getOriginator().getName());
        writeNullableUtf(inOutput, getOriginatorId());
        writeNullableUtf(inOutput, getUserName());
        inOutput.writeLong(getGkey());
        inOutput.writeInt(getTableId());
        inOutput.writeLong(getPkey());
        writeNullableUtf(inOutput, getEntityName());
        inOutput.writeInt(getObjectVersion());
        inOutput.writeBoolean(getGroupId() != null);
        if (getGroupId() != null) {
            inOutput.writeLong(getGroupId());
        }
        inOutput.writeBoolean(isDeleted());
        final byte[] body = _body.toByteArray();
        inOutput.writeInt(body.length);
        inOutput.write(body);
    }

    /**
     * Reads an object written by {@link #writeExternal(DataOutput)}.
     */
    @NotNull
    public static XpsObject readExternal(@NotNull final DataInput inInput) throws IOException {
        final byte version = inInput.readByte();
        if (version != FORMAT_VERSION) {
            throw new IOException("unsupported cached object format " + version);
        }
        final long timestamp = inInput.readLong();
        final String originator = readNullableUtf(inInput);
        final String originatorId = readNullableUtf(inInput);
        final String userName = readNullableUtf(inInput);
        final long gkey = inInput.readLong();
        final int tableId = inInput.readInt();
        final long pkey = inInput.readLong();
        final String entityName = readNullableUtf(inInput);
        final int objectVersion = inInput.readInt();
        final Long groupId = inInput.readBoolean() ? inInput.readLong() : null;
        final boolean deleted = inInput.readBoolean();
        final byte[] body = new byte[inInput.readInt()];
        inInput.readFully(body);

        final XpsObject xpsObject = new XpsObject(new XpsObjectMetadata(
                Originator.valueOf(originator == null ? Originator.UNKNOWN.getName() : originator), originatorId,
                userName, gkey, tableId, pkey, entityName, objectVersion), body.length);
        xpsObject.setTimestamp(timestamp);
        xpsObject.setGroupId(groupId);
        if (deleted) {
            xpsObject.markDeleted();
        }
        xpsObject._body.write(body, 0, body.length);
        return xpsObject;
    }

    /**
     * Two objects are equal when header (except the timestamp) and body are equal.
     */
    @Override
    public boolean equals(final Object inObject) {
        if (this == inObject) {
            return true;
        }
        if (!(inObject instanceof XpsObject)) {
            return false;
        }
        final XpsObject other = (XpsObject) inObject;
        return getTableId() == other.getTableId() && getGkey() == other.getGkey() && getPkey() == other.getPkey()
               && getObjectVersion() == other.getObjectVersion() && isDeleted() == other.isDeleted()
               && getOriginator() == other.getOriginator() && equal(getEntityName(), other.getEntityName())
               && equal(getOriginatorId(), other.getOriginatorId()) && equal(getUserName(), other.getUserName())
               && equal(getGroupId(), other.getGroupId()) && Arrays.equals(getBodyBytes(), other.getBodyBytes());
    }

    @Override
    public int hashCode() {
        return 31 * (31 * getTableId() + Long.hashCode(getPkey())) + Arrays.hashCode(getBodyBytes());
    }

    // Internals ---------------------------------------------------------------------------------

    private interface IoAction {
        void run() throws IOException;
    }

    private static void io(@NotNull final IoAction inAction) {
        try {
            inAction.run();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean equal(@Nullable final Object inA, @Nullable final Object inB) {
        return inA == null ? inB == null : inA.equals(inB);
    }

    /**
     * Writes kind and presence; returns true when the value itself must follow.
     */
    private boolean begin(@NotNull final Kind inKind, @Nullable final Object inValue) {
        io(() -> {
            _out.writeByte(inKind.getCode());
            _out.writeBoolean(inValue != null);
        });
        return inValue != null;
    }

    private void writeIntegral(@NotNull final Kind inKind, @Nullable final Long inValue) {
        if (begin(inKind, inValue)) {
            io(() -> _out.writeLong(inValue));
        }
    }

    private void writeUtf8(@NotNull final String inValue) {
        final byte[] bytes = inValue.getBytes(StandardCharsets.UTF_8);
        io(() -> {
            _out.writeInt(bytes.length);
            _out.write(bytes);
        });
    }

    private static void writeNullableUtf(@NotNull final DataOutput inOutput, @Nullable final String inValue)
            throws IOException {
        inOutput.writeBoolean(inValue != null);
        if (inValue != null) {
            inOutput.writeUTF(inValue);
        }
    }

    @Nullable
    private static String readNullableUtf(@NotNull final DataInput inInput) throws IOException {
        return inInput.readBoolean() ? inInput.readUTF() : null;
    }

    private void writeObject(@NotNull final ObjectOutputStream inOut) throws IOException {
        inOut.defaultWriteObject();
        final byte[] body = _body.toByteArray();
        inOut.writeInt(body.length);
        inOut.write(body);
    }

    private void readObject(@NotNull final ObjectInputStream inIn) throws IOException, ClassNotFoundException {
        inIn.defaultReadObject();
        final byte[] body = new byte[inIn.readInt()];
        inIn.readFully(body);
        _body = new ByteArrayOutputStream(Math.max(body.length, 16));
        _body.write(body, 0, body.length);
        _out = new DataOutputStream(_body);
    }

    /**
     * Reads a body snapshot.
     */
    private static final class Reader implements IXpsObjectReader {

        private Reader(@NotNull final byte[] inBody) {
            _length = inBody.length;
            _bytes = new ByteArrayInputStream(inBody);
            _in = new DataInputStream(_bytes);
        }

        @Override
        @Nullable
        public String readString() {
            return (String) next(Kind.STRING);
        }

        @Override
        @Nullable
        public Long readIntObject() {
            return (Long) next(Kind.INT);
        }

        @Override
        public int readInt() {
            final Long value = (Long) next(Kind.INT);
            if (value == null) {
                throw new IllegalStateException("value #" + _index + " is null, an int was expected");
            }
            return value.intValue();
        }

        @Override
        @Nullable
        public Boolean readBooleanObject() {
            return (Boolean) next(Kind.BOOLEAN);
        }

        @Override
        @Nullable
        public Date readUTC() {
            return (Date) next(Kind.UTC);
        }

        @Override
        @Nullable
        public Long readByteObject() {
            return (Long) next(Kind.BYTE);
        }

        @Override
        public int readShort() {
            final Long value = (Long) next(Kind.SHORT);
            if (value == null) {
                throw new IllegalStateException("value #" + _index + " is null, a short was expected");
            }
            return value.intValue();
        }

        @Override
        @Nullable
        public Character readCharObject() {
            return (Character) next(Kind.CHAR);
        }

        @Override
        @Nullable
        public Long readDBObjectID() {
            return (Long) next(Kind.DB_OBJECT_ID);
        }

        @Override
        @Nullable
        public Long readLongObject() {
            return (Long) next(Kind.LONG);
        }

        @Override
        @Nullable
        public Float readFloatObject() {
            return (Float) next(Kind.FLOAT);
        }

        @Override
        @Nullable
        public Double readDoubleObject() {
            return (Double) next(Kind.DOUBLE);
        }

        @Override
        @SuppressWarnings("unchecked")
        @Nullable
        public List<String> readStringArrayList() {
            return (List<String>) next(Kind.STRING_ARRAY);
        }

        @Override
        @Nullable
        public Long readDurationMilliseconds() {
            return (Long) next(Kind.DURATION_MS);
        }

        @Override
        @Nullable
        public Integer readBitSet32Object() {
            return (Integer) next(Kind.BIT_SET_32);
        }

        @Override
        @Nullable
        public Byte readBitSet8Object() {
            return (Byte) next(Kind.BIT_SET_8);
        }

        @Override
        @Nullable
        public Point3D readPoint3D() {
            return (Point3D) next(Kind.POINT_3D);
        }

        @Override
        @Nullable
        public byte[] readByteArray() {
            return (byte[]) next(Kind.BYTE_ARRAY);
        }

        @Override
        public boolean hasMore() {
            return _bytes.available() > 0;
        }

        @Override
        @Nullable
        public Kind peekKind() {
            if (!hasMore()) {
                return null;
            }
            _bytes.mark(1);
            final int code = _bytes.read();
            _bytes.reset();
            return Kind.fromCode((byte) code);
        }

        @Override
        @Nullable
        public Object readValue() {
            return next(null);
        }

        /**
         * Reads the next value, checking its kind against the expected one (null: any kind).
         */
        @Nullable
        private Object next(@Nullable final Kind inExpected) {
            if (!hasMore()) {
                throw new IllegalStateException("no value #" + (_index + 1) + " to read, the body holds " + _index
                                                + " values (" + _length + " bytes)");
            }
            try {
                final Kind kind = Kind.fromCode(_in.readByte());
                _index++;
                if (inExpected != null && kind != inExpected && !(kind.isIntegral() && inExpected.isIntegral())) {
                    throw new IllegalStateException("value #" + _index + " is a " + kind + ", a " + inExpected
                                                    + " was expected");
                }
                if (!_in.readBoolean()) {
                    return null;
                }
                switch (kind) {
                    case STRING:
                        return readUtf8();
                    case BOOLEAN:
                        return _in.readBoolean();
                    case UTC:
                        return new Date(_in.readLong());
                    case SHORT:
                        return (long) _in.readShort();
                    case CHAR:
                        return _in.readChar();
                    case FLOAT:
                        return _in.readFloat();
                    case DOUBLE:
                        return _in.readDouble();
                    case STRING_ARRAY:
                        final int count = _in.readInt();
                        final List<String> list = new ArrayList<String>(count);
                        for (int i = 0; i < count; i++) {
                            list.add(_in.readBoolean() ? readUtf8() : null);
                        }
                        return list;
                    case BIT_SET_32:
                        return _in.readInt();
                    case BIT_SET_8:
                        return _in.readByte();
                    case POINT_3D:
                        return new Point3D(_in.readDouble(), _in.readDouble(), _in.readDouble());
                    case BYTE_ARRAY:
                        final byte[] bytes = new byte[_in.readInt()];
                        _in.readFully(bytes);
                        return bytes;
                    default:
                        return _in.readLong();
                }
            } catch (final IOException e) {
                throw new IllegalStateException("corrupt body at value #" + _index, e);
            }
        }

        @NotNull
        private String readUtf8() throws IOException {
            final byte[] bytes = new byte[_in.readInt()];
            _in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        private final int _length;
        private final ByteArrayInputStream _bytes;
        private final DataInputStream _in;
        private int _index;
    }

    private static final long serialVersionUID = 1L;
    private static final byte FORMAT_VERSION = 1;

    private transient ByteArrayOutputStream _body;
    private transient DataOutputStream _out;
}

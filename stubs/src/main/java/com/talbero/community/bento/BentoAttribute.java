// Stand-in for the maker's Bento library attribute base class (not served by any registry).
package com.talbero.community.bento;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named, typed value of a {@link BentoNode}.
 * <p>
 * Binary form (inside a node, see {@link BentoNode}): type code byte ({@link BentoDataType#getCode()}), name as
 * string, then the value. Strings are written as an int byte count (-1 for null) followed by UTF-8 bytes.
 * XML form: an element named after {@link BentoDataType#getTag()} with the attributes {@code name} and
 * {@code value} (no {@code value} for a null string); a string array has one {@code <item value=''/>} per entry.
 */
public abstract class BentoAttribute {

    protected BentoAttribute(@NotNull final String inName) {
        _name = inName;
    }

    @NotNull
    public String getName() {
        return _name;
    }

    @NotNull
    public abstract BentoDataType getDataType();

    /**
     * @return the value boxed (String, Boolean, Byte, Short, Integer, Long, Float, Double, Date, Long for a
     * duration, an unmodifiable List of String for a string array, Point3D).
     */
    @Nullable
    public abstract Object getValueAsObject();

    /**
     * @return the value in its text form, as used in the XML form; null only for a null string.
     */
    @Nullable
    public abstract String getValueAsString();

    protected abstract void writeValue(@NotNull DataOutput inOutput) throws IOException;

    /**
     * Removes the characters that XML 1.0 does not allow, so the text can go into an XML document.
     */
    @Nullable
    public static String stripInvalidXmlCharacters(@Nullable final String inText) {
        if (inText == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(inText.length());
        int i = 0;
        while (i < inText.length()) {
            int codePoint = inText.codePointAt(i);
            if (codePoint == 0x9 || codePoint == 0xA || codePoint == 0xD
                || (codePoint >= 0x20 && codePoint <= 0xD7FF)
                || (codePoint >= 0xE000 && codePoint <= 0xFFFD)
                || (codePoint >= 0x10000 && codePoint <= 0x10FFFF)) {
                builder.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        return builder.toString();
    }

    final void write(@NotNull final DataOutput inOutput) throws IOException {
        inOutput.writeByte(getDataType().getCode());
        writeString(inOutput, _name);
        writeValue(inOutput);
    }

    @NotNull
    static BentoAttribute read(@NotNull final DataInput inInput) throws IOException {
        byte code = inInput.readByte();
        BentoDataType type = BentoDataType.fromCode(code);
        if (type == null) {
            throw new IOException("Unknown bento attribute type code " + code);
        }
        String name = readString(inInput);
        if (name == null) {
            throw new IOException("Bento attribute without a name");
        }
        switch (type) {
            case STRING:
                return new BentoString(name, readString(inInput));
            case BOOLEAN:
                return new BentoBoolean(name, inInput.readBoolean());
            case S8:
                return new BentoS8(name, inInput.readByte());
            case S16:
                return new BentoS16(name, inInput.readShort());
            case S32:
                return new BentoS32(name, inInput.readInt());
            case S64:
                return new BentoS64(name, inInput.readLong());
            case FLOAT:
                return new BentoFloat(name, inInput.readFloat());
            case DOUBLE:
                return new BentoDouble(name, inInput.readDouble());
            case INSTANT:
                return new BentoInstant(name, new java.util.Date(inInput.readLong()));
            case DURATION:
                return new BentoDuration(name, inInput.readLong());
            case STRING_ARRAY: {
                int count = inInput.readInt();
                if (count < 0) {
                    throw new IOException("Negative string array length " + count);
                }
                List<String> values = new ArrayList<String>(count);
                for (int i = 0; i < count; i++) {
                    values.add(readString(inInput));
                }
                return new BentoStringArray(name, values);
            }
            case POINT3D:
                return new BentoPoint3D(name, new com.talbero.community.bento.datatypes.Point3D(
                        inInput.readDouble(), inInput.readDouble(), inInput.readDouble()));
            default:
                throw new IOException("Unsupported bento attribute type " + type);
        }
    }

    @NotNull
    Element toXmlElement() {
        Element element = new Element(getDataType().getTag());
        element.setAttribute("name", _name);
        String value = getValueAsString();
        if (value != null) {
            element.setAttribute("value", stripInvalidXmlCharacters(value));
        }
        return element;
    }

    @NotNull
    static BentoAttribute fromXmlElement(@NotNull final Element inElement) {
        BentoDataType type = BentoDataType.fromTag(inElement.getName());
        if (type == null) {
            throw new IllegalArgumentException("Unknown bento attribute element <" + inElement.getName() + ">");
        }
        String name = inElement.getAttributeValue("name");
        if (name == null) {
            throw new IllegalArgumentException("Bento attribute element <" + inElement.getName() + "> without a name");
        }
        String value = inElement.getAttributeValue("value");
        if (type == BentoDataType.STRING) {
            return new BentoString(name, value);
        }
        if (type == BentoDataType.STRING_ARRAY) {
            List<String> values = new ArrayList<String>();
            for (Object child : inElement.getChildren("item")) {
                values.add(((Element) child).getAttributeValue("value"));
            }
            return new BentoStringArray(name, values);
        }
        if (value == null) {
            throw new IllegalArgumentException("Bento attribute " + name + " has no value");
        }
        switch (type) {
            case BOOLEAN:
                return new BentoBoolean(name, Boolean.parseBoolean(value));
            case S8:
                return new BentoS8(name, Byte.parseByte(value));
            case S16:
                return new BentoS16(name, Short.parseShort(value));
            case S32:
                return new BentoS32(name, Integer.parseInt(value));
            case S64:
                return new BentoS64(name, Long.parseLong(value));
            case FLOAT:
                return new BentoFloat(name, Float.parseFloat(value));
            case DOUBLE:
                return new BentoDouble(name, Double.parseDouble(value));
            case INSTANT:
                return new BentoInstant(name, BentoInstant.parseStringToDate(value));
            case DURATION:
                return new BentoDuration(name, BentoDuration.parseStringToDuration(value));
            case POINT3D:
                return new BentoPoint3D(name, BentoPoint3D.parseStringToPoint3D(value));
            default:
                throw new IllegalArgumentException("Unsupported bento attribute type " + type);
        }
    }

    static void writeString(@NotNull final DataOutput inOutput, @Nullable final String inValue) throws IOException {
        if (inValue == null) {
            inOutput.writeInt(-1);
        } else {
            byte[] bytes = inValue.getBytes(StandardCharsets.UTF_8);
            inOutput.writeInt(bytes.length);
            inOutput.write(bytes);
        }
    }

    @Nullable
    static String readString(@NotNull final DataInput inInput) throws IOException {
        int length = inInput.readInt();
        if (length == -1) {
            return null;
        }
        if (length < 0) {
            throw new IOException("Negative string length " + length);
        }
        byte[] bytes = new byte[length];
        inInput.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(final Object inOther) {
        if (this == inOther) {
            return true;
        }
        if (inOther == null || getClass() != inOther.getClass()) {
            return false;
        }
        BentoAttribute other = (BentoAttribute) inOther;
        return _name.equals(other._name) && Objects.equals(getValueAsObject(), other.getValueAsObject());
    }

    @Override
    public int hashCode() {
        return 31 * _name.hashCode() + Objects.hashCode(getValueAsObject());
    }

    @Override
    public String toString() {
        return _name + "=" + getValueAsString() + " (" + getDataType().getTag() + ")";
    }

    @NotNull
    private final String _name;
}

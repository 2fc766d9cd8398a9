// Stand-in for the maker's Bento library type codes (not served by any registry).
package com.talbero.community.bento;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The value types a {@link BentoAttribute} can carry. The code is the type byte on the wire, the tag is the
 * element name in the XML form.
 */
public enum BentoDataType {
    STRING(1, "string"),
    BOOLEAN(2, "boolean"),
    S8(3, "s8"),
    S16(4, "s16"),
    S32(5, "s32"),
    S64(6, "s64"),
    FLOAT(7, "float"),
    DOUBLE(8, "double"),
    INSTANT(9, "instant"),
    DURATION(10, "duration"),
    STRING_ARRAY(11, "string-array"),
    POINT3D(12, "point3d");

    BentoDataType(final int inCode, @NotNull final String inTag) {
        _code = (byte) inCode;
        _tag = inTag;
    }

    public byte getCode() {
        return _code;
    }

    @NotNull
    public String getTag() {
        return _tag;
    }

    @Nullable
    public static BentoDataType fromCode(final byte inCode) {
        for (BentoDataType type : values()) {
            if (type._code == inCode) {
                return type;
            }
        }
        return null;
    }

    @Nullable
    public static BentoDataType fromTag(@NotNull final String inTag) {
        for (BentoDataType type : values()) {
            if (type._tag.equals(inTag)) {
                return type;
            }
        }
        return null;
    }

    private final byte _code;
    @NotNull
    private final String _tag;
}

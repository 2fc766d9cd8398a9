// Stand-in for the maker's Bento library 3D point attribute (not served by any registry).
package com.talbero.community.bento;

import com.talbero.community.bento.datatypes.Point3D;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A 3D point of a {@link BentoNode}: three doubles on the wire, {@link Point3D#toString()} ("x,y,z") as text.
 */
public final class BentoPoint3D extends BentoAttribute {

    public BentoPoint3D(@NotNull final String inName, @NotNull final Point3D inValue) {
        super(inName);
        _value = inValue;
    }

    @NotNull
    public Point3D getValue() {
        return _value;
    }

    @Override
    @NotNull
    public BentoDataType getDataType() {
        return BentoDataType.POINT3D;
    }

    @Override
    @NotNull
    public Object getValueAsObject() {
        return _value;
    }

    @Override
    @NotNull
    public String getValueAsString() {
        return _value.toString();
    }

    @Override
    protected void writeValue(@NotNull final DataOutput inOutput) throws IOException {
        inOutput.writeDouble(_value.getX());
        inOutput.writeDouble(_value.getY());
        inOutput.writeDouble(_value.getZ());
    }

    /**
     * Parses "x,y,z" (whitespace around the numbers and enclosing parentheses are allowed).
     *
     * @throws IllegalArgumentException if the text does not hold three numbers
     */
    @NotNull
    public static Point3D parseStringToPoint3D(@NotNull final String inText) {
        String text = inText.trim();
        if (text.startsWith("(") && text.endsWith(")")) {
            text = text.substring(1, text.length() - 1);
        }
        String[] parts = text.split(",");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a bento point (x,y,z): >" + inText + "<");
        }
        try {
            return new Point3D(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
                               Double.parseDouble(parts[2].trim()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a bento point (x,y,z): >" + inText + "<", e);
        }
    }

    @NotNull
    private final Point3D _value;
}

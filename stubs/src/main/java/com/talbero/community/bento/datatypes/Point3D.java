// Stand-in for the maker's Bento library 3D point value (not served by any registry).
package com.talbero.community.bento.datatypes;

/**
 * An immutable point with x, y and z coordinates (geodetic: latitude, longitude, height; cartesian: x, y, z).
 * The text form is "x,y,z".
 */
public final class Point3D {

    public Point3D() {
        this(0, 0, 0);
    }

    public Point3D(final double inX, final double inY, final double inZ) {
        _x = inX;
        _y = inY;
        _z = inZ;
    }

    public double getX() {
        return _x;
    }

    public double getY() {
        return _y;
    }

    public double getZ() {
        return _z;
    }

    @Override
    public boolean equals(final Object inOther) {
        if (this == inOther) {
            return true;
        }
        if (!(inOther instanceof Point3D)) {
            return false;
        }
        Point3D other = (Point3D) inOther;
        return Double.compare(_x, other._x) == 0 && Double.compare(_y, other._y) == 0
               && Double.compare(_z, other._z) == 0;
    }

    @Override
    public int hashCode() {
        int result = Double.hashCode(_x);
        result = 31 * result + Double.hashCode(_y);
        return 31 * result + Double.hashCode(_z);
    }

    @Override
    public String toString() {
        return _x + "," + _y + "," + _z;
    }

    private final double _x;
    private final double _y;
    private final double _z;
}

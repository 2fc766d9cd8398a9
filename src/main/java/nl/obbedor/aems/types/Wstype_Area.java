/*
 * Holds one area as a type plus minimum and maximum position strings, built either empty and
 * filled through setters or with all three values at once. Equality and hashing cover all three
 * fields and count two nulls as a match. Both are synchronized because each uses a per-object flag
 * to stop recursion.
 */
package nl.obbedor.aems.types;

import java.io.Serializable;

public class Wstype_Area implements Serializable {
    private Wstype_TEAreaType areaType;
    private String minPosition;
    private String maxPosition;

    public Wstype_Area() {
    }

    public Wstype_Area(
           Wstype_TEAreaType areaType,
           String minPosition,
           String maxPosition) {
           this.areaType = areaType;
           this.minPosition = minPosition;
           this.maxPosition = maxPosition;
    }


    /**
     * Gets the areaType value for this Wstype_Area.
     * 
     * @return areaType
     */
    public Wstype_TEAreaType getAreaType() {
        return areaType;
    }


    /**
     * Sets the areaType value for this Wstype_Area.
     * 
     * @param areaType
     */
    public void setAreaType(Wstype_TEAreaType areaType) {
        this.areaType = areaType;
    }


    /**
     * Gets the minPosition value for this Wstype_Area.
     * 
     * @return minPosition
     */
    public String getMinPosition() {
        return minPosition;
    }


    /**
     * Sets the minPosition value for this Wstype_Area.
     * 
     * @param minPosition
     */
    public void setMinPosition(String minPosition) {
        this.minPosition = minPosition;
    }


    /**
     * Gets the maxPosition value for this Wstype_Area.
     * 
     * @return maxPosition
     */
    public String getMaxPosition() {
        return maxPosition;
    }


    /**
     * Sets the maxPosition value for this Wstype_Area.
     * 
     * @param maxPosition
     */
    public void setMaxPosition(String maxPosition) {
        this.maxPosition = maxPosition;
    }

    /**
     * Holds the object this instance is being compared with while equals runs. A nested call made
     * during that comparison returns true only for that same object, by identity, so cyclic object
     * graphs do not recurse forever.
     */
    private Object __equalsCalc = null;
    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof Wstype_Area)) return false;
        Wstype_Area other = (Wstype_Area) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        _equals = true && 
            ((this.areaType==null && other.getAreaType()==null) || 
             (this.areaType!=null &&
              this.areaType.equals(other.getAreaType()))) &&
            ((this.minPosition==null && other.getMinPosition()==null) || 
             (this.minPosition!=null &&
              this.minPosition.equals(other.getMinPosition()))) &&
            ((this.maxPosition==null && other.getMaxPosition()==null) || 
             (this.maxPosition!=null &&
              this.maxPosition.equals(other.getMaxPosition())));
        // Cleared after the comparison so the next call compares fields again.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Sums the hashes of the non-null fields onto 1, so an area with all fields null hashes to 1,
     * and one with only minPosition set to "A" hashes to 1 + 65 = 66. A re-entrant call during the
     * computation returns 0.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        if (getAreaType() != null) {
            _hashCode += getAreaType().hashCode();
        }
        if (getMinPosition() != null) {
            _hashCode += getMinPosition().hashCode();
        }
        if (getMaxPosition() != null) {
            _hashCode += getMaxPosition().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

}

package nl.obbedor.aems.types;

import java.io.Serializable;

/**
 * Serializable spreader state: size, landed and locked flags, the locked container id, and weight.
 */
public class Wstype_AscSpreaderStatus implements Serializable {
    private int size;
    private boolean landed;
    private boolean locked;
    private String lockedContainer;
    private int weight;

    public Wstype_AscSpreaderStatus() {
    }

    public Wstype_AscSpreaderStatus(
           int size,
           boolean landed,
           boolean locked,
           String lockedContainer,
           int weight) {
           this.size = size;
           this.landed = landed;
           this.locked = locked;
           this.lockedContainer = lockedContainer;
           this.weight = weight;
    }


    /**
     * Gets the size value for this Wstype_AscSpreaderStatus.
     * 
     * @return size
     */
    public int getSize() {
        return size;
    }


    /**
     * Sets the size value for this Wstype_AscSpreaderStatus.
     * 
     * @param size
     */
    public void setSize(int size) {
        this.size = size;
    }


    /**
     * Gets the landed value for this Wstype_AscSpreaderStatus.
     * 
     * @return landed
     */
    public boolean isLanded() {
        return landed;
    }


    /**
     * Sets the landed value for this Wstype_AscSpreaderStatus.
     * 
     * @param landed
     */
    public void setLanded(boolean landed) {
        this.landed = landed;
    }


    /**
     * Gets the locked value for this Wstype_AscSpreaderStatus.
     * 
     * @return locked
     */
    public boolean isLocked() {
        return locked;
    }


    /**
     * Sets the locked value for this Wstype_AscSpreaderStatus.
     * 
     * @param locked
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }


    /**
     * Gets the lockedContainer value for this Wstype_AscSpreaderStatus.
     * 
     * @return lockedContainer
     */
    public String getLockedContainer() {
        return lockedContainer;
    }


    /**
     * Sets the lockedContainer value for this Wstype_AscSpreaderStatus.
     * 
     * @param lockedContainer
     */
    public void setLockedContainer(String lockedContainer) {
        this.lockedContainer = lockedContainer;
    }


    /**
     * Gets the weight value for this Wstype_AscSpreaderStatus.
     * 
     * @return weight
     */
    public int getWeight() {
        return weight;
    }


    /**
     * Sets the weight value for this Wstype_AscSpreaderStatus.
     * 
     * @param weight
     */
    public void setWeight(int weight) {
        this.weight = weight;
    }

    private Object __equalsCalc = null;
    /**
     * Same recursion guard as the other types: __equalsCalc marks an in-progress comparison, so a
     * re-entrant call returns true only for the same object.
     */
    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof Wstype_AscSpreaderStatus)) return false;
        Wstype_AscSpreaderStatus other = (Wstype_AscSpreaderStatus) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Primitives compare with ==; only lockedContainer needs null handling.
        _equals = true && 
            this.size == other.getSize() &&
            this.landed == other.isLanded() &&
            this.locked == other.isLocked() &&
            ((this.lockedContainer==null && other.getLockedContainer()==null) || 
             (this.lockedContainer!=null &&
              this.lockedContainer.equals(other.getLockedContainer()))) &&
            this.weight == other.getWeight();
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Sum of field hashes starting at 1. Booleans use Boolean.hashCode, which is 1231 for true and
     * 1237 for false, so a default instance hashes to 1 + 1237 + 1237 = 2475.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        // int fields are added directly, so the sum can overflow and wrap silently.
        _hashCode += getSize();
        _hashCode += (isLanded() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        _hashCode += (isLocked() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        if (getLockedContainer() != null) {
            _hashCode += getLockedContainer().hashCode();
        }
        _hashCode += getWeight();
        __hashCodeCalc = false;
        return _hashCode;
    }

}

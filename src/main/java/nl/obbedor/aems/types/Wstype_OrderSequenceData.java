package nl.obbedor.aems.types;

import java.io.Serializable;

/**
 * Sequencing data of an order (point of work, stow factor, weight class, predecessors). Any reference field may be null.
 */
public class Wstype_OrderSequenceData implements Serializable {
    /**
     * All five values are free text and none is checked. Equality needs an exact match of each
     * one, and null matches only null.
     */
    private String pow;
    private String stowFactor;
    private String weightClass;
    private String physicalPredecessor;
    private String logicalPredecessor;

    public Wstype_OrderSequenceData() {
    }

    public Wstype_OrderSequenceData(
           String pow,
           String stowFactor,
           String weightClass,
           String physicalPredecessor,
           String logicalPredecessor) {
           this.pow = pow;
           this.stowFactor = stowFactor;
           this.weightClass = weightClass;
           this.physicalPredecessor = physicalPredecessor;
           this.logicalPredecessor = logicalPredecessor;
    }


    /**
     * Gets the pow value for this Wstype_OrderSequenceData.
     * 
     * @return pow
     */
    public String getPow() {
        return pow;
    }


    /**
     * Sets the pow value for this Wstype_OrderSequenceData.
     * 
     * @param pow
     */
    public void setPow(String pow) {
        this.pow = pow;
    }


    /**
     * Gets the stowFactor value for this Wstype_OrderSequenceData.
     * 
     * @return stowFactor
     */
    public String getStowFactor() {
        return stowFactor;
    }


    /**
     * Sets the stowFactor value for this Wstype_OrderSequenceData.
     * 
     * @param stowFactor
     */
    public void setStowFactor(String stowFactor) {
        this.stowFactor = stowFactor;
    }


    /**
     * Gets the weightClass value for this Wstype_OrderSequenceData.
     * 
     * @return weightClass
     */
    public String getWeightClass() {
        return weightClass;
    }


    /**
     * Sets the weightClass value for this Wstype_OrderSequenceData.
     * 
     * @param weightClass
     */
    public void setWeightClass(String weightClass) {
        this.weightClass = weightClass;
    }


    /**
     * Gets the physicalPredecessor value for this Wstype_OrderSequenceData.
     * 
     * @return physicalPredecessor
     */
    public String getPhysicalPredecessor() {
        return physicalPredecessor;
    }


    /**
     * Sets the physicalPredecessor value for this Wstype_OrderSequenceData.
     * 
     * @param physicalPredecessor
     */
    public void setPhysicalPredecessor(String physicalPredecessor) {
        this.physicalPredecessor = physicalPredecessor;
    }


    /**
     * Gets the logicalPredecessor value for this Wstype_OrderSequenceData.
     * 
     * @return logicalPredecessor
     */
    public String getLogicalPredecessor() {
        return logicalPredecessor;
    }


    /**
     * Sets the logicalPredecessor value for this Wstype_OrderSequenceData.
     * 
     * @param logicalPredecessor
     */
    public void setLogicalPredecessor(String logicalPredecessor) {
        this.logicalPredecessor = logicalPredecessor;
    }

    /**
     * Holds the object being compared during equals, so a re-entrant call through cyclic
     * references returns early; null when idle.
     */
    private Object __equalsCalc = null;
    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof Wstype_OrderSequenceData)) return false;
        Wstype_OrderSequenceData other = (Wstype_OrderSequenceData) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Comparison is exact and case-sensitive, so "A" and "a" as a predecessor make two unequal
        // instances.
        _equals = true && 
            ((this.pow==null && other.getPow()==null) || 
             (this.pow!=null &&
              this.pow.equals(other.getPow()))) &&
            ((this.stowFactor==null && other.getStowFactor()==null) || 
             (this.stowFactor!=null &&
              this.stowFactor.equals(other.getStowFactor()))) &&
            ((this.weightClass==null && other.getWeightClass()==null) || 
             (this.weightClass!=null &&
              this.weightClass.equals(other.getWeightClass()))) &&
            ((this.physicalPredecessor==null && other.getPhysicalPredecessor()==null) || 
             (this.physicalPredecessor!=null &&
              this.physicalPredecessor.equals(other.getPhysicalPredecessor()))) &&
            ((this.logicalPredecessor==null && other.getLogicalPredecessor()==null) || 
             (this.logicalPredecessor!=null &&
              this.logicalPredecessor.equals(other.getLogicalPredecessor())));
        // Cleared so that the next call compares fields again.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The sum ignores order. With all fields null the hash is 1, and pow "A" alone gives 66
        // because "A".hashCode() is 65. Swapping the physical and logical predecessor values
        // leaves the hash the same.
        int _hashCode = 1;
        if (getPow() != null) {
            _hashCode += getPow().hashCode();
        }
        if (getStowFactor() != null) {
            _hashCode += getStowFactor().hashCode();
        }
        if (getWeightClass() != null) {
            _hashCode += getWeightClass().hashCode();
        }
        if (getPhysicalPredecessor() != null) {
            _hashCode += getPhysicalPredecessor().hashCode();
        }
        if (getLogicalPredecessor() != null) {
            _hashCode += getLogicalPredecessor().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

}

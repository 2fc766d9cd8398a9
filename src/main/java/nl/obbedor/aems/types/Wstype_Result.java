package nl.obbedor.aems.types;

import java.io.Serializable;

/**
 * Result of an operation: value 0 means success; otherwise infoCode and info explain the failure. Any reference field may be null.
 */
public class Wstype_Result implements Serializable {
    private int value;
    private int infoCode;
    private String info;

    public Wstype_Result() {
    }

    public Wstype_Result(
           int value,
           int infoCode,
           String info) {
           this.value = value;
           this.infoCode = infoCode;
           this.info = info;
    }


    /**
     * Gets the value value for this Wstype_Result.
     * 
     * @return value
     */
    public int getValue() {
        return value;
    }


    /**
     * Sets the value value for this Wstype_Result.
     * 
     * @param value
     */
    public void setValue(int value) {
        this.value = value;
    }


    /**
     * Gets the infoCode value for this Wstype_Result.
     * 
     * @return infoCode
     */
    public int getInfoCode() {
        return infoCode;
    }


    /**
     * Sets the infoCode value for this Wstype_Result.
     * 
     * @param infoCode
     */
    public void setInfoCode(int infoCode) {
        this.infoCode = infoCode;
    }


    /**
     * Gets the info value for this Wstype_Result.
     * 
     * @return info
     */
    public String getInfo() {
        return info;
    }


    /**
     * Sets the info value for this Wstype_Result.
     * 
     * @param info
     */
    public void setInfo(String info) {
        this.info = info;
    }

    private Object __equalsCalc = null;
    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof Wstype_Result)) return false;
        Wstype_Result other = (Wstype_Result) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // infoCode and info count even when value is 0, so two successful results with different
        // info texts are unequal.
        _equals = true && 
            this.value == other.getValue() &&
            this.infoCode == other.getInfoCode() &&
            ((this.info==null && other.getInfo()==null) || 
             (this.info!=null &&
              this.info.equals(other.getInfo())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // value and infoCode are added unchanged. Result(0, 0, null) hashes to 1, and Result(1, 2,
        // null) and Result(2, 1, null) both hash to 4 while being unequal.
        int _hashCode = 1;
        _hashCode += getValue();
        _hashCode += getInfoCode();
        if (getInfo() != null) {
            _hashCode += getInfo().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

}

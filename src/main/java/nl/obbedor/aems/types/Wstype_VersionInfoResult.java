package nl.obbedor.aems.types;

import java.io.Serializable;

/**
 * Version and environment of the AEMS server. Any reference field may be null.
 */
public class Wstype_VersionInfoResult implements Serializable {
    private String version;
    private String environment;

    public Wstype_VersionInfoResult() {
    }

    public Wstype_VersionInfoResult(
           String version,
           String environment) {
           this.version = version;
           this.environment = environment;
    }


    /**
     * Gets the version value for this Wstype_VersionInfoResult.
     * 
     * @return version
     */
    public String getVersion() {
        return version;
    }


    /**
     * Sets the version value for this Wstype_VersionInfoResult.
     * 
     * @param version
     */
    public void setVersion(String version) {
        this.version = version;
    }


    /**
     * Gets the environment value for this Wstype_VersionInfoResult.
     * 
     * @return environment
     */
    public String getEnvironment() {
        return environment;
    }


    /**
     * Sets the environment value for this Wstype_VersionInfoResult.
     * 
     * @param environment
     */
    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    /**
     * Holds the object under comparison while equals runs; a nested call for the same object
     * answers by identity instead of recursing.
     */
    private Object __equalsCalc = null;
    /**
     * Synchronized because the guard field is shared by all callers.
     */
    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof Wstype_VersionInfoResult)) return false;
        Wstype_VersionInfoResult other = (Wstype_VersionInfoResult) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        _equals = true && 
            ((this.version==null && other.getVersion()==null) || 
             (this.version!=null &&
              this.version.equals(other.getVersion()))) &&
            ((this.environment==null && other.getEnvironment()==null) || 
             (this.environment!=null &&
              this.environment.equals(other.getEnvironment())));
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Guards against nested calls, which return 0.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Starts at 1 and adds each non-null field's hash: "a" and "b" give 1 + 97 + 98 = 196, and
        // both null give 1. Setters change it, so do not mutate an instance used as a hash key.
        int _hashCode = 1;
        if (getVersion() != null) {
            _hashCode += getVersion().hashCode();
        }
        if (getEnvironment() != null) {
            _hashCode += getEnvironment().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

}

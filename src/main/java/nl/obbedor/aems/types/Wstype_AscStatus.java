package nl.obbedor.aems.types;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Serializable snapshot of one ASC device: timestamp, ids, position, assignability, three
 * enumerated statuses, and spreader state. Any reference field may be null, and a
 * default-constructed instance has all of them null.
 */
public class Wstype_AscStatus implements Serializable {
	/**
	 * Compared through Calendar.equals, which also compares calendar parameters such as time zone,
	 * so two equal instants in different zones are unequal.
	 */
	private Calendar time;
    private java.lang.String ascid;
    private java.lang.String jobId;
    private java.lang.String position;
    private boolean assignable;
    private nl.obbedor.aems.types.Wstype_TEAscOperationalStatus operationalStatus;
    private nl.obbedor.aems.types.Wstype_TETechnicalStatus technicalStatus;
    private nl.obbedor.aems.types.Wstype_TECraneStatus craneStatus;
    private nl.obbedor.aems.types.Wstype_AscSpreaderStatus spreader;

    public Wstype_AscStatus() {
    }

    public Wstype_AscStatus(
           Calendar time,
           java.lang.String ascid,
           java.lang.String jobId,
           java.lang.String position,
           boolean assignable,
           nl.obbedor.aems.types.Wstype_TEAscOperationalStatus operationalStatus,
           nl.obbedor.aems.types.Wstype_TETechnicalStatus technicalStatus,
           nl.obbedor.aems.types.Wstype_TECraneStatus craneStatus,
           nl.obbedor.aems.types.Wstype_AscSpreaderStatus spreader) {
           this.time = time;
           this.ascid = ascid;
           this.jobId = jobId;
           this.position = position;
           this.assignable = assignable;
           this.operationalStatus = operationalStatus;
           this.technicalStatus = technicalStatus;
           this.craneStatus = craneStatus;
           this.spreader = spreader;
    }


    /**
     * Gets the time value for this Wstype_AscStatus.
     * 
     * @return time
     */
    public Calendar getTime() {
        return time;
    }


    /**
     * Sets the time value for this Wstype_AscStatus.
     * 
     * @param time
     */
    public void setTime(Calendar time) {
        this.time = time;
    }


    /**
     * Gets the ascid value for this Wstype_AscStatus.
     * 
     * @return ascid
     */
    public java.lang.String getAscid() {
        return ascid;
    }


    /**
     * Sets the ascid value for this Wstype_AscStatus.
     * 
     * @param ascid
     */
    public void setAscid(java.lang.String ascid) {
        this.ascid = ascid;
    }


    /**
     * Gets the jobId value for this Wstype_AscStatus.
     * 
     * @return jobId
     */
    public java.lang.String getJobId() {
        return jobId;
    }


    /**
     * Sets the jobId value for this Wstype_AscStatus.
     * 
     * @param jobId
     */
    public void setJobId(java.lang.String jobId) {
        this.jobId = jobId;
    }


    /**
     * Gets the position value for this Wstype_AscStatus.
     * 
     * @return position
     */
    public java.lang.String getPosition() {
        return position;
    }


    /**
     * Sets the position value for this Wstype_AscStatus.
     * 
     * @param position
     */
    public void setPosition(java.lang.String position) {
        this.position = position;
    }


    /**
     * Gets the assignable value for this Wstype_AscStatus.
     * 
     * @return assignable
     */
    public boolean isAssignable() {
        return assignable;
    }


    /**
     * Sets the assignable value for this Wstype_AscStatus.
     * 
     * @param assignable
     */
    public void setAssignable(boolean assignable) {
        this.assignable = assignable;
    }


    /**
     * Gets the operationalStatus value for this Wstype_AscStatus.
     * 
     * @return operationalStatus
     */
    public nl.obbedor.aems.types.Wstype_TEAscOperationalStatus getOperationalStatus() {
        return operationalStatus;
    }


    /**
     * Sets the operationalStatus value for this Wstype_AscStatus.
     * 
     * @param operationalStatus
     */
    public void setOperationalStatus(nl.obbedor.aems.types.Wstype_TEAscOperationalStatus operationalStatus) {
        this.operationalStatus = operationalStatus;
    }


    /**
     * Gets the technicalStatus value for this Wstype_AscStatus.
     * 
     * @return technicalStatus
     */
    public nl.obbedor.aems.types.Wstype_TETechnicalStatus getTechnicalStatus() {
        return technicalStatus;
    }


    /**
     * Sets the technicalStatus value for this Wstype_AscStatus.
     * 
     * @param technicalStatus
     */
    public void setTechnicalStatus(nl.obbedor.aems.types.Wstype_TETechnicalStatus technicalStatus) {
        this.technicalStatus = technicalStatus;
    }


    /**
     * Gets the craneStatus value for this Wstype_AscStatus.
     * 
     * @return craneStatus
     */
    public nl.obbedor.aems.types.Wstype_TECraneStatus getCraneStatus() {
        return craneStatus;
    }


    /**
     * Sets the craneStatus value for this Wstype_AscStatus.
     * 
     * @param craneStatus
     */
    public void setCraneStatus(nl.obbedor.aems.types.Wstype_TECraneStatus craneStatus) {
        this.craneStatus = craneStatus;
    }


    /**
     * Gets the spreader value for this Wstype_AscStatus.
     * 
     * @return spreader
     */
    public nl.obbedor.aems.types.Wstype_AscSpreaderStatus getSpreader() {
        return spreader;
    }


    /**
     * Sets the spreader value for this Wstype_AscStatus.
     * 
     * @param spreader
     */
    public void setSpreader(nl.obbedor.aems.types.Wstype_AscSpreaderStatus spreader) {
        this.spreader = spreader;
    }

    private Object __equalsCalc = null;
    /**
     * Recursion guard: while this comparison runs, __equalsCalc holds the other object, and nested
     * calls back into this instance short-circuit. The lock is the instance monitor, so concurrent
     * equals calls on one object serialize.
     */
    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof Wstype_AscStatus)) return false;
        Wstype_AscStatus other = (Wstype_AscStatus) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Each reference field is equal when both are null or equals() holds; the nested spreader
        // comparison applies its own guard.
        _equals = true && 
            ((this.time==null && other.getTime()==null) || 
             (this.time!=null &&
              this.time.equals(other.getTime()))) &&
            ((this.ascid==null && other.getAscid()==null) || 
             (this.ascid!=null &&
              this.ascid.equals(other.getAscid()))) &&
            ((this.jobId==null && other.getJobId()==null) || 
             (this.jobId!=null &&
              this.jobId.equals(other.getJobId()))) &&
            ((this.position==null && other.getPosition()==null) || 
             (this.position!=null &&
              this.position.equals(other.getPosition()))) &&
            this.assignable == other.isAssignable() &&
            ((this.operationalStatus==null && other.getOperationalStatus()==null) || 
             (this.operationalStatus!=null &&
              this.operationalStatus.equals(other.getOperationalStatus()))) &&
            ((this.technicalStatus==null && other.getTechnicalStatus()==null) || 
             (this.technicalStatus!=null &&
              this.technicalStatus.equals(other.getTechnicalStatus()))) &&
            ((this.craneStatus==null && other.getCraneStatus()==null) || 
             (this.craneStatus!=null &&
              this.craneStatus.equals(other.getCraneStatus()))) &&
            ((this.spreader==null && other.getSpreader()==null) || 
             (this.spreader!=null &&
              this.spreader.equals(other.getSpreader())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Returns 0 for a re-entrant call while a hash is in progress. Otherwise 1 plus the hash of
     * each non-null field, with assignable contributing 1231 or 1237.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        if (getTime() != null) {
            _hashCode += getTime().hashCode();
        }
        if (getAscid() != null) {
            _hashCode += getAscid().hashCode();
        }
        if (getJobId() != null) {
            _hashCode += getJobId().hashCode();
        }
        if (getPosition() != null) {
            _hashCode += getPosition().hashCode();
        }
        _hashCode += (isAssignable() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        if (getOperationalStatus() != null) {
            _hashCode += getOperationalStatus().hashCode();
        }
        if (getTechnicalStatus() != null) {
            _hashCode += getTechnicalStatus().hashCode();
        }
        if (getCraneStatus() != null) {
            _hashCode += getCraneStatus().hashCode();
        }
        if (getSpreader() != null) {
            _hashCode += getSpreader().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

}

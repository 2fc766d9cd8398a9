package nl.obbedor.aems.types;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Progress of an order at a time: status, container position, expected end (eta) and status code/info. Any reference field may be null.
 */
public class Wstype_OrderProgress implements Serializable {
    /**
     * Time values are stored by reference. Changing a stored Calendar afterwards changes this
     * object's equals and hashCode.
     */
    private Calendar time;
    private String jobId;
    private String ascid;
    private Wstype_TEOrderStatus orderStatus;
    private String containerPosition;
    private Calendar eta;
    private int orderStatusCode;
    private String orderStatusInfo;

    /**
     * Leaves every reference null and orderStatusCode 0.
     */
    public Wstype_OrderProgress() {
    }

    public Wstype_OrderProgress(
           Calendar time,
           String jobId,
           String ascid,
           Wstype_TEOrderStatus orderStatus,
           String containerPosition,
           Calendar eta,
           int orderStatusCode,
           String orderStatusInfo) {
           this.time = time;
           this.jobId = jobId;
           this.ascid = ascid;
           this.orderStatus = orderStatus;
           this.containerPosition = containerPosition;
           this.eta = eta;
           this.orderStatusCode = orderStatusCode;
           this.orderStatusInfo = orderStatusInfo;
    }


    /**
     * Gets the time value for this Wstype_OrderProgress.
     * 
     * @return time
     */
    public Calendar getTime() {
        return time;
    }


    /**
     * Sets the time value for this Wstype_OrderProgress.
     * 
     * @param time
     */
    public void setTime(Calendar time) {
        this.time = time;
    }


    /**
     * Gets the jobId value for this Wstype_OrderProgress.
     * 
     * @return jobId
     */
    public String getJobId() {
        return jobId;
    }


    /**
     * Sets the jobId value for this Wstype_OrderProgress.
     * 
     * @param jobId
     */
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }


    /**
     * Gets the ascid value for this Wstype_OrderProgress.
     * 
     * @return ascid
     */
    public String getAscid() {
        return ascid;
    }


    /**
     * Sets the ascid value for this Wstype_OrderProgress.
     * 
     * @param ascid
     */
    public void setAscid(String ascid) {
        this.ascid = ascid;
    }


    /**
     * Gets the orderStatus value for this Wstype_OrderProgress.
     * 
     * @return orderStatus
     */
    public Wstype_TEOrderStatus getOrderStatus() {
        return orderStatus;
    }


    /**
     * Sets the orderStatus value for this Wstype_OrderProgress.
     * 
     * @param orderStatus
     */
    public void setOrderStatus(Wstype_TEOrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }


    /**
     * Gets the containerPosition value for this Wstype_OrderProgress.
     * 
     * @return containerPosition
     */
    public String getContainerPosition() {
        return containerPosition;
    }


    /**
     * Sets the containerPosition value for this Wstype_OrderProgress.
     * 
     * @param containerPosition
     */
    public void setContainerPosition(String containerPosition) {
        this.containerPosition = containerPosition;
    }


    /**
     * Gets the eta value for this Wstype_OrderProgress.
     * 
     * @return eta
     */
    public Calendar getEta() {
        return eta;
    }


    /**
     * Sets the eta value for this Wstype_OrderProgress.
     * 
     * @param eta
     */
    public void setEta(Calendar eta) {
        this.eta = eta;
    }


    /**
     * Gets the orderStatusCode value for this Wstype_OrderProgress.
     * 
     * @return orderStatusCode
     */
    public int getOrderStatusCode() {
        return orderStatusCode;
    }


    /**
     * Sets the orderStatusCode value for this Wstype_OrderProgress.
     * 
     * @param orderStatusCode
     */
    public void setOrderStatusCode(int orderStatusCode) {
        this.orderStatusCode = orderStatusCode;
    }


    /**
     * Gets the orderStatusInfo value for this Wstype_OrderProgress.
     * 
     * @return orderStatusInfo
     */
    public String getOrderStatusInfo() {
        return orderStatusInfo;
    }


    /**
     * Sets the orderStatusInfo value for this Wstype_OrderProgress.
     * 
     * @param orderStatusInfo
     */
    public void setOrderStatusInfo(String orderStatusInfo) {
        this.orderStatusInfo = orderStatusInfo;
    }

    /**
     * Holds the object being compared while equals runs, and stops endless recursion through
     * cyclic references; null when idle.
     */
    private Object __equalsCalc = null;
    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof Wstype_OrderProgress)) return false;
        Wstype_OrderProgress other = (Wstype_OrderProgress) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // During an outer comparison, a nested call is true only for that same other object.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // time and eta use Calendar.equals, which compares calendar settings such as time zone as
        // well as the instant. Two reports of the same moment built in different zones are
        // therefore unequal.
        _equals = true && 
            ((this.time==null && other.getTime()==null) || 
             (this.time!=null &&
              this.time.equals(other.getTime()))) &&
            ((this.jobId==null && other.getJobId()==null) || 
             (this.jobId!=null &&
              this.jobId.equals(other.getJobId()))) &&
            ((this.ascid==null && other.getAscid()==null) || 
             (this.ascid!=null &&
              this.ascid.equals(other.getAscid()))) &&
            ((this.orderStatus==null && other.getOrderStatus()==null) || 
             (this.orderStatus!=null &&
              this.orderStatus.equals(other.getOrderStatus()))) &&
            ((this.containerPosition==null && other.getContainerPosition()==null) || 
             (this.containerPosition!=null &&
              this.containerPosition.equals(other.getContainerPosition()))) &&
            ((this.eta==null && other.getEta()==null) || 
             (this.eta!=null &&
              this.eta.equals(other.getEta()))) &&
            this.orderStatusCode == other.getOrderStatusCode() &&
            ((this.orderStatusInfo==null && other.getOrderStatusInfo()==null) || 
             (this.orderStatusInfo!=null &&
              this.orderStatusInfo.equals(other.getOrderStatusInfo())));
        // Cleared so that later comparisons run in full.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The hash is 1 plus the sum of the field hashes, with nulls adding nothing. For example,
        // all references null and orderStatusCode 5 gives 6.
        int _hashCode = 1;
        if (getTime() != null) {
            _hashCode += getTime().hashCode();
        }
        if (getJobId() != null) {
            _hashCode += getJobId().hashCode();
        }
        if (getAscid() != null) {
            _hashCode += getAscid().hashCode();
        }
        if (getOrderStatus() != null) {
            _hashCode += getOrderStatus().hashCode();
        }
        if (getContainerPosition() != null) {
            _hashCode += getContainerPosition().hashCode();
        }
        if (getEta() != null) {
            _hashCode += getEta().hashCode();
        }
        // The status code is added unchanged, so code 0 adds nothing. Codes 3 and 4 on otherwise
        // equal reports give hashes that differ by exactly 1.
        _hashCode += getOrderStatusCode();
        if (getOrderStatusInfo() != null) {
            _hashCode += getOrderStatusInfo().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

}

package nl.obbedor.aems.types;

import java.io.Serializable;

/**
 * An ASC order: move a container from the pick position to the deposit position. Any reference field may be null.
 */
public class Wstype_Order implements Serializable {
    /**
     * Fields hold plain mutable state with no checks. Setters accept null and any text, and equals
     * and hashCode read the fields on every call, so an order used as a hash key must not be
     * changed while it is stored.
     */
    private String jobId;
    private String moduleid;
    private String ascid;
    private String pickPosition;
    private String depositPosition;
    private String carrierId;
    private String rccDeskId;
    private String remark;
    private Wstype_ContainerData container;
    private Wstype_OrderSequenceData sequenceData;
    private Wstype_TETruckPosition truckPosition;
    private boolean enableOCV;

    /**
     * Leaves every reference null and enableOCV false until the setters fill them.
     */
    public Wstype_Order() {
    }

    public Wstype_Order(
           String jobId,
           String moduleid,
           String ascid,
           String pickPosition,
           String depositPosition,
           String carrierId,
           String rccDeskId,
           String remark,
           Wstype_ContainerData container,
           Wstype_OrderSequenceData sequenceData,
           Wstype_TETruckPosition truckPosition,
           boolean enableOCV) {
           this.jobId = jobId;
           this.moduleid = moduleid;
           this.ascid = ascid;
           this.pickPosition = pickPosition;
           this.depositPosition = depositPosition;
           this.carrierId = carrierId;
           this.rccDeskId = rccDeskId;
           this.remark = remark;
           this.container = container;
           this.sequenceData = sequenceData;
           this.truckPosition = truckPosition;
           this.enableOCV = enableOCV;
    }


    /**
     * Gets the jobId value for this Wstype_Order.
     * 
     * @return jobId
     */
    public String getJobId() {
        return jobId;
    }


    /**
     * Sets the jobId value for this Wstype_Order.
     * 
     * @param jobId
     */
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }


    /**
     * Gets the moduleid value for this Wstype_Order.
     * 
     * @return moduleid
     */
    public String getModuleid() {
        return moduleid;
    }


    /**
     * Sets the moduleid value for this Wstype_Order.
     * 
     * @param moduleid
     */
    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }


    /**
     * Gets the ascid value for this Wstype_Order.
     * 
     * @return ascid
     */
    public String getAscid() {
        return ascid;
    }


    /**
     * Sets the ascid value for this Wstype_Order.
     * 
     * @param ascid
     */
    public void setAscid(String ascid) {
        this.ascid = ascid;
    }


    /**
     * Gets the pickPosition value for this Wstype_Order.
     * 
     * @return pickPosition
     */
    public String getPickPosition() {
        return pickPosition;
    }


    /**
     * Sets the pickPosition value for this Wstype_Order.
     * 
     * @param pickPosition
     */
    public void setPickPosition(String pickPosition) {
        this.pickPosition = pickPosition;
    }


    /**
     * Gets the depositPosition value for this Wstype_Order.
     * 
     * @return depositPosition
     */
    public String getDepositPosition() {
        return depositPosition;
    }


    /**
     * Sets the depositPosition value for this Wstype_Order.
     * 
     * @param depositPosition
     */
    public void setDepositPosition(String depositPosition) {
        this.depositPosition = depositPosition;
    }


    /**
     * Gets the carrierId value for this Wstype_Order.
     * 
     * @return carrierId
     */
    public String getCarrierId() {
        return carrierId;
    }


    /**
     * Sets the carrierId value for this Wstype_Order.
     * 
     * @param carrierId
     */
    public void setCarrierId(String carrierId) {
        this.carrierId = carrierId;
    }


    /**
     * Gets the rccDeskId value for this Wstype_Order.
     * 
     * @return rccDeskId
     */
    public String getRccDeskId() {
        return rccDeskId;
    }


    /**
     * Sets the rccDeskId value for this Wstype_Order.
     * 
     * @param rccDeskId
     */
    public void setRccDeskId(String rccDeskId) {
        this.rccDeskId = rccDeskId;
    }


    /**
     * Gets the remark value for this Wstype_Order.
     * 
     * @return remark
     */
    public String getRemark() {
        return remark;
    }


    /**
     * Sets the remark value for this Wstype_Order.
     * 
     * @param remark
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }


    /**
     * Gets the container value for this Wstype_Order.
     * 
     * @return container
     */
    public Wstype_ContainerData getContainer() {
        return container;
    }


    /**
     * Sets the container value for this Wstype_Order.
     * 
     * @param container
     */
    public void setContainer(Wstype_ContainerData container) {
        this.container = container;
    }


    /**
     * Gets the sequenceData value for this Wstype_Order.
     * 
     * @return sequenceData
     */
    public Wstype_OrderSequenceData getSequenceData() {
        return sequenceData;
    }


    /**
     * Sets the sequenceData value for this Wstype_Order.
     * 
     * @param sequenceData
     */
    public void setSequenceData(Wstype_OrderSequenceData sequenceData) {
        this.sequenceData = sequenceData;
    }


    /**
     * Gets the truckPosition value for this Wstype_Order.
     * 
     * @return truckPosition
     */
    public Wstype_TETruckPosition getTruckPosition() {
        return truckPosition;
    }


    /**
     * Sets the truckPosition value for this Wstype_Order.
     * 
     * @param truckPosition
     */
    public void setTruckPosition(Wstype_TETruckPosition truckPosition) {
        this.truckPosition = truckPosition;
    }


    /**
     * Gets the enableOCV value for this Wstype_Order.
     * 
     * @return enableOCV
     */
    public boolean isEnableOCV() {
        return enableOCV;
    }


    /**
     * Sets the enableOCV value for this Wstype_Order.
     * 
     * @param enableOCV
     */
    public void setEnableOCV(boolean enableOCV) {
        this.enableOCV = enableOCV;
    }

    /**
     * Holds the object being compared while equals runs, and is null otherwise. A nested call that
     * comes back to this order through cyclic references hits this guard instead of recursing
     * without end.
     */
    private Object __equalsCalc = null;
    /**
     * Synchronized because the guard field is shared state of this instance. Two orders are equal
     * when each field is equal, or null in both. Nested container, sequenceData and truckPosition
     * use their own equals.
     */
    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof Wstype_Order)) return false;
        Wstype_Order other = (Wstype_Order) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // While an outer comparison runs, a nested call returns true only for the same object the
        // outer call is comparing against, and false for any other.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        _equals = true && 
            ((this.jobId==null && other.getJobId()==null) || 
             (this.jobId!=null &&
              this.jobId.equals(other.getJobId()))) &&
            ((this.moduleid==null && other.getModuleid()==null) || 
             (this.moduleid!=null &&
              this.moduleid.equals(other.getModuleid()))) &&
            ((this.ascid==null && other.getAscid()==null) || 
             (this.ascid!=null &&
              this.ascid.equals(other.getAscid()))) &&
            ((this.pickPosition==null && other.getPickPosition()==null) || 
             (this.pickPosition!=null &&
              this.pickPosition.equals(other.getPickPosition()))) &&
            ((this.depositPosition==null && other.getDepositPosition()==null) || 
             (this.depositPosition!=null &&
              this.depositPosition.equals(other.getDepositPosition()))) &&
            ((this.carrierId==null && other.getCarrierId()==null) || 
             (this.carrierId!=null &&
              this.carrierId.equals(other.getCarrierId()))) &&
            ((this.rccDeskId==null && other.getRccDeskId()==null) || 
             (this.rccDeskId!=null &&
              this.rccDeskId.equals(other.getRccDeskId()))) &&
            ((this.remark==null && other.getRemark()==null) || 
             (this.remark!=null &&
              this.remark.equals(other.getRemark()))) &&
            ((this.container==null && other.getContainer()==null) || 
             (this.container!=null &&
              this.container.equals(other.getContainer()))) &&
            ((this.sequenceData==null && other.getSequenceData()==null) || 
             (this.sequenceData!=null &&
              this.sequenceData.equals(other.getSequenceData()))) &&
            ((this.truckPosition==null && other.getTruckPosition()==null) || 
             (this.truckPosition!=null &&
              this.truckPosition.equals(other.getTruckPosition()))) &&
            this.enableOCV == other.isEnableOCV();
        // The guard must be cleared here, or every later call would take the early return above.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Set during the calculation so that a re-entrant call through a cycle returns 0 instead of
     * recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The hash is 1 plus the sum of the field hashes, and null fields add nothing; int
        // overflow wraps. Addition ignores order, so pickPosition "A" with depositPosition "B"
        // hashes the same as "B" with "A", though the two orders are unequal.
        int _hashCode = 1;
        if (getJobId() != null) {
            _hashCode += getJobId().hashCode();
        }
        if (getModuleid() != null) {
            _hashCode += getModuleid().hashCode();
        }
        if (getAscid() != null) {
            _hashCode += getAscid().hashCode();
        }
        if (getPickPosition() != null) {
            _hashCode += getPickPosition().hashCode();
        }
        if (getDepositPosition() != null) {
            _hashCode += getDepositPosition().hashCode();
        }
        if (getCarrierId() != null) {
            _hashCode += getCarrierId().hashCode();
        }
        if (getRccDeskId() != null) {
            _hashCode += getRccDeskId().hashCode();
        }
        if (getRemark() != null) {
            _hashCode += getRemark().hashCode();
        }
        if (getContainer() != null) {
            _hashCode += getContainer().hashCode();
        }
        if (getSequenceData() != null) {
            _hashCode += getSequenceData().hashCode();
        }
        if (getTruckPosition() != null) {
            _hashCode += getTruckPosition().hashCode();
        }
        // Boolean.hashCode adds 1231 for true and 1237 for false, so an order with every reference
        // null hashes to 1232 or 1238.
        _hashCode += (isEnableOCV() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        __hashCodeCalc = false;
        return _hashCode;
    }

}

package nl.obbedor.aems.types;

import java.io.Serializable;

/**
 * Container data: id, length (ft), weight (kg), height (ft) and door direction. Any reference field may be null.
 */
public class Wstype_ContainerData implements Serializable {
    private String id;
    private int size;
    private int weight;
    private float height;
    private Wstype_TEDoorDirection doorDirection;

    public Wstype_ContainerData() {
    }

    public Wstype_ContainerData(
           String id,
           int size,
           int weight,
           float height,
           Wstype_TEDoorDirection doorDirection) {
           this.id = id;
           this.size = size;
           this.weight = weight;
           this.height = height;
           this.doorDirection = doorDirection;
    }


    /**
     * Gets the id value for this Wstype_ContainerData.
     * 
     * @return id
     */
    public String getId() {
        return id;
    }


    /**
     * Sets the id value for this Wstype_ContainerData.
     * 
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }


    /**
     * Gets the size value for this Wstype_ContainerData.
     * 
     * @return size
     */
    public int getSize() {
        return size;
    }


    /**
     * Sets the size value for this Wstype_ContainerData.
     * 
     * @param size
     */
    public void setSize(int size) {
        this.size = size;
    }


    /**
     * Gets the weight value for this Wstype_ContainerData.
     * 
     * @return weight
     */
    public int getWeight() {
        return weight;
    }


    /**
     * Sets the weight value for this Wstype_ContainerData.
     * 
     * @param weight
     */
    public void setWeight(int weight) {
        this.weight = weight;
    }


    /**
     * Gets the height value for this Wstype_ContainerData.
     * 
     * @return height
     */
    public float getHeight() {
        return height;
    }


    /**
     * Sets the height value for this Wstype_ContainerData.
     * 
     * @param height
     */
    public void setHeight(float height) {
        this.height = height;
    }


    /**
     * Gets the doorDirection value for this Wstype_ContainerData.
     * 
     * @return doorDirection
     */
    public Wstype_TEDoorDirection getDoorDirection() {
        return doorDirection;
    }


    /**
     * Sets the doorDirection value for this Wstype_ContainerData.
     * 
     * @param doorDirection
     */
    public void setDoorDirection(Wstype_TEDoorDirection doorDirection) {
        this.doorDirection = doorDirection;
    }

    /**
     * Re-entry guard for equals. It holds the object under comparison while the fields are
     * compared, so a nested call on this instance answers true only for that same object and does
     * not recurse. It is cleared once the result is known.
     */
    private Object __equalsCalc = null;
    /**
     * Synchronized so that concurrent callers on one instance do not see each other's guard value.
     */
    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof Wstype_ContainerData)) return false;
        Wstype_ContainerData other = (Wstype_ContainerData) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // A null reference field matches only null. Height is compared with float ==, so a NaN
        // height never matches unless both sides are the same object.
        _equals = true && 
            ((this.id==null && other.getId()==null) || 
             (this.id!=null &&
              this.id.equals(other.getId()))) &&
            this.size == other.getSize() &&
            this.weight == other.getWeight() &&
            this.height == other.getHeight() &&
            ((this.doorDirection==null && other.getDoorDirection()==null) || 
             (this.doorDirection!=null &&
              this.doorDirection.equals(other.getDoorDirection())));
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Re-entry guard for hashCode. A nested call on this instance returns 0 instead of recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The hash is a plain sum that wraps on int overflow. Example: with a null id and door
        // direction, size 20, weight 3000 and height 0.0f, the result is 1 + 20 + 3000 + 0 = 3021.
        int _hashCode = 1;
        if (getId() != null) {
            _hashCode += getId().hashCode();
        }
        _hashCode += getSize();
        _hashCode += getWeight();
        _hashCode += Float.valueOf(getHeight()).hashCode();
        if (getDoorDirection() != null) {
            _hashCode += getDoorDirection().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

}

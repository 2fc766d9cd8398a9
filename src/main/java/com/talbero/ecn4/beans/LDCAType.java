package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * LANE Data Capture Control
 * 
 * CMRS -> ECN3 Define a request to capture data from the RFID equipment by the ECN3 and provide captured data through the LDSAType response back to the CMRS.
 * 
 * <p>
 * Java class for LDCAType complex type.
 * 
 * <pre>
 * &lt;complexType name="LDCAType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneControlMessage">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LDCAType", namespace = "http://www.aps-technology.com")
public class LDCAType extends LaneControlMessage implements Serializable {

}

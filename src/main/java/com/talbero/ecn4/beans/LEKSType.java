package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * LANE EOL Keypad Status
 * 
 * ECN3 -> CMRS Define keypad entry information based on the RTDG request (LKTDType) from the CMRS.
 * 
 * <p>
 * Java class for LEKSType complex type.
 * 
 * <pre>
 * &lt;complexType name="LEKSType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneStatusMessage">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LEKSType", namespace = "http://www.aps-technology.com")
public class LEKSType extends LaneStatusMessage implements Serializable {

}

package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * LANE EOL Keypad Control
 * 
 * CMRS -> ECN3 Define a request to allocate a new Lane Keypad session and start monitoring for keypad events within the ECN3 and CMRS will receive keypad updates through the LKSType
 * response message.
 * 
 * <p>
 * Java class for LEKCType complex type.
 * 
 * <pre>
 * &lt;complexType name="LEKCType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneControlMessage">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LEKCType", namespace = "http://www.aps-technology.com")
public class LEKCType extends LaneControlMessage implements Serializable {

}

package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * LANE EOL Flush Control
 * 
 * CMRS -> ECN3 Define a request to flush ECN3 internally cached EOL messages after the EOL responder session ends. The ECN3 caches all EOL entries while EOL responder is alive and is
 * allowed to flush them only after the CMRS issues this message, e.g., to conserve bandwidth. The CMRS response to the flush request is a NULL message (no LEFSType response).
 * 
 * <p>
 * Java class for LEFCType complex type.
 * 
 * <pre>
 * &lt;complexType name="LEFCType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneControlMessage">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LEFCType", namespace = "http://www.aps-technology.com")
public class LEFCType extends LaneControlMessage implements Serializable {

}

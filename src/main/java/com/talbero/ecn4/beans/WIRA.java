/*
 * XML root element WIRA in the aps-technology namespace; it declares no fields of its own, so its
 * content comes entirely from APSEventMessage.
 */
package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "WIRA", namespace = "http://www.aps-technology.com")
public class WIRA
    extends APSEventMessage
    implements Serializable
{


}

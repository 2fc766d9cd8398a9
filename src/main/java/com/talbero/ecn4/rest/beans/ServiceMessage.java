package com.talbero.ecn4.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Root element of a service reply, e.g. {@code <serviceMessage>NONE</serviceMessage>}: the text is
 * "NONE" when the request succeeded and the error text otherwise.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "serviceMessage")
public class ServiceMessage {

    // JAXB allows no element properties beside an @XmlValue field, so adding one makes building
    // the JAXB context fail.
    @XmlValue
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}

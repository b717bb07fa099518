package com.torranor.core.services.finishMultiple;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request body for FinishMultipleSign Execute. The binding is bare, so this object is the whole
 * SOAP body element, which is why it carries its own root element name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "onetimepass"
})
@XmlRootElement(name = "FinishMultipleSign.Execute")
public class FinishMultipleSignExecute {

    // Required marks the element as mandatory in the schema. This class does not check for null
    // before the request is sent.
    @XmlElement(name = "Onetimepass", required = true)
    protected String onetimepass;

    /**
     * Gets the value of the onetimepass property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOnetimepass() {
        return onetimepass;
    }

    /**
     * Sets the value of the onetimepass property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOnetimepass(String value) {
        this.onetimepass = value;
    }

}

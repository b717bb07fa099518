package com.torranor.core.services.sender;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request body for Execute. Fields are bound directly, not through the getters and setters.
 * propOrder fixes the element order on the wire: Onetimepwd, Unsigneddocument, Signatureresult,
 * Signeddocumenttype. Renaming a field means updating this list too.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "onetimepwd",
    "unsigneddocument",
    "signatureresult",
    "signeddocumenttype"
})
@XmlRootElement(name = "DigitalSignReceiver.Execute")
public class DigitalSignReceiverExecute
{

    // The capitalized names in the annotations are what appears in the XML, not the field names.
    // required = true only marks the element as required in the schema; nothing here stops a null
    // value from being set.
    @XmlElement(name = "Onetimepwd", required = true)
    protected String onetimepwd;
    @XmlElement(name = "Unsigneddocument", required = true)
    protected String unsigneddocument;
    @XmlElement(name = "Signatureresult", required = true)
    protected String signatureresult;
    @XmlElement(name = "Signeddocumenttype", required = true)
    protected String signeddocumenttype;

    /**
     * Gets the value of the onetimepwd property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOnetimepwd() {
        return onetimepwd;
    }

    /**
     * Sets the value of the onetimepwd property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOnetimepwd(String value) {
        this.onetimepwd = value;
    }

    /**
     * Gets the value of the unsigneddocument property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUnsigneddocument() {
        return unsigneddocument;
    }

    /**
     * Sets the value of the unsigneddocument property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUnsigneddocument(String value) {
        this.unsigneddocument = value;
    }

    /**
     * Gets the value of the signatureresult property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSignatureresult() {
        return signatureresult;
    }

    /**
     * Sets the value of the signatureresult property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSignatureresult(String value) {
        this.signatureresult = value;
    }

    /**
     * Gets the value of the signeddocumenttype property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSigneddocumenttype() {
        return signeddocumenttype;
    }

    /**
     * Sets the value of the signeddocumenttype property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSigneddocumenttype(String value) {
        this.signeddocumenttype = value;
    }

}

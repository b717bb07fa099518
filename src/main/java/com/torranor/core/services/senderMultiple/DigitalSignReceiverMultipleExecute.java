package com.torranor.core.services.senderMultiple;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request body for Execute on the multiple-document service. It follows the single-document
 * request, but with two separate elements, Userotp and Documentotp, ahead of the rest. propOrder
 * fixes the order on the wire. Renaming a field means updating this list too.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "userotp",
    "documentotp",
    "unsigneddocument",
    "signatureresult",
    "signeddocumenttype"
})
@XmlRootElement(name = "DigitalSignReceiverMultiple.Execute")
public class DigitalSignReceiverMultipleExecute
{

    // The capitalized names in the annotations are the ones in the XML; the field names are not
    // used there. required = true only marks the element as required in the schema; nothing here
    // rejects a null value.
    @XmlElement(name = "Userotp", required = true)
    protected String userotp;
    @XmlElement(name = "Documentotp", required = true)
    protected String documentotp;
    @XmlElement(name = "Unsigneddocument", required = true)
    protected String unsigneddocument;
    @XmlElement(name = "Signatureresult", required = true)
    protected String signatureresult;
    @XmlElement(name = "Signeddocumenttype", required = true)
    protected String signeddocumenttype;

    /**
     * Gets the value of the userotp property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUserotp() {
        return userotp;
    }

    /**
     * Sets the value of the userotp property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUserotp(String value) {
        this.userotp = value;
    }

    /**
     * Gets the value of the documentotp property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDocumentotp() {
        return documentotp;
    }

    /**
     * Sets the value of the documentotp property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDocumentotp(String value) {
        this.documentotp = value;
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

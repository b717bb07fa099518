package com.torranor.core.services.digitalsignature;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper element for the Execute request. FIELD access binds the fields directly, and propOrder
 * fixes the order of the child elements on the wire.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "oneTimePwd",
    "unsignedDocument",
    "signatureResult",
    "signedDocumentType"
})
public class Execute {

    // This is the only element whose name differs from its field (capital O). The other elements
    // take their field names unchanged.
    @XmlElement(name = "OneTimePwd")
    protected String oneTimePwd;
    // A null field is left out of the request rather than sent as an empty element.
    protected String unsignedDocument;
    protected String signatureResult;
    protected String signedDocumentType;

    /**
     * Gets the value of the oneTimePwd property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOneTimePwd() {
        return oneTimePwd;
    }

    /**
     * Sets the value of the oneTimePwd property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOneTimePwd(String value) {
        this.oneTimePwd = value;
    }

    /**
     * Gets the value of the unsignedDocument property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUnsignedDocument() {
        return unsignedDocument;
    }

    /**
     * Sets the value of the unsignedDocument property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUnsignedDocument(String value) {
        this.unsignedDocument = value;
    }

    /**
     * Gets the value of the signatureResult property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSignatureResult() {
        return signatureResult;
    }

    /**
     * Sets the value of the signatureResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSignatureResult(String value) {
        this.signatureResult = value;
    }

    /**
     * Gets the value of the signedDocumentType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSignedDocumentType() {
        return signedDocumentType;
    }

    /**
     * Sets the value of the signedDocumentType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSignedDocumentType(String value) {
        this.signedDocumentType = value;
    }

}

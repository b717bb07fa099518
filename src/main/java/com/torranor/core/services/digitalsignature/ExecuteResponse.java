package com.torranor.core.services.digitalsignature;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper. Its result element becomes the String that Adigitalsignreceiver.execute
 * returns.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExecuteResponse", propOrder = {
    "result"
})
public class ExecuteResponse {

    // Null when the response has no result element.
    protected String result;

    /**
     * Gets the value of the result property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getResult() {
        return result;
    }

    /**
     * Sets the value of the result property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setResult(String value) {
        this.result = value;
    }

}

package com.torranor.core.services.finishMultiple;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bare response body for FinishMultipleSign Execute. The port returns this object itself, so
 * callers read the string through getResult.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "result"
})
@XmlRootElement(name = "FinishMultipleSign.ExecuteResponse")
public class FinishMultipleSignExecuteResponse {

    // The capitalised name Result is what appears on the wire. If it differs from the server's
    // element, the result is not read and stays null.
    @XmlElement(name = "Result", required = true)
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

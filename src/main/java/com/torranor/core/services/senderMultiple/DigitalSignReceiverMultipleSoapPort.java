/*
 * Defines the service contract for the multiple-receiver proxy: a single Execute operation that
 * takes a DigitalSignReceiverMultipleExecute element and returns a
 * DigitalSignReceiverMultipleExecuteResponse.
 */
package com.torranor.core.services.senderMultiple;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * BARE style sends the parameter object directly as the body element
 * DigitalSignReceiverMultiple.Execute; XmlSeeAlso makes ObjectFactory's classes known to JAXB.
 */
@WebService(targetNamespace = "DigitalSignature", name = "DigitalSignReceiverMultipleSoapPort")
@XmlSeeAlso({ObjectFactory.class})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface DigitalSignReceiverMultipleSoapPort
{

    /**
     * 
     * @param parameters
     * @return
     *     returns DigitalSignReceiverMultipleExecuteResponse
     */
    @WebMethod(operationName = "Execute", action = "DigitalSignatureaction/ADIGITALSIGNRECEIVERMULTIPLE.Execute")
    @WebResult(name = "DigitalSignReceiverMultiple.ExecuteResponse", targetNamespace = "DigitalSignature", partName = "parameters")
    public DigitalSignReceiverMultipleExecuteResponse execute(
        @WebParam(partName = "parameters", name = "DigitalSignReceiverMultiple.Execute", targetNamespace = "DigitalSignature")
        DigitalSignReceiverMultipleExecute parameters
    );
}

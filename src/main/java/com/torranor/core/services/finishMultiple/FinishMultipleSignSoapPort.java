/*
 * Declares the typed contract for the finish-multiple-sign SOAP operation, which takes one request
 * object carrying a one-time pass and returns a response object carrying a result string.
 */
package com.torranor.core.services.finishMultiple;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Together with the BARE binding below, the request object itself becomes the message body element
 * instead of being wrapped with other parameters, so each request and reply is a single JAXB type.
 */
@WebService(targetNamespace = "DigitalSignature", name = "FinishMultipleSignSoapPort")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
    // Registers the package ObjectFactory so JAXB knows both the request and response classes.
    ObjectFactory.class
})
public interface FinishMultipleSignSoapPort {


    /**
     * 
     * @param parameters
     * @return
     *     returns com.torranor.core.services.finishMultiple.FinishMultipleSignExecuteResponse
     */
    @WebMethod(operationName = "Execute", action = "DigitalSignatureaction/AFINISHMULTIPLESIGN.Execute")
    @WebResult(name = "FinishMultipleSign.ExecuteResponse", targetNamespace = "DigitalSignature", partName = "parameters")
    public FinishMultipleSignExecuteResponse execute(
        @WebParam(name = "FinishMultipleSign.Execute", targetNamespace = "DigitalSignature", partName = "parameters")
        FinishMultipleSignExecute parameters);

}

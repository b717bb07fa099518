/*
 * Declares the contract the JAX-WS proxy implements: one Execute operation that sends a
 * DigitalSignReceiverExecute element and returns a DigitalSignReceiverExecuteResponse.
 */
package com.torranor.core.services.sender;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * With BARE parameter style, the request object is itself the SOAP body element named
 * DigitalSignReceiver.Execute, not wrapped in an operation element.
 */
@WebService(targetNamespace = "DigitalSignature", name = "DigitalSignReceiverSoapPort")
@XmlSeeAlso({ObjectFactory.class})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface DigitalSignReceiverSoapPort
{

    /**
     * 
     * @param parameters
     * @return
     *     returns DigitalSignReceiverExecuteResponse
     */
    @WebMethod(operationName = "Execute", action = "DigitalSignatureaction/ADIGITALSIGNRECEIVER.Execute")
    @WebResult(name = "DigitalSignReceiver.ExecuteResponse", targetNamespace = "DigitalSignature", partName = "parameters")
    public DigitalSignReceiverExecuteResponse execute(
        @WebParam(partName = "parameters", name = "DigitalSignReceiver.Execute", targetNamespace = "DigitalSignature")
        DigitalSignReceiverExecute parameters
    );
}

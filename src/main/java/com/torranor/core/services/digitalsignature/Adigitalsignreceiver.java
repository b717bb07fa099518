/*
 * Declares the client-side contract for one SOAP operation, Execute, in the DigitalSignature
 * namespace: it sends four strings and receives one string. In the default wrapped style, JAX-WS
 * packs the four arguments into an Execute element and reads the answer from the result child of
 * ExecuteResponse, using the wrapper classes named in the annotations.
 */
package com.torranor.core.services.digitalsignature;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The name attribute is the port type name that JAX-WS matches against the WSDL, so it has to
 * agree with the service descriptor.
 */
@WebService(targetNamespace = "DigitalSignature", name = "adigitalsignreceiver")
@XmlSeeAlso({
    // Listing the ObjectFactory also makes the JAXB context aware of the Execute and
    // ExecuteResponse wrappers that it creates.
    ObjectFactory.class
})
public interface Adigitalsignreceiver {


    /**
     * 
     * @param oneTimePwd
     * @param signatureResult
     * @param signedDocumentType
     * @param unsignedDocument
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "Execute")
    @WebResult(name = "result", targetNamespace = "DigitalSignature")
    @RequestWrapper(localName = "Execute", targetNamespace = "DigitalSignature", className = "com.torranor.core.services.digitalsignature.Execute")
    @ResponseWrapper(localName = "ExecuteResponse", targetNamespace = "DigitalSignature", className = "com.torranor.core.services.digitalsignature.ExecuteResponse")
    public String execute(
        @WebParam(name = "OneTimePwd", targetNamespace = "DigitalSignature")
        String oneTimePwd,
        @WebParam(name = "unsignedDocument", targetNamespace = "DigitalSignature")
        String unsignedDocument,
        @WebParam(name = "signatureResult", targetNamespace = "DigitalSignature")
        String signatureResult,
        @WebParam(name = "signedDocumentType", targetNamespace = "DigitalSignature")
        String signedDocumentType);

}

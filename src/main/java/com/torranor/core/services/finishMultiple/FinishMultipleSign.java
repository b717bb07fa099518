/*
 * Builds JAX-WS client proxies for the FinishMultipleSignSoapPort contract. The built-in WSDL
 * address is parsed once while the class loads. A parse failure is stored rather than thrown, and
 * it surfaces as a WebServiceException from the constructors that depend on that address.
 * Constructors that take a URL skip the built-in address entirely. The port getters return a typed
 * proxy whose execute call sends a request carrying a one-time pass and returns the response
 * object.
 */
package com.torranor.core.services.finishMultiple;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "FinishMultipleSign", targetNamespace = "DigitalSignature", wsdlLocation = "http://localhost:8080/firmaDigital/servlet/afinishmultiplesign?wsdl")
public class FinishMultipleSign
    extends Service
{

    private final static URL FINISHMULTIPLESIGN_WSDL_LOCATION;
    private final static WebServiceException FINISHMULTIPLESIGN_EXCEPTION;
    /**
     * JAX-WS looks up this service name in the WSDL during construction, so a mismatch with the
     * WSDL's service name makes construction fail.
     */
    private final static QName FINISHMULTIPLESIGN_QNAME = new QName("DigitalSignature", "FinishMultipleSign");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://localhost:8080/firmaDigital/servlet/afinishmultiplesign?wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        FINISHMULTIPLESIGN_WSDL_LOCATION = url;
        FINISHMULTIPLESIGN_EXCEPTION = e;
    }

    public FinishMultipleSign() {
        // The built-in location is resolved at this point, so a stored parse failure is thrown
        // here on every default construction.
        super(__getWsdlLocation(), FINISHMULTIPLESIGN_QNAME);
    }

    public FinishMultipleSign(WebServiceFeature... features) {
        super(__getWsdlLocation(), FINISHMULTIPLESIGN_QNAME);
    }

    /**
     * An explicit WSDL URL bypasses the built-in address but still uses the fixed service name.
     */
    public FinishMultipleSign(URL wsdlLocation) {
        super(wsdlLocation, FINISHMULTIPLESIGN_QNAME);
    }

    public FinishMultipleSign(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, FINISHMULTIPLESIGN_QNAME);
    }

    public FinishMultipleSign(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public FinishMultipleSign(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName);
    }

    /**
     * 
     * @return
     *     returns FinishMultipleSignSoapPort
     */
    @WebEndpoint(name = "FinishMultipleSignSoapPort")
    public FinishMultipleSignSoapPort getFinishMultipleSignSoapPort() {
        // The port name ties the proxy to the SOAP binding that the loaded WSDL declares for this
        // port.
        return super.getPort(new QName("DigitalSignature", "FinishMultipleSignSoapPort"), FinishMultipleSignSoapPort.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns FinishMultipleSignSoapPort
     */
    @WebEndpoint(name = "FinishMultipleSignSoapPort")
    public FinishMultipleSignSoapPort getFinishMultipleSignSoapPort(WebServiceFeature... features) {
        return super.getPort(new QName("DigitalSignature", "FinishMultipleSignSoapPort"), FinishMultipleSignSoapPort.class, features);
    }

    private static URL __getWsdlLocation() {
        // When the built-in address could not be parsed, this rethrows the stored exception
        // instead of handing a null location to the superclass.
        if (FINISHMULTIPLESIGN_EXCEPTION!= null) {
            throw FINISHMULTIPLESIGN_EXCEPTION;
        }
        return FINISHMULTIPLESIGN_WSDL_LOCATION;
    }

}

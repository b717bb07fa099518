/*
 * Creates a JAX-WS client for the DigitalSignReceiverMultiple SOAP service. Its WSDL address is
 * parsed once at class load, and any MalformedURLException is kept as a WebServiceException
 * instead of failing initialization. Constructors that take no URL fetch the address through
 * __getWsdlLocation, which throws the saved error at that point. The others use the caller's URL
 * and, optionally, the caller's service QName. The port getters return a proxy of
 * DigitalSignReceiverMultipleSoapPort bound to the DigitalSignReceiverMultipleSoapPort port.
 */
package com.torranor.core.services.senderMultiple;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "DigitalSignReceiverMultiple", targetNamespace = "DigitalSignature", wsdlLocation = "http://localhost:8080/firmaDigital/servlet/adigitalsignreceivermultiple?wsdl")
public class DigitalSignReceiverMultiple extends Service
{

    /**
     * Stays null when parsing fails; exactly one of this field and the exception field below is
     * non-null after the static block.
     */
    private final static URL DIGITALSIGNRECEIVERMULTIPLE_WSDL_LOCATION;
    private final static WebServiceException DIGITALSIGNRECEIVERMULTIPLE_EXCEPTION;
    /**
     * Default service QName, used by every constructor that is not given one.
     */
    private final static QName DIGITALSIGNRECEIVERMULTIPLE_QNAME = new QName("DigitalSignature", "DigitalSignReceiverMultiple");

    static {
        // Assigning through locals keeps each final static written once on both the success and
        // failure paths.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://localhost:8080/firmaDigital/servlet/adigitalsignreceivermultiple?wsdl");
        } catch (MalformedURLException ex) {
            // The checked exception is wrapped so it can be thrown later from a method without a
            // throws clause.
            e = new WebServiceException(ex);
        }
        DIGITALSIGNRECEIVERMULTIPLE_WSDL_LOCATION = url;
        DIGITALSIGNRECEIVERMULTIPLE_EXCEPTION = e;
    }

    public DigitalSignReceiverMultiple() {
        super(__getWsdlLocation(), DIGITALSIGNRECEIVERMULTIPLE_QNAME);
    }

    public DigitalSignReceiverMultiple(WebServiceFeature... features) {
        super(__getWsdlLocation(), DIGITALSIGNRECEIVERMULTIPLE_QNAME);
    }

    /**
     * Skips the built-in address and its stored parse error entirely.
     */
    public DigitalSignReceiverMultiple(URL wsdlLocation) {
        super(wsdlLocation, DIGITALSIGNRECEIVERMULTIPLE_QNAME);
    }

    public DigitalSignReceiverMultiple(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, DIGITALSIGNRECEIVERMULTIPLE_QNAME);
    }

    /**
     * The service QName must name a service defined in the WSDL at wsdlLocation.
     */
    public DigitalSignReceiverMultiple(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public DigitalSignReceiverMultiple(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName);
    }

    /**
     * 
     * @return
     *     returns DigitalSignReceiverMultipleSoapPort
     */
    @WebEndpoint(name = "DigitalSignReceiverMultipleSoapPort")
    public DigitalSignReceiverMultipleSoapPort getDigitalSignReceiverMultipleSoapPort() {
        // Port lookup uses the DigitalSignature namespace; a name not matching the WSDL makes
        // getPort fail.
        return super.getPort(new QName("DigitalSignature", "DigitalSignReceiverMultipleSoapPort"), DigitalSignReceiverMultipleSoapPort.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns DigitalSignReceiverMultipleSoapPort
     */
    @WebEndpoint(name = "DigitalSignReceiverMultipleSoapPort")
    public DigitalSignReceiverMultipleSoapPort getDigitalSignReceiverMultipleSoapPort(WebServiceFeature... features) {
        // The given features are passed to getPort to configure the proxy it returns.
        return super.getPort(new QName("DigitalSignature", "DigitalSignReceiverMultipleSoapPort"), DigitalSignReceiverMultipleSoapPort.class, features);
    }

    /**
     * Throws the saved exception when the built-in URL did not parse; otherwise it returns the
     * parsed URL.
     */
    private static URL __getWsdlLocation() {
        if (DIGITALSIGNRECEIVERMULTIPLE_EXCEPTION!= null) {
            throw DIGITALSIGNRECEIVERMULTIPLE_EXCEPTION;
        }
        return DIGITALSIGNRECEIVERMULTIPLE_WSDL_LOCATION;
    }

}

/*
 * Builds a JAX-WS client for the DigitalSignReceiver SOAP service. The static block parses the
 * default WSDL address once at class load. Constructors pass that address, or one the caller
 * supplies, to Service together with a service QName. The port getters then return a proxy typed
 * to DigitalSignReceiverSoapPort. A parse failure is stored rather than thrown, so class loading
 * succeeds and the error appears only when a constructor relying on the default address runs.
 */
package com.torranor.core.services.sender;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "DigitalSignReceiver", targetNamespace = "DigitalSignature", wsdlLocation = "http://localhost:8080/firmaDigital/servlet/adigitalsignreceiver?wsdl")
public class DigitalSignReceiver extends Service
{

    /**
     * Holds null when the default address fails to parse; the exception field below is set in that
     * case instead.
     */
    private final static URL DIGITALSIGNRECEIVER_WSDL_LOCATION;
    private final static WebServiceException DIGITALSIGNRECEIVER_EXCEPTION;
    /**
     * Constructors that take no QName use this to select the service in the WSDL.
     */
    private final static QName DIGITALSIGNRECEIVER_QNAME = new QName("DigitalSignature", "DigitalSignReceiver");

    static {
        // Locals let each final static be assigned exactly once, whether or not parsing throws.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://localhost:8080/firmaDigital/servlet/adigitalsignreceiver?wsdl");
        } catch (MalformedURLException ex) {
            // Wrapping in the unchecked WebServiceException lets __getWsdlLocation rethrow it
            // later without a throws clause.
            e = new WebServiceException(ex);
        }
        DIGITALSIGNRECEIVER_WSDL_LOCATION = url;
        DIGITALSIGNRECEIVER_EXCEPTION = e;
    }

    public DigitalSignReceiver() {
        super(__getWsdlLocation(), DIGITALSIGNRECEIVER_QNAME);
    }

    public DigitalSignReceiver(WebServiceFeature... features) {
        super(__getWsdlLocation(), DIGITALSIGNRECEIVER_QNAME);
    }

    /**
     * Takes the caller's WSDL address, so the stored default and any saved parse error are
     * bypassed.
     */
    public DigitalSignReceiver(URL wsdlLocation) {
        super(wsdlLocation, DIGITALSIGNRECEIVER_QNAME);
    }

    public DigitalSignReceiver(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, DIGITALSIGNRECEIVER_QNAME);
    }

    public DigitalSignReceiver(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public DigitalSignReceiver(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName);
    }

    /**
     * 
     * @return
     *     returns DigitalSignReceiverSoapPort
     */
    @WebEndpoint(name = "DigitalSignReceiverSoapPort")
    public DigitalSignReceiverSoapPort getDigitalSignReceiverSoapPort() {
        // The port QName must match a port in the WSDL; the returned proxy sends a SOAP request on
        // each execute call.
        return super.getPort(new QName("DigitalSignature", "DigitalSignReceiverSoapPort"), DigitalSignReceiverSoapPort.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns DigitalSignReceiverSoapPort
     */
    @WebEndpoint(name = "DigitalSignReceiverSoapPort")
    public DigitalSignReceiverSoapPort getDigitalSignReceiverSoapPort(WebServiceFeature... features) {
        // Forwards the features to getPort, which configures the returned proxy with them.
        return super.getPort(new QName("DigitalSignature", "DigitalSignReceiverSoapPort"), DigitalSignReceiverSoapPort.class, features);
    }

    /**
     * Rethrows the same saved exception instance on every call, so each constructor without a URL
     * fails once the default address is bad.
     */
    private static URL __getWsdlLocation() {
        if (DIGITALSIGNRECEIVER_EXCEPTION!= null) {
            throw DIGITALSIGNRECEIVER_EXCEPTION;
        }
        return DIGITALSIGNRECEIVER_WSDL_LOCATION;
    }

}

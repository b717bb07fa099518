/*
 * Builds JAX-WS client proxies for the Adigitalsignreceiver contract. A static initializer parses
 * a built-in WSDL address once, at class load, and stores any parsing failure in a constant
 * instead of throwing it. Constructors that take no URL fetch the address through
 * __getWsdlLocation, which rethrows that stored failure. A caller creates the service, optionally
 * with its own WSDL URL or service name, and then asks for the port to get a typed proxy whose
 * execute call goes over SOAP.
 */
package com.torranor.core.services.digitalsignature;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "adigitalsignreceiver_servicesService", targetNamespace = "DigitalSignature", wsdlLocation = "http://localhost:8080/firmaDigital/servlet/adigitalsignreceiver_services.wsdl")
public class AdigitalsignreceiverServicesService
    extends Service
{

    /**
     * This is null exactly when the built-in address failed to parse; in that case the exception
     * constant below is set.
     */
    private final static URL ADIGITALSIGNRECEIVERSERVICESSERVICE_WSDL_LOCATION;
    private final static WebServiceException ADIGITALSIGNRECEIVERSERVICESSERVICE_EXCEPTION;
    private final static QName ADIGITALSIGNRECEIVERSERVICESSERVICE_QNAME = new QName("DigitalSignature", "adigitalsignreceiver_servicesService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://localhost:8080/firmaDigital/servlet/adigitalsignreceiver_services.wsdl");
        } catch (MalformedURLException ex) {
            // Wrapping the checked MalformedURLException in the unchecked WebServiceException lets
            // the static initializer keep it without failing class loading.
            e = new WebServiceException(ex);
        }
        ADIGITALSIGNRECEIVERSERVICESSERVICE_WSDL_LOCATION = url;
        ADIGITALSIGNRECEIVERSERVICESSERVICE_EXCEPTION = e;
    }

    public AdigitalsignreceiverServicesService() {
        // Because the location is resolved here, a bad built-in address shows up as a
        // WebServiceException when the service is constructed, not when the class loads.
        super(__getWsdlLocation(), ADIGITALSIGNRECEIVERSERVICESSERVICE_QNAME);
    }

    public AdigitalsignreceiverServicesService(WebServiceFeature... features) {
        super(__getWsdlLocation(), ADIGITALSIGNRECEIVERSERVICESSERVICE_QNAME);
    }

    /**
     * Passing an explicit WSDL URL avoids the built-in address and any failure stored for it.
     */
    public AdigitalsignreceiverServicesService(URL wsdlLocation) {
        super(wsdlLocation, ADIGITALSIGNRECEIVERSERVICESSERVICE_QNAME);
    }

    public AdigitalsignreceiverServicesService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, ADIGITALSIGNRECEIVERSERVICESSERVICE_QNAME);
    }

    public AdigitalsignreceiverServicesService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public AdigitalsignreceiverServicesService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName);
    }

    /**
     * 
     * @return
     *     returns Adigitalsignreceiver
     */
    @WebEndpoint(name = "adigitalsignreceiverPort")
    public Adigitalsignreceiver getAdigitalsignreceiverPort() {
        // The port QName has to name a port in the loaded WSDL; the proxy returned turns each
        // execute call into a SOAP request.
        return super.getPort(new QName("DigitalSignature", "adigitalsignreceiverPort"), Adigitalsignreceiver.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns Adigitalsignreceiver
     */
    @WebEndpoint(name = "adigitalsignreceiverPort")
    public Adigitalsignreceiver getAdigitalsignreceiverPort(WebServiceFeature... features) {
        return super.getPort(new QName("DigitalSignature", "adigitalsignreceiverPort"), Adigitalsignreceiver.class, features);
    }

    private static URL __getWsdlLocation() {
        // The same stored exception instance is thrown on every call, so each construction after a
        // parse failure fails the same way.
        if (ADIGITALSIGNRECEIVERSERVICESSERVICE_EXCEPTION!= null) {
            throw ADIGITALSIGNRECEIVERSERVICESSERVICE_EXCEPTION;
        }
        return ADIGITALSIGNRECEIVERSERVICESSERVICE_WSDL_LOCATION;
    }

}

/*
 * STAND-IN for the application server's SOAP receiver services. It publishes, on 127.0.0.1, the
 * four services whose clients the project holds, through the project's own interfaces and JAX-WS
 * Endpoint. Each received signature is checked against the one-time password, verified with the
 * project's own ServerSideSign (CA certificate and, for plain signatures, signer certificate from
 * the command line) and written to the output folder.
 */
package com.torranor.stubs;

import com.torranor.core.services.digitalsignature.Adigitalsignreceiver;
import com.torranor.core.services.finishMultiple.FinishMultipleSignExecute;
import com.torranor.core.services.finishMultiple.FinishMultipleSignExecuteResponse;
import com.torranor.core.services.finishMultiple.FinishMultipleSignSoapPort;
import com.torranor.core.services.sender.DigitalSignReceiverExecute;
import com.torranor.core.services.sender.DigitalSignReceiverExecuteResponse;
import com.torranor.core.services.sender.DigitalSignReceiverSoapPort;
import com.torranor.core.services.senderMultiple.DigitalSignReceiverMultipleExecute;
import com.torranor.core.services.senderMultiple.DigitalSignReceiverMultipleExecuteResponse;
import com.torranor.core.services.senderMultiple.DigitalSignReceiverMultipleSoapPort;
import com.torranor.core.utils.Codecs;
import com.torranor.serverSide.ServerSideSign;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

public class ReceiverServer {

    public static final String WRONG_PASSWORD = "Wrong one-time password";

    private final String oneTimePassword;
    private final String caCertificate;
    private final String signerCertificate;
    private final File outputDir;
    private final List<Endpoint> endpoints = new ArrayList<>();
    private int received = 0;

    public ReceiverServer(String oneTimePassword, String caCertificate, String signerCertificate, File outputDir) {
        this.oneTimePassword = oneTimePassword;
        this.caCertificate = caCertificate;
        this.signerCertificate = signerCertificate;
        this.outputDir = outputDir;
    }

    /** Usage: ReceiverServer port one-time-password ca-cert output-dir [signer-cert] */
    public static void main(String[] args) {
        ReceiverServer server = new ReceiverServer(args[1], args[2], args.length > 4 ? args[4] : "", new File(args[3]));
        server.publish(Integer.parseInt(args[0]));
        System.out.println("Receiver listening on http://127.0.0.1:" + args[0]
                + "/{adigitalsignreceiver,adigitalsignreceiver_services,adigitalsignreceivermultiple,afinishmultiplesign}");
    }

    public void publish(int port) {
        String base = "http://127.0.0.1:" + port + "/";
        endpoints.add(Endpoint.publish(base + "adigitalsignreceiver", new Single()));
        endpoints.add(Endpoint.publish(base + "adigitalsignreceiver_services", new Native()));
        endpoints.add(Endpoint.publish(base + "adigitalsignreceivermultiple", new Multiple()));
        endpoints.add(Endpoint.publish(base + "afinishmultiplesign", new Finish()));
    }

    public void stop() {
        endpoints.forEach(Endpoint::stop);
    }

    /**
     * Checks the password, verifies the signature and stores the result as
     * output-dir/N-name.signed (the signed document, or the plain signature).
     */
    synchronized String receive(String otp, String name, String unsigned64, String signature64, String type) {
        if (!oneTimePassword.equals(otp)) {
            return WRONG_PASSWORD;
        }
        String result = new ServerSideSign().verifyDigitalSignatureEncodedIn64(type, caCertificate, "", "",
                signerCertificate, unsigned64, signature64, false, new Date());
        if ("OK".equals(result)) {
            try {
                outputDir.mkdirs();
                Files.write(new File(outputDir, ++received + "-" + name + ".signed").toPath(),
                        Codecs.base64Decode64(signature64, "UTF-8"));
            } catch (Exception ex) {
                return ex.getMessage();
            }
        }
        return result;
    }

    synchronized String finish(String otp) {
        return oneTimePassword.equals(otp) && received > 0 ? "OK" : "ERROR";
    }

    @WebService(endpointInterface = "com.torranor.core.services.sender.DigitalSignReceiverSoapPort",
            targetNamespace = "DigitalSignature", serviceName = "DigitalSignReceiver", portName = "DigitalSignReceiverSoapPort")
    public class Single implements DigitalSignReceiverSoapPort {
        public DigitalSignReceiverExecuteResponse execute(DigitalSignReceiverExecute parameters) {
            DigitalSignReceiverExecuteResponse response = new DigitalSignReceiverExecuteResponse();
            response.setResult(receive(parameters.getOnetimepwd(), "document", parameters.getUnsigneddocument(),
                    parameters.getSignatureresult(), parameters.getSigneddocumenttype()));
            return response;
        }
    }

    @WebService(endpointInterface = "com.torranor.core.services.digitalsignature.Adigitalsignreceiver",
            targetNamespace = "DigitalSignature", serviceName = "adigitalsignreceiver_servicesService", portName = "adigitalsignreceiverPort")
    public class Native implements Adigitalsignreceiver {
        public String execute(String oneTimePwd, String unsignedDocument, String signatureResult, String signedDocumentType) {
            return receive(oneTimePwd, "document", unsignedDocument, signatureResult, signedDocumentType);
        }
    }

    @WebService(endpointInterface = "com.torranor.core.services.senderMultiple.DigitalSignReceiverMultipleSoapPort",
            targetNamespace = "DigitalSignature", serviceName = "DigitalSignReceiverMultiple", portName = "DigitalSignReceiverMultipleSoapPort")
    public class Multiple implements DigitalSignReceiverMultipleSoapPort {
        public DigitalSignReceiverMultipleExecuteResponse execute(DigitalSignReceiverMultipleExecute parameters) {
            DigitalSignReceiverMultipleExecuteResponse response = new DigitalSignReceiverMultipleExecuteResponse();
            response.setResult(receive(parameters.getUserotp(), parameters.getDocumentotp(), parameters.getUnsigneddocument(),
                    parameters.getSignatureresult(), parameters.getSigneddocumenttype()));
            return response;
        }
    }

    @WebService(endpointInterface = "com.torranor.core.services.finishMultiple.FinishMultipleSignSoapPort",
            targetNamespace = "DigitalSignature", serviceName = "FinishMultipleSign", portName = "FinishMultipleSignSoapPort")
    public class Finish implements FinishMultipleSignSoapPort {
        public FinishMultipleSignExecuteResponse execute(FinishMultipleSignExecute parameters) {
            FinishMultipleSignExecuteResponse response = new FinishMultipleSignExecuteResponse();
            response.setResult(finish(parameters.getOnetimepass()));
            return response;
        }
    }
}

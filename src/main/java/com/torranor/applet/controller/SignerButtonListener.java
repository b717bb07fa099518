/*
 * Handles the Sign button by asking for a certificate file or token and its password, listing the
 * certificates found, and letting the user pick one when there are several. Each document held by
 * AppletPanel is then signed through the controller. Each signature and its unsigned document,
 * both Base64-encoded, go to one of three SOAP receivers, chosen by the multiple-sign flag, a
 * non-empty multiple endpoint and the native flag. In multiple mode the server's verdict for each
 * document is collected by friendly name and shown in a table, then a finish service is called
 * with the user's one-time password; otherwise each verdict is shown at once. After the last
 * document the listener cleans up, then either exits the JVM when standalone or calls into the
 * page and stops the applet when embedded.
 */
package com.torranor.applet.controller;

import com.torranor.applet.GXCDigitalSignApplet;
import com.torranor.applet.ui.AppletPanel;
import com.torranor.applet.ui.CertificateDialog;
import com.torranor.applet.ui.MessageDialog;
import com.torranor.applet.ui.TableDialog;
import com.torranor.core.configuration.Configuration;
import com.torranor.core.controller.GXCDigitalSignController;
import com.torranor.core.digitalSign.VisibleSignatureType;
import com.torranor.core.digitalSign.exceptions.DocumentSignException;
import com.torranor.core.digitalSign.exceptions.TokenErrorCode;
import com.torranor.core.digitalSign.exceptions.TokenLoadException;
import com.torranor.core.digitalSign.signerStrategy.KeyStoreCetificateBean;
import com.torranor.core.services.digitalsignature.Adigitalsignreceiver;
import com.torranor.core.services.digitalsignature.AdigitalsignreceiverServicesService;
import com.torranor.core.services.finishMultiple.FinishMultipleSign;
import com.torranor.core.services.finishMultiple.FinishMultipleSignExecute;
import com.torranor.core.services.finishMultiple.FinishMultipleSignExecuteResponse;
import com.torranor.core.services.finishMultiple.FinishMultipleSignSoapPort;
import com.torranor.core.services.sender.DigitalSignReceiver;
import com.torranor.core.services.sender.DigitalSignReceiverExecute;
import com.torranor.core.services.sender.DigitalSignReceiverExecuteResponse;
import com.torranor.core.services.sender.DigitalSignReceiverSoapPort;
import com.torranor.core.services.senderMultiple.DigitalSignReceiverMultiple;
import com.torranor.core.services.senderMultiple.DigitalSignReceiverMultipleExecute;
import com.torranor.core.services.senderMultiple.DigitalSignReceiverMultipleExecuteResponse;
import com.torranor.core.services.senderMultiple.DigitalSignReceiverMultipleSoapPort;
import com.torranor.core.utils.Codecs;
import com.torranor.core.utils.Utils;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

import netscape.javascript.JSObject;

import org.icepdf.core.util.Library;

/**
 * All settings are fixed at construction; docsMessages is the only field that changes, filled
 * during a click and read by finishSign.
 */
public class SignerButtonListener implements ActionListener {

    /**
     * Parent for the fallback option panes, and the component whose cursor shows the wait state
     * during a click.
     */
    private Container contentPane;
    private GXCDigitalSignController controller;
    /**
     * When true, single-document results go through the Adigitalsignreceiver port with its
     * endpoint overridden, instead of the DigitalSignReceiver port.
     */
    private boolean nativeWS;
    private String algorithmName;
    private String signType;
    private String oneTimePassWord;
    private String[] docsOTP;
    /**
     * Both docsOTP and docsFriendlyName are indexed by the value AppletPanel.getSelectedIndexes
     * gives for a document, not by signing order.
     */
    private String[] docsFriendlyName;
    /**
     * Service addresses without a query; "?WSDL" is appended when building each client.
     */
    private String digitalSignReceiverLocation;
    /**
     * An empty string here sends results to the single-document receiver even in multiple mode.
     */
    private String digitalSignMultipleLocation;
    /**
     * An empty string skips the finish call and shows the plain signed dialog instead.
     */
    private String digitalSignFinishLocation;
    private boolean useToken;
    private Boolean includeCertificate;
    private String strReferenceTag;
    private int pdfCertificationLevel;
    /**
     * Must be the exact name of a VisibleSignatureType constant, or valueOf throws and the click
     * ends in an error dialog.
     */
    private String visibleSignature;
    private Boolean appletEmbedded;
    private Boolean digitalSignMultiple;
    /**
     * Linked map, so the result table lists documents in signing order.
     */
    private Map<String, String> docsMessages;
    /**
     * Set only when embedded, together with browserWindow; only the embedded branch of finishSign
     * reads either.
     */
    private JApplet japplet;
    private JSObject browserWindow;

    public SignerButtonListener(Container contentPane, GXCDigitalSignController controller, boolean nativeWS,
            final String algorithmName,
            final String signType, final String oneTimePassWord, String[] docsOTP, String[] docsFriendlyName,
            String digitalSignReceiverLocation,
            String digitalSignMultipleLocation,
            String digitalSignFinishLocation,
            boolean useToken, boolean includeCertificate, String strReferenceTag, int pdfCertificationLevel,
            String visibleSignature,
            boolean appletEmbedded,
            boolean digitalSignMultiple,
            JApplet japplet) {
        this.contentPane = contentPane;
        this.controller = controller;
        this.nativeWS = nativeWS;
        this.algorithmName = algorithmName;
        this.signType = signType;
        this.oneTimePassWord = oneTimePassWord;
        this.docsOTP = docsOTP;
        this.docsFriendlyName = docsFriendlyName;
        this.digitalSignReceiverLocation = digitalSignReceiverLocation;
        this.digitalSignMultipleLocation = digitalSignMultipleLocation;
        this.digitalSignFinishLocation = digitalSignFinishLocation;
        this.useToken = useToken;
        this.includeCertificate = includeCertificate;
        this.strReferenceTag = strReferenceTag;
        this.pdfCertificationLevel = pdfCertificationLevel;
        this.visibleSignature = visibleSignature;
        this.appletEmbedded = appletEmbedded;
        this.digitalSignMultiple = digitalSignMultiple;
        this.docsMessages = new LinkedHashMap<>();
        if (appletEmbedded) {
            this.browserWindow = (JSObject) japplet.getAppletContext();
            this.japplet = japplet;
        }

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        contentPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // The first argument is the negation of useToken; the boolean result returned by run
            // decides whether anything is signed.
            CertificateDialog dialog = new CertificateDialog(!useToken, true);
            Boolean result = dialog.run();

            // On any result but true nothing is signed and only the finally block runs.
            if (result) {
                String certificate = dialog.getCertificateFileName();
                String password = dialog.getCertificatePassword();
                List<KeyStoreCetificateBean> certificates = null;
                // Retry while the user supplies another token driver; stop on a wrong PIN
                while (certificates == null) {
                    try {
                        certificates = controller.listCertificates(certificate, password);
                    } catch (TokenLoadException tex) {
                        // A wrong PIN ends the loop without offering another driver, leaving
                        // certificates null.
                        if (tex.getErrorCode() == TokenErrorCode.CKR_PIN_INCORRECT) {
                            Logger.getLogger(GXCDigitalSignApplet.class.getName()).
                                    log(Level.SEVERE, Configuration.getInstance().getMessage("PASSWORD_TOKEN_ERROR"));
                            JOptionPane.showMessageDialog(contentPane, Configuration.getInstance().getMessage("PASSWORD_TOKEN_ERROR"), "Error", JOptionPane.ERROR_MESSAGE);
                        } else {
                            // Any other token error asks for a driver; true retries the listing
                            // with the same file name and password, false leaves the loop.
                            if (controller.askTokenDriver(contentPane)) {
                                continue;
                            }
                        }
                        break;
                    }
                }
                if (certificates == null) {
                    // Reached after a wrong PIN or a declined driver prompt; no document is signed
                    // and finishSign does not run.
                    controller.removeLastTokenDriver();
                } else {
                    KeyStoreCetificateBean cert = null;
                    VisibleSignatureType visibleSignatureType = VisibleSignatureType.valueOf(this.visibleSignature);
                    // CUSTOM placement is signed as AT_THE_END.
                    if (visibleSignatureType == VisibleSignatureType.CUSTOM) {
                        visibleSignatureType = VisibleSignatureType.AT_THE_END;
                    }
                    // With an empty list cert stays null, so nothing is signed, finishSign is
                    // skipped and the applet stays open.
                    if (certificates.size() > 1) {
                        cert = controller.selectCertificate(contentPane, certificates);
                    } else if (certificates.size() == 1) {
                        cert = certificates.get(0);
                    }
                    if (cert != null) {
                        controller.setCertificate(cert);
                        // The two lists are read as parallel: the k-th document pairs with
                        // selectedIndexes.get(k - 1).
                        List<byte[]> docsToSign = AppletPanel.getDocsToSign();
                        List<Integer> selectedIndexes = AppletPanel.getSelectedIndexes();
                        // Counts documents attempted; after the increment it is the 1-based
                        // position of the current document.
                        int signed = 0;
                        for (byte[] documentoFirmar : docsToSign) {
                            byte[] signatureResult = controller.sign(documentoFirmar, certificate, password, pdfCertificationLevel,
                                    algorithmName, visibleSignatureType, -1, -1.0F, -1.0F, includeCertificate, strReferenceTag);
                            signed++;
                            // The strategy is closed right after the last signature, before its
                            // result is sent; the finally block closes it again.
                            if (signed == docsToSign.size()) {
                                controller.closeSignerStrategy();
                            }
                            // A null signature sends nothing and records no message, so in
                            // multiple mode that document is missing from the table.
                            if (signatureResult != null) {
                                String responseResult;
                                // Example: with digitalSignMultiple true and a non-empty multiple
                                // location the multiple receiver is used; with an empty location
                                // nativeWS picks between the two single receivers.
                                if (digitalSignMultiple && !this.digitalSignMultipleLocation.equals("")) {
                                    DigitalSignReceiverMultiple service = new DigitalSignReceiverMultiple(new URL(this.digitalSignMultipleLocation
                                            + "?WSDL"));
                                    DigitalSignReceiverMultipleSoapPort digitalSignReceiverSoapPort = service.getDigitalSignReceiverMultipleSoapPort();
                                    DigitalSignReceiverMultipleExecute parameters = new DigitalSignReceiverMultipleExecute();
                                    parameters.setSigneddocumenttype(signType);
                                    // Both byte arrays are Base64-encoded and then decoded as
                                    // UTF-8 text, since the services take strings.
                                    parameters.setUnsigneddocument(new String(Codecs.base64Encode(documentoFirmar), StandardCharsets.UTF_8));
                                    parameters.setSignatureresult(new String(Codecs.base64Encode(signatureResult), StandardCharsets.UTF_8));
                                    parameters.setUserotp(oneTimePassWord);
                                    // Example: selectedIndexes [1, 3], second document, signed =
                                    // 2, selectedIndexes.get(1) = 3, so docsOTP[3] is sent.
                                    parameters.setDocumentotp(docsOTP[selectedIndexes.get(signed - 1)]);
                                    DigitalSignReceiverMultipleExecuteResponse response = digitalSignReceiverSoapPort.execute(parameters);
                                    responseResult = response.getResult();
                                } else {

                                    if (!nativeWS) {
                                        DigitalSignReceiver service = new DigitalSignReceiver(new URL(this.digitalSignReceiverLocation
                                                + "?WSDL"));
                                        DigitalSignReceiverSoapPort digitalSignReceiverSoapPort = service.getDigitalSignReceiverSoapPort();
                                        DigitalSignReceiverExecute parameters = new DigitalSignReceiverExecute();
                                        parameters.setSigneddocumenttype(signType);
                                        parameters.setUnsigneddocument(new String(Codecs.base64Encode(documentoFirmar), StandardCharsets.UTF_8));
                                        parameters.setSignatureresult(new String(Codecs.base64Encode(signatureResult), StandardCharsets.UTF_8));
                                        parameters.setOnetimepwd(oneTimePassWord);
                                        DigitalSignReceiverExecuteResponse response = digitalSignReceiverSoapPort.execute(parameters);
                                        responseResult = response.getResult();
                                    } else {
                                        AdigitalsignreceiverServicesService serviceNative = new AdigitalsignreceiverServicesService(new URL(this.digitalSignReceiverLocation
                                                + "?WSDL"));
                                        Adigitalsignreceiver digitalSignReceiverSoapPortNative = serviceNative.getAdigitalsignreceiverPort();
                                        BindingProvider bp = (BindingProvider) digitalSignReceiverSoapPortNative;
                                        // Standard JAX-WS override: calls go to the configured
                                        // address itself rather than whatever address the fetched
                                        // WSDL declares.
                                        bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, this.digitalSignReceiverLocation);
                                        responseResult = digitalSignReceiverSoapPortNative.execute(oneTimePassWord,
                                                new String(Codecs.base64Encode(documentoFirmar), StandardCharsets.UTF_8), new String(Codecs.base64Encode(signatureResult), StandardCharsets.UTF_8),
                                                signType);

                                    }

                                }

                                // Only the exact, case-sensitive text OK counts as success; null
                                // or any other reply is a validation failure.
                                if (responseResult != null && responseResult.equals("OK")) {
                                    if (digitalSignMultiple) {
                                        // A duplicate friendly name replaces the earlier entry's
                                        // message while keeping its place in the map.
                                        this.docsMessages.put(docsFriendlyName[selectedIndexes.get(signed - 1)], Configuration.getInstance().getMessage("SIGNED"));
                                    } else {
                                        this.showSignedDialog();
                                    }
                                } else {
                                    // The server's reply, when present, is appended after a space
                                    // to the configured error text.
                                    String message = Configuration.getInstance().getMessage("SERVER_VALIDATION_ERROR");
                                    if (responseResult != null) {
                                        message = message + " " + responseResult;
                                    }
                                    if (digitalSignMultiple) {
                                        this.docsMessages.put(docsFriendlyName[selectedIndexes.get(signed - 1)], message);
                                    } else {
                                        this.showErrorDialog(message);
                                    }
                                }
                            }
                            // finishSign runs once, after the last document, whatever its result.
                            if (signed == docsToSign.size()) {
                                this.finishSign();
                            }
                        }
                    }

                }
            }
        } catch (Exception ex) {
            // Any exception from listing, signing or the services aborts the remaining documents
            // and skips finishSign, so the applet neither exits nor stops.
            Logger.getLogger(GXCDigitalSignApplet.class.getName()).log(Level.SEVERE, null, ex);
            showErrorDialog(ex.getMessage());
        } finally {
            // The signer strategy is closed however signing ended, so the next Sign opens the key
            // store or token given then.
            try {
                controller.closeSignerStrategy();
            } catch (DocumentSignException ex) {
                Logger.getLogger(GXCDigitalSignApplet.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Restores the cursor set at the start of the click.
            contentPane.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Runs once after the last document: shows multiple-sign results and calls the finish service,
     * then releases resources and ends the session.
     */
    private void finishSign() {
        try {

            if (digitalSignMultiple) {
                // The table is shown before the finish call, so the user sees per-document
                // verdicts first.
                this.showTableDialog(this.docsMessages);
                this.finishMultipleSign();
            }
        } catch (MalformedURLException | DocumentSignException | WebServiceException ex) {
            Logger.getLogger(GXCDigitalSignApplet.class.getName()).log(Level.SEVERE, null, ex);
            showErrorDialog(ex.getMessage());
        }

        // Matches PDF in any letter case, for example pdf or Pdf, before shutting down the PDF
        // library's thread pool.
        if (this.signType.toUpperCase().contains("PDF")) {
            Library.shutdownThreadPool();
        }
        Utils.cleanDirectory();
        if (!appletEmbedded) {
            // System.exit does not return, so in standalone mode the button call below and the
            // finally block of actionPerformed never run.
            System.exit(0);
        } else {
            // The page must define GXC_DigitalSign_UC.onSignFinish; after it runs the applet is
            // stopped.
            this.browserWindow.eval("GXC_DigitalSign_UC.onSignFinish();");
            this.japplet.stop();

        }
        // Reached only when embedded; the button is disabled so it cannot start another round.
        AppletPanel.buttonSetEnabled(false);
    }

    /**
     * Sends the one-time password to the finish service and shows its reply; with no finish
     * location it only shows the signed dialog.
     */
    private void finishMultipleSign() throws MalformedURLException, DocumentSignException {
        if (!this.digitalSignFinishLocation.equals("")) {
            FinishMultipleSign finishService = new FinishMultipleSign(new URL(this.digitalSignFinishLocation
                    + "?WSDL"));
            FinishMultipleSignSoapPort finishServiceSoapPort = finishService.getFinishMultipleSignSoapPort();
            FinishMultipleSignExecute finishParameters = new FinishMultipleSignExecute();
            finishParameters.setOnetimepass(oneTimePassWord);
            FinishMultipleSignExecuteResponse finishResponse = finishServiceSoapPort.execute(finishParameters);
            String finishResponseResult = finishResponse.getResult();
            // Null or ERROR shows the configured finish error; OK shows the configured success
            // text; any other reply is shown verbatim as information.
            if (finishResponseResult != null && !finishResponseResult.equals("ERROR")) {
                if (!finishResponseResult.equals("OK")) {
                    showInformationDialog(finishResponseResult);
                } else {
                    showInformationDialog(Configuration.getInstance().getMessage("SERVER_FINISH_OK"));
                }
            } else {
                String message = Configuration.getInstance().getMessage("SERVER_FINISH_ERROR");

                showErrorDialog(message);
            }
        } else {
            showSignedDialog();
        }
    }

    /**
     * Shows the message in a MessageDialog, falling back to a plain option pane with the failure's
     * own message if that dialog throws.
     */
    private void showErrorDialog(String errorMessage) {
        try {

            MessageDialog errorDialog = new MessageDialog(errorMessage, JOptionPane.ERROR_MESSAGE);
            errorDialog.run();
        } catch (DocumentSignException excep) {
            Logger.getLogger(GXCDigitalSignApplet.class.getName()).log(Level.SEVERE, null, excep);
            JOptionPane.showMessageDialog(contentPane, excep.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same fallback pattern as showErrorDialog, using the configured SIGNED text.
     */
    private void showSignedDialog() {
        try {
            MessageDialog signedDialog = new MessageDialog(Configuration.getInstance().getMessage("SIGNED"), JOptionPane.INFORMATION_MESSAGE);
            signedDialog.run();
        } catch (DocumentSignException excep) {
            Logger.getLogger(GXCDigitalSignApplet.class.getName()).log(Level.SEVERE, null, excep);
            JOptionPane.showMessageDialog(contentPane, excep.getMessage(), "Error", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Same fallback pattern, for arbitrary information text such as a finish-service reply.
     */
    private void showInformationDialog(String message) {
        try {
            MessageDialog informationDialog = new MessageDialog(message, JOptionPane.INFORMATION_MESSAGE);
            informationDialog.run();
        } catch (DocumentSignException excep) {
            Logger.getLogger(GXCDigitalSignApplet.class.getName()).log(Level.SEVERE, null, excep);
            JOptionPane.showMessageDialog(contentPane, excep.getMessage(), "Error", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Catches any exception, so a failure of the table never stops finishSign from reaching the
     * finish call.
     */
    private void showTableDialog(Map<String, String> map) {
        try {
            TableDialog tdialog = new TableDialog(map);
            tdialog.run();
        } catch (Exception excep) {
            Logger.getLogger(GXCDigitalSignApplet.class.getName()).log(Level.SEVERE, null, excep);
            JOptionPane.showMessageDialog(contentPane, excep.getMessage(), "Error", JOptionPane.INFORMATION_MESSAGE);
        }
    }
}

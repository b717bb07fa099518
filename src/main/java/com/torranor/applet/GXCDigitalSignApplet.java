/*
 * Starts the signing applet: init turns the page's applet parameters into logging, locale,
 * token-library and display settings, loads a DigitalSign implementation by class name, wraps it
 * in the applet controller and hands all of it to an AppletPanel that fills the content pane. Each
 * init failure, including a bad SIGN_TYPE or MULTIPLE_DOC_SDT value, falls into one catch that
 * logs it and shows an error dialog. init starts the icepdf thread pool only for a sign type whose
 * name contains PDF, and destroy shuts it down under the same test.
 */
package com.torranor.applet;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.torranor.applet.controller.GXCDigitalSignAppletController;
import com.torranor.applet.ui.AppletPanel;
import com.torranor.applet.ui.MessageDialog;
import com.torranor.core.configuration.Configuration;
import com.torranor.core.controller.GXCDigitalSignController;
import com.torranor.core.digitalSign.DigitalSign;
import com.torranor.core.utils.Log;
import com.torranor.core.utils.Utils;

import java.awt.Container;
import java.net.URL;
import java.util.logging.Level;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.xml.bind.DatatypeConverter;

import org.icepdf.core.util.Library;

public class GXCDigitalSignApplet extends JApplet {

    public GXCDigitalSignApplet() {
        super();
    }

    @Override
    public void init() {
        try {
            // ALL, INFO and SEVERE match ignoring case; a missing LOG_LEVEL or any other value,
            // such as WARNING, gives OFF.
            String logLevel = getParameter("LOG_LEVEL");
            if (logLevel == null) {
                logLevel = "OFF";
            }
            Level level;
            if (logLevel.equalsIgnoreCase("ALL")) {
                level = Level.ALL;
            } else if (logLevel.equalsIgnoreCase("INFO")) {
                level = Level.INFO;
            } else if (logLevel.equalsIgnoreCase("SEVERE")) {
                level = Level.SEVERE;
            } else {
                level = Level.OFF;
            }
            // The logger is created here, ahead of the steps below that log; a missing LOG_FILE is
            // passed on as an empty string.
            String logFile = getParameter("LOG_FILE");
            if (logFile == null) {
                logFile = "";
            }
            Log.createInstance(level, logFile);
            Log.getInstance().log(Level.INFO, "Applet Version 2.2");

            super.init();

            // Runs before the no-argument Configuration.getInstance calls below, and is skipped
            // when LANGUAGE_LOCALE is missing or empty.
            if (getParameter("LANGUAGE_LOCALE") != null
                    && !getParameter("LANGUAGE_LOCALE").equals("")) {
                Configuration
                        .getInstance(getParameter("LANGUAGE_LOCALE"));
            }

            // parseBoolean is true only for "true" in any letter case, so a missing WSNative gives
            // false; USE_TOKEN and the other boolean parameters below read the same way.
            boolean nativeWS = Boolean.parseBoolean(getParameter("WSNative"));

            // The signing implementation is loaded by name from the SIGN_TYPE parameter
            String signType = getParameter("SIGN_TYPE");
            // SIGN_TYPE names a class relative to com.torranor.core. It is loaded without running
            // static initializers, and asSubclass throws ClassCastException unless it extends
            // DigitalSign.
            Class<? extends DigitalSign> digitalSignClass = Class.forName("com.torranor.core." + signType,
                    false, GXCDigitalSignApplet.class.getClassLoader()).asSubclass(DigitalSign.class);
            // newInstance needs an accessible no-argument constructor; a missing or unknown
            // SIGN_TYPE already fails in forName and, like any error here, ends in the catch
            // below.
            DigitalSign digitalSign = digitalSignClass.newInstance();

            GXCDigitalSignController controller = new GXCDigitalSignAppletController(digitalSign);

            // The match ignores case and accepts PDF anywhere in the class name.
            if (signType.toUpperCase().contains("PDF")) {
                Library.initializeThreadPool();
            }
            // MULTIPLE_DOC_SDT is Base64 text whose decoded bytes, read in the platform default
            // charset, must form a JSON array; anything else throws and aborts init.
            String multipleSDT = new String(DatatypeConverter.parseBase64Binary(getParameter("MULTIPLE_DOC_SDT")));
            JsonArray jsonArray = new JsonParser().parse(multipleSDT).getAsJsonArray();
            
            String oneTimePassWord = getParameter("DIGITAL_SIGN_RECEIVER_ONE_TIME_PASSWORD");
            String digitalSignReceiverLocation = getParameter("DIGITAL_SIGN_RECEIVER");
            String digitalSignMultipleLocation = getParameter("DIGITAL_SIGN_MULTIPLE");
            String digitalSignFinishLocation = getParameter("DIGITAL_SIGN_FINISH");

            String fontName = getParameter("FONT_NAME");
            String fontSize = getParameter("FONT_SIZE");
            Boolean useToken = Boolean.parseBoolean(getParameter("USE_TOKEN"));

            // A bad or missing TOKEN_LIST URL is only logged; loading the temporary token
            // libraries below still runs.
            try {
                Configuration.getInstance().addTokenPKCS11LibrariesFromURL(new URL(getParameter("TOKEN_LIST")));
            } catch (Exception ex) {
                Log.getInstance().log(Level.SEVERE, "TOKEN_LIST Error loading: " + getParameter("TOKEN_LIST"));
                Log.getInstance().logStackTrace(ex);
            }
            Configuration.getInstance().loadTempTokenPKCS11Libraries();

            Utils.cleanDirectory();

            boolean includeCertificate = Boolean.parseBoolean(getParameter("XML_INCLUDE_CERTIFICATE"));
            String strReferenceTag = getParameter("XML_REFERENCE_TAG");

            // A missing or non-numeric PDF_CERTIFICATION_LEVEL falls back to 1, so "2" gives 2 and
            // "x" gives 1.
            int pdfCertificationLevel;
            try {
                pdfCertificationLevel = Integer.parseInt(getParameter("PDF_CERTIFICATION_LEVEL"));
            } catch (Exception ex) {
                pdfCertificationLevel = 1;
            }
            
            String visibleSignature;
            try {
                visibleSignature = getParameter("VISIBLE_SIGNATURE");
            } catch (Exception ex) {
                visibleSignature = "NONE";
            }

            Boolean showSave = Boolean.parseBoolean(getParameter("PDF_SHOW_SAVE_BUTTON"));
            Boolean showPrint = Boolean.parseBoolean(getParameter("PDF_SHOW_PRINT_BUTTON"));

            // EMBEDDED_APPLET defaults to true only when absent; when present, any value other
            // than "true" in some letter case, such as "yes", gives false.
            boolean appletEmbedded;
            if(getParameter("EMBEDDED_APPLET") == null){
                appletEmbedded = true;
            } else {
                appletEmbedded = Boolean.parseBoolean(getParameter("EMBEDDED_APPLET"));
            }
             
            Container contentPane = super.getContentPane();
            // The panel receives the controller, the parsed document array and every setting
            // above, with SHA512 fixed as the hash name, plus this applet.
            new AppletPanel(
                    contentPane,
                    controller,
                    nativeWS,
                    "SHA512",
                    signType,
                    jsonArray,
                    oneTimePassWord,
                    digitalSignReceiverLocation,
                    digitalSignMultipleLocation,
                    digitalSignFinishLocation,
                    fontName,
                    fontSize,
                    useToken,
                    includeCertificate,
                    strReferenceTag, 
                    pdfCertificationLevel, 
                    visibleSignature, 
                    showSave, 
                    showPrint, 
                    appletEmbedded,
                    this);
        } catch (Exception ex) {
            // Reached by any exception in init; the error text comes from the APPLET_LOAD_ERROR
            // message, and if even that step fails a plain dialog shows the second exception's
            // message.
            Log.getInstance().log(Level.SEVERE, ex.getLocalizedMessage());
            Log.getInstance().logStackTrace(ex);

            try {
                String error = Configuration.getInstance().getMessage("APPLET_LOAD_ERROR");
                MessageDialog errorDialog = new MessageDialog(error, JOptionPane.ERROR_MESSAGE);
                errorDialog.run();
            } catch (Exception e) {
                Log.getInstance().log(Level.SEVERE, e.getLocalizedMessage());
                Log.getInstance().logStackTrace(e);
                JOptionPane.showMessageDialog(null,
                        e.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Repeats init's PDF test; String.valueOf turns a missing SIGN_TYPE into the text "null", so
     * the check does not throw.
     */
    @Override
    public void destroy() {
        // The icepdf thread pool that init started for a PDF sign type ends with the applet.
        if (String.valueOf(getParameter("SIGN_TYPE")).toUpperCase().contains("PDF")) {
            Library.shutdownThreadPool();
        }
        super.destroy();
    }

}

package com.torranor.applet;

import static com.torranor.applet.AppletDriver.find;
import static com.torranor.applet.AppletDriver.message;
import static com.torranor.applet.AppletDriver.onEdt;
import static com.torranor.applet.AppletDriver.press;
import static com.torranor.applet.AppletDriver.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torranor.applet.ui.CertificateDialog;
import com.torranor.core.configuration.Configuration;
import com.torranor.core.utils.OSDetector;
import com.torranor.stubs.ReceiverServer;
import com.torranor.testutil.SoftHsmToken;
import com.torranor.testutil.TestPki;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The applet with USE_TOKEN=true against the SoftHSM2 token and the receiver stand-in. */
public class TokenAppletTest {

    private static final String FAMILY = OSDetector.getOSFamily();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SoftHsmToken token;
    private GXCDigitalSignApplet applet;
    private ReceiverServer receiver;
    private File received;
    private File tempTokens;
    private byte[] tempTokensBefore;

    @Before
    public void setUp() throws Exception {
        token = SoftHsmToken.get();
        // Configuration is a singleton: a new instance drops token entries that earlier applets added.
        Configuration.getInstance("en");
        tempTokens = new File(Configuration.getTempDirectory(), "Tokens.properties");
        tempTokensBefore = tempTokens.exists() ? Files.readAllBytes(tempTokens.toPath()) : null;
        received = tmp.newFolder("received");
    }

    @After
    public void tearDown() throws Exception {
        if (receiver != null) {
            receiver.stop();
        }
        AppletDriver.disposeAll();
        if (tempTokensBefore == null) {
            tempTokens.delete();
        } else {
            Files.write(tempTokens.toPath(), tempTokensBefore);
        }
        Configuration.getInstance("en");
    }

    /** A bad TOKEN_LIST is only logged: the applet loads and signs with the listed SoftHSM2 library. */
    @Test
    public void signsWithTheTokenPinAndTheReceiverVerifiesTheSignature() throws Exception {
        start(18551, "no url");
        sign(SoftHsmToken.PIN);
        awaitSigned();
        assertEquals(1, received.list().length);
    }

    @Test
    public void aWrongPinShowsPasswordTokenErrorAndSignsNothing() throws Exception {
        start(18552, null);
        sign("0000");
        JOptionPane error = pane("PASSWORD_TOKEN_ERROR");
        answer(error, JOptionPane.OK_OPTION);
        assertEquals(0, received.list().length);
    }

    /**
     * The TOKEN_LIST file points the SoftHSM2 entry at a missing library, so no library loads a
     * token and the applet asks for a driver.
     */
    @Test
    public void withNoTokenItAsksForADriverDropsARefusedOneAndRetriesWithTheChosenOne() throws Exception {
        File list = tmp.newFile("Tokens.properties");
        Files.write(list.toPath(), (FAMILY + "_SoftHSM2=" + new File(tmp.getRoot(), "missing.so").getPath()).getBytes());
        start(18553, list.toURI().toString());

        sign(SoftHsmToken.PIN);
        chooseDriver(tmp.newFile("fake-driver.so"));
        JOptionPane again = pane("ASK_SELECT_TOKEN_QUESETION");
        assertTrue(tempTokens().containsKey(FAMILY + "_fake_driver"));
        answer(again, msg("ASK_SELECT_TOKEN_NO"));
        assertEquals(null, tempTokens().get(FAMILY + "_fake_driver"));
        assertEquals(0, received.list().length);

        sign(SoftHsmToken.PIN);
        chooseDriver(new File(SoftHsmToken.LIBRARY));
        awaitSigned();
        assertEquals(SoftHsmToken.LIBRARY, tempTokens().get(FAMILY + "_libsofthsm2"));
        assertEquals(1, received.list().length);
    }

    private void start(int port, String tokenList) throws Exception {
        File pdf = tmp.newFile("doc.pdf");
        Files.write(pdf.toPath(), TestPki.pdf("Token"));
        receiver = new ReceiverServer("pw", token.caPem.getPath(), "", received);
        receiver.publish(port);
        Properties parameters = AppletDriver.parameters("digitalSign.PDFDigitalSign", "http://127.0.0.1:" + port + "/", pdf);
        parameters.setProperty("USE_TOKEN", "true");
        if (tokenList != null) {
            parameters.setProperty("TOKEN_LIST", tokenList);
        }
        applet = new AppletDriver(parameters).startApplet();
    }

    /** Clicks Sign and answers the dialog, which must show the PIN field only. */
    private void sign(String pin) throws Exception {
        press(applet, msg("SIGN"));
        Window dialog = window(w -> w instanceof CertificateDialog);
        List<JTextField> fields = find(dialog, JTextField.class);
        assertEquals(1, fields.size());
        assertTrue(fields.get(0) instanceof JPasswordField);
        onEdt(() -> fields.get(0).setText(pin));
        press(dialog, msg("OK"));
    }

    private void chooseDriver(File library) throws Exception {
        answer(pane("ASK_SELECT_TOKEN_QUESETION"), msg("ASK_SELECT_TOKEN_YES"));
        JFileChooser chooser = find(window(w -> !find(w, JFileChooser.class).isEmpty()), JFileChooser.class).get(0);
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(library);
            chooser.approveSelection();
        });
    }

    private void awaitSigned() throws Exception {
        assertEquals(msg("SIGNED"), message());
        onEdt(() -> {
        });
    }

    private JOptionPane pane(String key) throws Exception {
        Window dialog = window(w -> find(w, JOptionPane.class).stream().anyMatch(p -> msg(key).equals(p.getMessage())));
        return find(dialog, JOptionPane.class).get(0);
    }

    /** Closes the option pane with the value and waits until the sign action has gone on. */
    private void answer(JOptionPane pane, Object value) throws Exception {
        SwingUtilities.invokeLater(() -> pane.setValue(value));
        onEdt(() -> {
        });
    }

    private Properties tempTokens() throws Exception {
        Properties properties = new Properties();
        try (InputStream is = new FileInputStream(tempTokens)) {
            properties.load(is);
        }
        return properties;
    }

    private static String msg(String key) {
        try {
            return Configuration.getInstance().getMessage(key);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}

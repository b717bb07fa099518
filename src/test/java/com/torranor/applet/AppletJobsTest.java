package com.torranor.applet;

import static com.torranor.applet.AppletDriver.find;
import static com.torranor.applet.AppletDriver.message;
import static com.torranor.applet.AppletDriver.onEdt;
import static com.torranor.applet.AppletDriver.press;
import static com.torranor.applet.AppletDriver.sign;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torranor.applet.ui.CheckListItem;
import com.torranor.core.configuration.Configuration;
import com.torranor.stubs.ReceiverServer;
import com.torranor.testutil.TestPki;
import com.torranor.testutil.TestPki.Entity;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.apache.pdfbox.examples.signature.SigUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The applet's jobs, run in the host stand-in against the receiver stand-in. */
public class AppletJobsTest {

    /**
     * These class names are passed as SIGN_TYPE to choose how the documents are signed.
     */
    private static final String PDF = "digitalSign.PDFDigitalSign";
    private static final String XML = "digitalSign.XMLDigitalSign";
    private static final String TEXT = "digitalSign.PlainTextDigitalSign";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * These files are built once in makeFiles and shared by every test, because generating keys
     * and documents is costly.
     */
    private static File onePdf, twoPdf, xmlA, xmlB, xmlC, text, keyStore, bothKeyStore, caPem, signerPem;

    /**
     * These fields are replaced for each test in startReceiver and run.
     */
    private ReceiverServer receiver;
    private File received;
    private String base;
    private AppletDriver host;

    @BeforeClass
    public static void makeFiles() throws Exception {
        Entity ca = TestPki.ca("Applet CA");
        // Both signers come from one CA, so the receiver can verify either of them against caPem.
        Entity one = ca.issue("Signer One", KeyUsage.digitalSignature);
        Entity two = ca.issue("Signer Two", KeyUsage.digitalSignature);
        keyStore = TestPki.keyStore(tmp.newFile("one.p12"), "PKCS12", "secret", one);
        // This store holds two entries, so signing with it makes the applet offer a certificate
        // chooser.
        bothKeyStore = TestPki.keyStore(tmp.newFile("both.p12"), "PKCS12", "secret", one, two);
        caPem = TestPki.pem(tmp.newFile("ca.pem"), ca.cert);
        // The receiver is given this signer PEM together with the CA PEM in startReceiver.
        signerPem = TestPki.pem(tmp.newFile("one.pem"), one.cert);
        onePdf = write("one.pdf", TestPki.pdf("First"));
        twoPdf = write("two.pdf", TestPki.pdf("Page 1", "Page 2"));
        xmlA = write("a.xml", "<invoice><number>1</number><total>10</total></invoice>".getBytes());
        xmlB = write("b.xml", "<invoice><number>2</number></invoice>".getBytes());
        xmlC = write("c.xml", "<invoice><number>3</number></invoice>".getBytes());
        text = write("text.txt", "Plain text to sign".getBytes());
    }

    private static File write(String name, byte[] data) throws Exception {
        return Files.write(tmp.newFile(name).toPath(), data).toFile();
    }

    @Before
    public void startReceiver() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port. The socket is closed at once so that
        // the receiver can publish on that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // A new folder per test keeps receivedNames limited to what this test sent.
        received = tmp.newFolder();
        receiver = new ReceiverServer("pw", caPem.getPath(), signerPem.getPath(), received);
        receiver.publish(port);
        base = "http://127.0.0.1:" + port + "/";
    }

    @After
    public void stop() throws Exception {
        receiver.stop();
        // Windows that are left open would otherwise be found by the next test's window searches.
        AppletDriver.disposeAll();
        // This asks for the English configuration again, because the language test runs in Spanish
        // while the other tests compare English texts.
        Configuration.getInstance("en");
    }

    private Container run(Properties parameters) throws Exception {
        // Previous dialogs are closed before starting, so that window() cannot match a window from
        // an earlier run in the same test.
        AppletDriver.disposeAll();
        host = new AppletDriver(parameters);
        return host.startApplet().getContentPane();
    }

    private Container run(String signType, File... documents) throws Exception {
        return run(AppletDriver.parameters(signType, base, documents));
    }

    private static String pageCount(Container applet) {
        // The page counter label reads, for example, "of 2" for a two-page PDF, and "none" means
        // no such label is showing.
        return find(applet, JLabel.class).stream().map(JLabel::getText).filter(t -> t != null && t.matches("of \\d+"))
                .findFirst().orElse("none");
    }

    private static String shownText(Container applet) {
        return find(applet, JTextArea.class).get(0).getText();
    }

    private static JButton signButton(Container applet) {
        return find(applet, JButton.class).get(0);
    }

    private static boolean[] ticks(Container applet) {
        // The first JList is the document list. Each of its elements is a CheckListItem whose
        // selection is the tick.
        JList<?> list = find(applet, JList.class).get(0);
        boolean[] ticks = new boolean[list.getModel().getSize()];
        for (int index = 0; index < ticks.length; index++) {
            ticks[index] = ((CheckListItem) list.getModel().getElementAt(index)).isSelected();
        }
        return ticks;
    }

    /**
     * A click is simulated as a MOUSE_CLICKED event 5 pixels inside the row's cell, dispatched on
     * the event thread like a real click.
     */
    private static void click(Container applet, int row) throws Exception {
        JList<?> list = find(applet, JList.class).get(0);
        onEdt(() -> {
            Rectangle cell = list.getCellBounds(row, row);
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    cell.x + 5, cell.y + 5, 1, false));
        });
    }

    private List<String> receivedNames() {
        // File.list has no defined order, so the names are sorted before comparison.
        String[] names = received.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void loadsAndShowsEachKindOfDocument() throws Exception {
        // onePdf has a single page.
        assertEquals("of 1", pageCount(run(PDF, onePdf)));

        Container applet = run(PDF, onePdf, twoPdf);
        // With two documents the applet shows the first one, which has one page, and nothing is
        // ticked yet, so signing stays disabled.
        assertEquals("of 1", pageCount(applet));
        assertEquals("[one.pdf, two.pdf]", find(applet, JList.class).get(0).getModel().toString().replace("\n", ""));
        assertArrayEquals(new boolean[]{false, false}, ticks(applet));
        assertFalse(signButton(applet).isEnabled());

        assertEquals(new String(Files.readAllBytes(xmlA.toPath())), shownText(run(XML, xmlA)));
        applet = run(XML, xmlB, xmlA);
        // The first document in the parameters is shown, here xmlB even though xmlA comes second.
        assertEquals(new String(Files.readAllBytes(xmlB.toPath())), shownText(applet));
        assertEquals(2, ticks(applet).length);
        assertEquals("Plain text to sign", shownText(run(TEXT, text)));

        Properties broken = AppletDriver.parameters(PDF, base, onePdf);
        // The document list is replaced with a value that the test expects the applet to fail to
        // load.
        broken.setProperty("MULTIPLE_DOC_SDT", "bm90IGpzb24=");
        // The applet is started on its own thread, which is not joined, so that this thread can
        // find and close the error dialog.
        new Thread(new AppletDriver(broken)::start).start();
        assertEquals("The document could not be loaded for signing.", message());
    }

    @Test
    public void aClickShowsAndTicksTheDocumentAndSelectAllTicksEvery() throws Exception {
        Container applet = run(PDF, onePdf, twoPdf);
        // Clicking row 1 both shows two.pdf, which has two pages, and ticks it, which enables
        // signing.
        click(applet, 1);
        assertEquals("of 2", pageCount(applet));
        assertArrayEquals(new boolean[]{false, true}, ticks(applet));
        assertTrue(signButton(applet).isEnabled());
        click(applet, 1);
        assertArrayEquals(new boolean[]{false, false}, ticks(applet));
        assertFalse(signButton(applet).isEnabled());
        press(applet, "Select all");
        // An empty task on the event thread waits until the doClick queued by press has run,
        // before the ticks are read.
        onEdt(() -> { });
        assertArrayEquals(new boolean[]{true, true}, ticks(applet));
        assertTrue(signButton(applet).isEnabled());
    }

    /** Also the embedded ending (A7): the page's callback, then the applet stops signing. */
    @Test
    public void signsOneDocumentWithTheChosenCertificateOfAPkcs12File() throws Exception {
        Container applet = run(PDF, onePdf);
        // Choosing Signer Two from the two-entry store also returns the chooser's list, which must
        // name both signers.
        List<String> listed = sign(applet, "Sign", bothKeyStore, "secret", "Signer Two");
        assertEquals(2, listed.size());
        assertTrue(listed.toString(), listed.stream().anyMatch(c -> c.contains("Signer One")));
        assertEquals("The document was signed.", message());
        assertEquals(Arrays.asList("1-document.signed"), receivedNames());
        try (PDDocument signed = PDDocument.load(new File(received, "1-document.signed"))) {
            assertTrue(signed.getLastSignatureDictionary().getName().contains("Signer Two"));
        }
        // Pending event-thread work is flushed first, so the page callback has been recorded
        // before it is checked.
        onEdt(() -> { });
        assertEquals(Arrays.asList("GXC_DigitalSign_UC.onSignFinish();"), host.evaluated);
        assertFalse(signButton(applet).isEnabled());
    }

    @Test
    public void aRejectedSignatureShowsTheServersTextThroughTheNativeService() throws Exception {
        Properties parameters = AppletDriver.parameters(TEXT, base, text);
        parameters.setProperty("WSNative", "true");
        parameters.setProperty("DIGITAL_SIGN_RECEIVER", base + "adigitalsignreceiver_services");
        // A wrong one-time password makes the receiver reject the upload, so its text must appear
        // in the message and nothing is stored.
        parameters.setProperty("DIGITAL_SIGN_RECEIVER_ONE_TIME_PASSWORD", "wrong");
        sign(run(parameters), "Sign", keyStore, "secret", null);
        assertEquals("The server rejected the signature. " + ReceiverServer.WRONG_PASSWORD, message());
        assertEquals(0, received.list().length);
    }

    @Test
    public void standaloneEndsTheProgramAfterTheLastDocument() throws Exception {
        Properties parameters = AppletDriver.parameters(TEXT, base, text);
        parameters.setProperty("EMBEDDED_APPLET", "false");
        File file = tmp.newFile();
        try (OutputStream os = new FileOutputStream(file)) {
            parameters.store(os, null);
        }
        String java = System.getProperty("java.home") + "/bin/java";
        // The applet runs in a child JVM, because in standalone mode it ends the process. The
        // export opens the JDK's PKCS#11 package to the class path code.
        Process child = new ProcessBuilder(java, "--add-exports", "jdk.crypto.cryptoki/sun.security.pkcs11=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), AppletDriver.class.getName(), file.getPath(),
                keyStore.getPath(), "secret").inheritIO().start();
        // If the child is still running after twice WAIT, destroyForcibly returns a non-null
        // process and the assertion fails as "still running".
        assertTrue("still running", child.waitFor(AppletDriver.WAIT * 2, TimeUnit.MILLISECONDS) || child.destroyForcibly() == null);
        // AppletDriver.main exits with 2 only after waiting WAIT, so exit code 0 shows that the
        // applet ended the program itself after the last document.
        assertEquals(0, child.exitValue());
        assertEquals(Arrays.asList("1-document.signed"), receivedNames());
    }

    @Test
    public void signsEachTickedDocumentWithItsOwnOneTimePasswordThenFinishes() throws Exception {
        Container applet = run(XML, xmlA, xmlB, xmlC);
        // Rows 0 and 2 are ticked, so only a.xml and c.xml are signed.
        click(applet, 0);
        click(applet, 2);
        sign(applet, "Sign", keyStore, "secret", null);
        Window results = AppletDriver.window(Window.class, JTable.class);
        JTable table = find(results, JTable.class).get(0);
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            rows.add(table.getValueAt(row, 0) + ": " + table.getValueAt(row, 1));
        }
        assertEquals(Arrays.asList("a.xml: The document was signed.", "c.xml: The document was signed."), rows);
        press(results, "OK");
        assertEquals("The signing was finished.", message());
        // The stored names carry each document's own one-time password, otp-0 and otp-2, in
        // signing order.
        assertEquals(Arrays.asList("1-otp-0.signed", "2-otp-2.signed"), receivedNames());
    }

    @Test
    public void signatureParametersReachThePdfAndXmlSignatures() throws Exception {
        Properties parameters = AppletDriver.parameters(PDF, base, twoPdf);
        // AT_THE_END places the signature box on the last page, which is index 1 for the two-page
        // document.
        parameters.setProperty("VISIBLE_SIGNATURE", "AT_THE_END");
        parameters.setProperty("PDF_CERTIFICATION_LEVEL", "1");
        sign(run(parameters), "Sign", keyStore, "secret", null);
        assertEquals("The document was signed.", message());
        try (PDDocument signed = PDDocument.load(new File(received, "1-document.signed"))) {
            // Certification level 1 must appear as MDP permission 1 in the signed PDF.
            assertEquals(1, SigUtils.getMDPPermission(signed));
            PDSignatureField field = (PDSignatureField) signed.getDocumentCatalog().getAcroForm().getFields().get(0);
            PDAnnotationWidget box = field.getWidgets().get(0);
            assertEquals(1, signed.getPages().indexOf(box.getPage()));
            assertTrue(box.getRectangle().getWidth() > 0 && box.getRectangle().getHeight() > 0);
        }

        parameters = AppletDriver.parameters(XML, base, xmlA);
        parameters.setProperty("XML_REFERENCE_TAG", "total");
        parameters.setProperty("XML_INCLUDE_CERTIFICATE", "true");
        // The receiver and its folder are kept from the PDF signing above, so this upload is
        // stored as the second file.
        sign(run(parameters), "Sign", keyStore, "secret", null);
        assertEquals("The document was signed.", message());
        String signed = new String(Files.readAllBytes(new File(received, "2-document.signed").toPath()));
        // The referenced element must get an id and be signed through a same-document reference to
        // it.
        assertTrue(signed, signed.contains("<total id=\"total\">") && signed.contains("<Reference URI=\"#total\">"));
        assertTrue(signed.contains("<X509Certificate>"));
    }

    @Test
    public void logsToTheLogFileAndShowsTheChosenLanguage() throws Exception {
        File log = new File(tmp.getRoot(), "applet.log");
        Properties parameters = AppletDriver.parameters(TEXT, base, text);
        parameters.setProperty("LOG_LEVEL", "INFO");
        parameters.setProperty("LOG_FILE", log.getPath());
        parameters.setProperty("LANGUAGE_LOCALE", "es");
        // A Spanish locale must change the sign button's text, and INFO logging must reach the
        // file given in LOG_FILE.
        assertEquals("Firmar", signButton(run(parameters)).getText());
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Applet Version 2.2"));
    }
}

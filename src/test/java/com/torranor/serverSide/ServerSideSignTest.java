package com.torranor.serverSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.torranor.applet.controller.GXCDigitalSignAppletController;
import com.torranor.core.configuration.Configuration;
import com.torranor.core.digitalSign.PDFDigitalSign;
import com.torranor.core.digitalSign.SignInformationBeanCollection;
import com.torranor.core.digitalSign.exceptions.DocumentSignException;
import com.torranor.testutil.TestPki;
import com.torranor.testutil.TestPki.Entity;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerSideSignTest {

    private static final String PDF = "digitalSign.PDFDigitalSign";
    private static final String XML = "digitalSign.XMLDigitalSign";
    private static final String PLAIN = "digitalSign.PlainTextDigitalSign";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Entity ca;
    private static Entity signer;
    private static File caFile;
    private static File signerFile;
    private static File p12;
    private static File jks;
    private static File pdf;
    private static File xml;
    private static File txt;
    private final ServerSideSign sss = new ServerSideSign();

    @BeforeClass
    public static void makeKeysAndDocuments() throws Exception {
        ca = TestPki.ca("Test CA");
        signer = ca.issue("Signer", KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
        caFile = TestPki.pem(tmp.newFile("ca.pem"), ca.cert);
        signerFile = TestPki.pem(tmp.newFile("signer.pem"), signer.cert);
        p12 = TestPki.keyStore(tmp.newFile("signer.p12"), "PKCS12", "secret", signer);
        jks = TestPki.keyStore(tmp.newFile("signer.jks"), "JKS", "secret", signer);
        pdf = write("doc.pdf", TestPki.pdf("Page one", "Page two"));
        xml = write("doc.xml", "<order><data>42</data><note>hi</note></order>".getBytes(StandardCharsets.UTF_8));
        txt = write("doc.txt", "plain text".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void english() throws Exception {
        Configuration.getInstance("en");
    }

    private static File write(String name, byte[] data) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static String message(String key) throws Exception {
        return Configuration.getInstance().getMessage(key);
    }

    private String sign(String type, File keyStore, File document) {
        File out = new File(tmp.getRoot(), "out-" + System.nanoTime());
        assertEquals("OK", sss.signDocument(type, keyStore.getPath(), "secret", "", document.getPath(), out.getPath()));
        return out.getPath();
    }

    private String verify(String type, String signed, Date date) {
        return sss.verifyDigitalSignature(type, caFile.getPath(), "", "", signerFile.getPath(), "", signed, false, date);
    }

    /** A trust store, password "trust", whose alias "ca" holds the CA certificate. */
    private static File trustStore(String name) throws Exception {
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", ca.cert);
        File trust = tmp.newFile(name);
        try (java.io.OutputStream os = Files.newOutputStream(trust.toPath())) {
            trustStore.store(os, "trust".toCharArray());
        }
        return trust;
    }

    private static String b64(File file) throws Exception {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void signsAPdfWithAPkcs12FileAndVerifiesItAgainstTheCa() throws Exception {
        String signed = sign(PDF, p12, pdf);
        assertEquals("OK", sss.verifyDigitalSignature(PDF, caFile.getPath(), "", "", "", "", signed, false, new Date()));
    }

    @Test
    public void signsAndVerifiesEveryTypeFromFilesAndBase64() throws Exception {
        assertEquals("OK", verify(XML, sign(XML, jks, xml), new Date()));
        String signature = sign(PLAIN, p12, txt);
        assertEquals("OK", sss.verifyDigitalSignature(PLAIN, caFile.getPath(), "", "", signerFile.getPath(),
                txt.getPath(), signature, false, new Date()));

        for (String type : new String[]{PDF, XML}) {
            String[] out = new String[1];
            assertEquals("OK", sss.signDocumentEncodedIn64(type, jks.getPath(), "secret", "", b64(type == PDF ? pdf : xml), out));
            assertEquals("OK", sss.verifyDigitalSignatureEncodedIn64(type, caFile.getPath(), "", "", signerFile.getPath(),
                    "", out[0], false, new Date()));
        }
        String[] out = new String[1];
        assertEquals("OK", sss.signDocumentEncodedIn64(PLAIN, p12.getPath(), "secret", "", b64(txt), out));
        assertEquals("OK", sss.verifyDigitalSignatureEncodedIn64(PLAIN, caFile.getPath(), "", "", signerFile.getPath(),
                b64(txt), out[0], false, new Date()));
        assertNotEquals("OK", sss.verifyDigitalSignatureEncodedIn64(PLAIN, caFile.getPath(), "", "", signerFile.getPath(),
                Base64.getEncoder().encodeToString("other text".getBytes()), out[0], false, new Date()));
    }

    @Test
    public void verifiesAgainstTheCaOfATrustStore() throws Exception {
        File trust = trustStore("trust.p12");
        String signed = sign(PDF, p12, pdf);
        assertEquals("OK", sss.verifyDigitalSignatureTrustStore(PDF, trust.getPath(), "trust", "ca", "", "", "",
                "", signed, false, new Date()));
        assertEquals("OK", sss.verifyDigitalSignatureTrustStoreEncodedIn64(PDF, trust.getPath(), "trust", "ca", "", "",
                "", "", b64(new File(signed)), false, new Date()));
        assertEquals(message("CERTIFICATE_NOT_TRUSTED"), sss.verifyDigitalSignatureTrustStore(PDF, trust.getPath(),
                "trust", "nobody", "", "", "", "", signed, false, new Date()));
    }

    @Test
    public void tellsTheSignerOfADocumentOrCertificate() throws Exception {
        String issuer = ca.cert.getSubjectX500Principal().getName();
        String subject = signer.cert.getSubjectX500Principal().getName();
        String signedPdf = sign(PDF, p12, pdf);
        assertEquals(subject, sss.getSignerInformation(PDF, signedPdf).getSubjectDN());
        assertEquals(issuer, sss.getSignerInformation(PDF, signedPdf).getIssuerDN());
        assertEquals(subject, sss.getSignerInformationEncodedIn64(PDF, b64(new File(signedPdf))).getSubjectDN());
        assertEquals(subject, sss.getSignerInformation(signerFile.getPath()).getSubjectDN());
        sss.setIncludeXmlSignerCertificate(true);
        assertEquals(subject, sss.getSignerInformation(XML, sign(XML, p12, xml)).getSubjectDN());
        assertEquals("", sss.getSignerInformation(PDF, pdf.getPath()).getSubjectDN());
        File two = TestPki.keyStore(tmp.newFile("alias.p12"), "PKCS12", "secret", signer, ca.issue("Second", KeyUsage.digitalSignature));
        String bySecond = new File(tmp.getRoot(), "second.pdf").getPath();
        assertEquals("OK", sss.signDocument(PDF, two.getPath(), "secret", "signer1", pdf.getPath(), bySecond));
        assertTrue(sss.getSignerInformation(PDF, bySecond).getSubjectDN().contains("CN=Second"));
    }

    @Test
    public void listsEachSignatureOfAPdfSignedTwice() throws Exception {
        Entity otherCa = TestPki.ca("Other CA");
        File stranger = TestPki.keyStore(tmp.newFile("stranger.p12"), "PKCS12", "secret",
                otherCa.issue("Stranger", KeyUsage.digitalSignature));
        File twice = new File(sign(PDF, stranger, new File(sign(PDF, p12, pdf))));
        File trust = trustStore("trust2.p12");

        SignInformationBeanCollection[] results = {
            sss.getSignsInformation(PDF, caFile.getPath(), "", twice.getPath()),
            sss.getSignsInformationEncodedIn64(PDF, caFile.getPath(), "", b64(twice)),
            sss.getSignsInformationTrustStore(PDF, trust.getPath(), "trust", "ca", "", twice.getPath()),
            sss.getSignsInformationTrustStoreEncodedIn64(PDF, trust.getPath(), "trust", "ca", "", b64(twice))};
        for (SignInformationBeanCollection signs : results) {
            assertEquals(2, signs.count());
            assertTrue(signs.item(0).isValid());
            assertTrue(signs.item(0).getCertificateInformationBean().getSubjectDN().contains("CN=Signer"));
            assertFalse(signs.item(1).isValid());
            assertEquals(message("CERTIFICATE_NOT_TRUSTED"), signs.item(1).getDetails());
            assertTrue(signs.item(1).getSignDate().getTime() >= signs.item(0).getSignDate().getTime());
        }
        SignInformationBeanCollection none = sss.getSignsInformation(PDF, caFile.getPath(), "", pdf.getPath());
        assertEquals(message("NO_SIGNATURE_ELEMENT_ERROR"), none.item(0).getDetails());

        // The signing time is optional: a signature dictionary without it is listed with no date.
        byte[] undated = Files.readAllBytes(new File(sign(PDF, p12, pdf)).toPath());
        Matcher time = Pattern.compile("/M \\(D:[^)]*\\)").matcher(new String(undated, StandardCharsets.ISO_8859_1));
        assertTrue(time.find());
        Arrays.fill(undated, time.start(), time.end(), (byte) ' ');
        SignInformationBeanCollection signs = sss.getSignsInformation(PDF, caFile.getPath(), "", write("undated.pdf", undated).getPath());
        assertEquals(1, signs.count());
        assertTrue(signs.item(0).getCertificateInformationBean().getSubjectDN().contains("CN=Signer"));
        assertEquals(null, signs.item(0).getSignDate());
    }

    @Test
    public void aCertifiedPdfAllowsNoChangesAndNoFurtherSignature() throws Exception {
        assertTrue(sss.pdfAllowsChanges(pdf.getPath()));
        assertTrue(sss.pdfAllowsChangesEncodedIn64(b64(pdf)));
        sss.setPdfCertificationLevel(1);
        File certified = new File(sign(PDF, p12, pdf));
        assertEquals("OK", verify(PDF, certified.getPath(), new Date()));
        assertFalse(sss.pdfAllowsChanges(certified.getPath()));
        assertFalse(sss.pdfAllowsChangesEncodedIn64(b64(certified)));
        assertEquals(message("SIGN_DOCUMENT_CERTIFIED"), sss.signDocument(PDF, p12.getPath(), "secret", "",
                certified.getPath(), new File(tmp.getRoot(), "again.pdf").getPath()));
    }

    @Test
    public void encodesAndDecodesBase64() {
        assertEquals("aG9sYQ==", sss.EncodeBase64("hola"));
        assertEquals("Firma \u00f1", sss.DecodeBase64(sss.EncodeBase64("Firma \u00f1")));
    }

    @Test
    public void languageAndLogSettingsApplyToTheNextCall() throws Exception {
        File log = new File(tmp.getRoot(), "sign.log");
        sss.setLogLevelAndFileLevel("INFO", log.getPath());
        sss.setLanguage("es");
        String result = sss.signDocument(PDF, p12.getPath(), "wrong", "", pdf.getPath(), "never.pdf");
        assertEquals("La contrasena es incorrecta.", result);
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(result));
        sss.setLogLevelAndFileLevel("OFF", "");
    }

    @Test
    public void aVisibleSignatureHasABoxOnThePresetPage() throws Exception {
        sss.setVisibleSignature(true);
        File signed = new File(sign(PDF, p12, pdf));
        assertEquals("OK", verify(PDF, signed.getPath(), new Date()));
        try (PDDocument document = PDDocument.load(signed)) {
            PDSignatureField field = document.getSignatureFields().get(0);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            assertTrue(widget.getRectangle().getWidth() > 0 && widget.getRectangle().getHeight() > 0);
            assertTrue(widget.getAppearance().getNormalAppearance().getAppearanceStream().getBBox().getWidth() > 0);
            assertTrue(document.getPage(0).getAnnotations().contains(widget)
                    || document.getPage(0).getAnnotations().stream().anyMatch(a -> a.getCOSObject() == widget.getCOSObject()));
        }
    }

    @Test
    public void xmlSettingsShapeTheSignature() throws Exception {
        sss.setXmlReferenceTag("data");
        sss.setIncludeXmlSignerCertificate(true);
        sss.setAlgorithmName("SHA256");
        String signed = sign(XML, p12, xml);
        String text = new String(Files.readAllBytes(new File(signed).toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("URI=\"#data\""));
        assertTrue(text, text.contains("<X509Certificate>") || text.contains(":X509Certificate>"));
        assertTrue(text, text.contains("xmlenc#sha256"));
        assertTrue(text, text.matches("(?s).*<data id=\"data\">42</data><note>hi</note><(\\w+:)?Signature.*</order>.*"));
        assertEquals("OK", sss.verifyDigitalSignature(XML, caFile.getPath(), "", "", "", "", signed, false, new Date()));

        byte[] signedPdf = Files.readAllBytes(new File(sign(PDF, p12, pdf)).toPath());
        try (PDDocument document = PDDocument.load(signedPdf)) {
            CMSSignedData cms = new CMSSignedData(document.getLastSignatureDictionary().getContents(signedPdf));
            assertEquals(NISTObjectIdentifiers.id_sha256.getId(), cms.getSignerInfos().getSigners().iterator().next().getDigestAlgOID());
        }
    }

    @Test
    public void aCrlThatListsTheSignerFailsVerification() throws Exception {
        String signed = sign(PDF, p12, pdf);
        File clean = TestPki.crl(tmp.newFile("clean.crl"), ca);
        File revoking = TestPki.crl(tmp.newFile("revoking.crl"), ca, signer.cert);
        assertEquals("OK", sss.verifyDigitalSignature(PDF, caFile.getPath(), clean.getPath(), "", "", "", signed, false, new Date()));
        assertEquals(message("CERTIFICATE_REVOKED"), sss.verifyDigitalSignature(PDF, caFile.getPath(),
                revoking.getPath(), "", "", "", signed, false, new Date()));
        File foreign = TestPki.crl(tmp.newFile("foreign.crl"), TestPki.ca("Other CA"));
        assertEquals(message("CERTIFICATE_REVOKED"), sss.verifyDigitalSignature(PDF, caFile.getPath(),
                foreign.getPath(), "", "", "", signed, false, new Date()));
    }

    @Test
    public void anOcspAnswerDecidesRevocation() throws Exception {
        String signed = sign(PDF, p12, pdf);
        Entity revoked = ca.issue("Revoked", KeyUsage.digitalSignature);
        String revokedSigned = sign(PDF, TestPki.keyStore(tmp.newFile("revoked.p12"), "PKCS12", "secret", revoked), pdf);
        SimpleDateFormat time = new SimpleDateFormat("yyMMddHHmmss'Z'");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        String expiry = time.format(new Date(System.currentTimeMillis() + 300 * TestPki.DAY));
        File index = write("index.txt", ("V\t" + expiry + "\t\t" + signer.cert.getSerialNumber().toString(16).toUpperCase()
                + "\tunknown\t/CN=Signer\n" + "R\t" + expiry + "\t" + time.format(new Date()) + "\t"
                + revoked.cert.getSerialNumber().toString(16).toUpperCase() + "\tunknown\t/CN=Revoked\n").getBytes());
        File caKey = write("ca.key", ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(
                ca.keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n").getBytes());
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process responder = new ProcessBuilder("openssl", "ocsp", "-index", index.getPath(), "-port", String.valueOf(port),
                "-rsigner", caFile.getPath(), "-rkey", caKey.getPath(), "-CA", caFile.getPath())
                .redirectErrorStream(true).start();
        try {
            // The responder serves one connection at a time, so it is not probed: its own line
            // tells when it listens.
            java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(responder.getInputStream()));
            for (String line = out.readLine(); line != null && !line.contains("waiting"); line = out.readLine()) {
            }
            String url = "http://127.0.0.1:" + port;
            assertEquals("OK", sss.verifyDigitalSignature(PDF, caFile.getPath(), "", url, "", "", signed, false, new Date()));
            assertEquals(message("CERTIFICATE_REVOKED"), sss.verifyDigitalSignature(PDF, caFile.getPath(), "", url, "", "",
                    revokedSigned, false, new Date()));
        } finally {
            responder.destroy();
        }
    }

    @Test
    public void aChangedDocumentDoesNotVerify() throws Exception {
        byte[] signedPdf = Files.readAllBytes(new File(sign(PDF, p12, pdf)).toPath());
        String pdfText = new String(signedPdf, StandardCharsets.ISO_8859_1);
        int at = pdfText.indexOf("/MediaBox");
        signedPdf[at + 1] = 'm';
        String changedPdf = write("changed.pdf", signedPdf).getPath();
        String pdfResult = verify(PDF, changedPdf, new Date());
        assertTrue(pdfResult, pdfResult.equals(message("CORRUPT_DOCUMENT")) || pdfResult.equals(message("VERIFY_DIGITAL_SIGNATURE_ERROR")));

        String signedXml = new String(Files.readAllBytes(new File(sign(XML, p12, xml)).toPath()), StandardCharsets.UTF_8);
        String changedXml = write("changed.xml", signedXml.replace(">42<", ">43<").getBytes(StandardCharsets.UTF_8)).getPath();
        assertEquals(message("CORRUPT_DOCUMENT"), verify(XML, changedXml, new Date()));
        assertEquals(message("NO_SIGNATURE_ELEMENT_ERROR"), verify(PDF, pdf.getPath(), new Date()));
    }

    @Test
    public void anUntrustedOrExpiredSignerDoesNotVerify() throws Exception {
        File stranger = TestPki.keyStore(tmp.newFile("stranger2.p12"), "PKCS12", "secret",
                TestPki.ca("Other CA").issue("Stranger", KeyUsage.digitalSignature));
        assertEquals(message("CERTIFICATE_NOT_TRUSTED"), verify(PDF, sign(PDF, stranger, pdf), new Date()));
        Date later = new Date(System.currentTimeMillis() + 400 * TestPki.DAY);
        assertEquals(message("CERTIFICATE_EXPIRED"), verify(PDF, sign(PDF, p12, pdf), later));
        File noNonRepudiation = TestPki.keyStore(tmp.newFile("plain.p12"), "PKCS12", "secret",
                ca.issue("Plain", KeyUsage.digitalSignature));
        assertEquals(message("NON_REPUDIATION_ERROR"), sss.verifyDigitalSignature(PDF, caFile.getPath(), "", "", "", "",
                sign(PDF, noNonRepudiation, pdf), true, new Date()));
    }

    @Test
    public void keyStoreProblemsAreReported() throws Exception {
        assertEquals(message("WRONG_PASSWORD_ERROR"), sss.signDocument(PDF, p12.getPath(), "wrong", "", pdf.getPath(),
                new File(tmp.getRoot(), "never.pdf").getPath()));
        long now = System.currentTimeMillis();
        File expired = TestPki.keyStore(tmp.newFile("expired.p12"), "PKCS12", "secret",
                ca.issue("Old", KeyUsage.digitalSignature, new Date(now - 30 * TestPki.DAY), new Date(now - TestPki.DAY)));
        assertListingFails(expired, "EXPIRED_ONLY");
        File noSigning = TestPki.keyStore(tmp.newFile("nosign.p12"), "PKCS12", "secret",
                ca.issue("Cipher", KeyUsage.keyEncipherment));
        assertListingFails(noSigning, "USAGE_CERTIFICATE_ERROR");
        assertEquals(2, new GXCDigitalSignAppletController(new PDFDigitalSign()).listCertificates(
                TestPki.keyStore(tmp.newFile("two.p12"), "PKCS12", "secret", signer,
                        ca.issue("Second", KeyUsage.digitalSignature)).getPath(), "secret").size());
    }

    private static void assertListingFails(File keyStore, String key) throws Exception {
        try {
            new GXCDigitalSignAppletController(new PDFDigitalSign()).listCertificates(keyStore.getPath(), "secret");
            throw new AssertionError("listed " + keyStore);
        } catch (DocumentSignException ex) {
            assertEquals(message(key), ex.getMessage());
        }
    }
}

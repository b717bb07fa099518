/*
 * Runs the server-side signing API against the SoftHSM2 token that SoftHsmToken sets up. For each
 * of the PDF, XML and plain-text signers it signs and verifies, first with file paths and then
 * with Base64 strings. It also checks that a wrong PIN surfaces as CKR_PIN_INCORRECT, and that a
 * token library listed in a properties file, under a path containing a space, still loads. Each
 * test calls SoftHsmToken.get() first, so the token exists before the PKCS11 library is first
 * initialised.
 */
package com.torranor.serverSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torranor.core.configuration.Configuration;
import com.torranor.core.digitalSign.exceptions.TokenErrorCode;
import com.torranor.core.digitalSign.exceptions.TokenLoadException;
import com.torranor.core.digitalSign.signerStrategy.TokenSignerKeyStoreStrategy;
import com.torranor.core.utils.OSDetector;
import com.torranor.testutil.SoftHsmToken;
import com.torranor.testutil.TestPki;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Signing with the SoftHSM2 token: a blank key store path selects it and the password is its PIN. */
public class ServerSideSignTokenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void signsPdfXmlAndPlainTextWithTheTokenKeyAndVerifiesThemAgainstItsCa() throws Exception {
        SoftHsmToken token = SoftHsmToken.get();
        String ca = token.caPem.getPath();
        byte[][] docs = {TestPki.pdf("Token"), "<doc><a>Token</a></doc>".getBytes(), "Token".getBytes()};
        String[] types = {"PDFDigitalSign", "XMLDigitalSign", "PlainTextDigitalSign"};
        ServerSideSign sss = new ServerSideSign();
        for (int i = 0; i < types.length; i++) {
            String type = "digitalSign." + types[i];
            // The signer certificate is passed only for the XML and plain-text cases (i = 1, 2);
            // for the PDF case (i = 0) verification gets an empty string.
            String signerCert = i > 0 ? token.signerPem.getPath() : "";
            File doc = tmp.newFile();
            Files.write(doc.toPath(), docs[i]);
            File signed = tmp.newFile();
            // The blank key store path selects the token, and SoftHsmToken.PIN serves as the
            // password; the signed output goes to a separate temporary file.
            assertEquals(type, "OK", sss.signDocument(type, "", SoftHsmToken.PIN, "", doc.getPath(), signed.getPath()));
            assertEquals(type, "OK", sss.verifyDigitalSignature(type, ca, "", "", signerCert, doc.getPath(), signed.getPath(), false, new Date()));

            String doc64 = Base64.getEncoder().encodeToString(docs[i]);
            String[] signature64 = new String[1];
            // Here the key store path is a single space rather than empty, so a whitespace-only
            // path is also exercised; the signature comes back through signature64[0].
            assertEquals(type, "OK", sss.signDocumentEncodedIn64(type, " ", SoftHsmToken.PIN, "", doc64, signature64));
            assertEquals(type, "OK", sss.verifyDigitalSignatureEncodedIn64(type, ca, "", "", signerCert, doc64, signature64[0], false, new Date()));
        }
    }

    @Test
    public void aWrongPinIsReportedAsPinIncorrect() throws Exception {
        SoftHsmToken.get();
        try {
            // "0000" matches neither the signer token's PIN "1234" nor the spare token's "4321",
            // so every login attempt fails.
            new TokenSignerKeyStoreStrategy("0000");
            fail("loaded with a wrong PIN");
        } catch (TokenLoadException ex) {
            assertEquals(TokenErrorCode.CKR_PIN_INCORRECT, ex.getErrorCode());
        }
    }

    /** The signer's token comes after the spare one, so the library's second slot is configured too. */
    @Test
    public void aLibraryPathWithSpacesLoadsTheTokenOnALaterSlot() throws Exception {
        SoftHsmToken.get();
        // The real library is linked into a folder named "soft hsm", giving a path that contains a
        // space.
        File library = new File(tmp.newFolder("soft hsm"), "libsofthsm2.so");
        Files.createSymbolicLink(library.toPath(), Paths.get(SoftHsmToken.LIBRARY));
        File list = tmp.newFile("Tokens.properties");
        // The properties key is the OS family plus "_SoftHSM2", and its value is the linked
        // library path.
        Files.write(list.toPath(), (OSDetector.getOSFamily() + "_SoftHSM2=" + library).getBytes());
        Configuration.getInstance().addTokenPKCS11LibrariesFromURL(list.toURI().toURL());
        try {
            new TokenSignerKeyStoreStrategy(SoftHsmToken.PIN).close();
        } finally {
            Configuration.getInstance("en");
        }
    }
}

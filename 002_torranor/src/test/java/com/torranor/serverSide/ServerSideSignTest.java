package com.torranor.serverSide;

import static org.junit.Assert.assertEquals;

import com.torranor.testutil.TestPki;
import com.torranor.testutil.TestPki.Entity;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerSideSignTest {

    private static final String PDF = "digitalSign.PDFDigitalSign";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void signsAPdfWithAPkcs12FileAndVerifiesItAgainstTheCa() throws Exception {
        Entity ca = TestPki.ca("Test CA");
        Entity signer = ca.issue("Signer", KeyUsage.digitalSignature);
        File keyStore = TestPki.keyStore(tmp.newFile("signer.p12"), "PKCS12", "secret", signer);
        File unsigned = tmp.newFile("doc.pdf");
        Files.write(unsigned.toPath(), TestPki.pdf("Hello"));
        File signed = new File(tmp.getRoot(), "signed.pdf");
        File caFile = TestPki.pem(tmp.newFile("ca.pem"), ca.cert);

        ServerSideSign sss = new ServerSideSign();
        assertEquals("OK", sss.signDocument(PDF, keyStore.getPath(), "secret", "", unsigned.getPath(), signed.getPath()));
        assertEquals("OK", sss.verifyDigitalSignature(PDF, caFile.getPath(), "", "", "", "", signed.getPath(), false, new Date()));
    }
}

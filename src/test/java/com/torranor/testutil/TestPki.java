/*
 * Builds throwaway PKI material for tests: RSA-2048 key pairs, X.509 certificates, CRLs, PEM
 * files, key stores and small PDFs. An Entity pairs a key pair with its certificate. ca() makes a
 * self-signed CA and Entity.issue makes certificates signed by that entity's key, both through
 * build. Serial numbers come from one shared counter, so every certificate made in a JVM gets a
 * distinct serial, and crl() names revoked certificates by those serials.
 */
package com.torranor.testutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys, certificates, CRLs, key stores and documents that the tests make for themselves.
 */
public final class TestPki {

    /**
     * The 24L keeps the arithmetic in long. 3650 * DAY = 315,360,000,000 ms, far past the int
     * range.
     */
    public static final long DAY = 24L * 3600 * 1000;
    /**
     * Seeded with the start time and advanced by incrementAndGet on each certificate. As an
     * AtomicLong it hands out distinct values even across threads.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    /** A key pair and its certificate. */
    public static final class Entity {
        public final KeyPair keys;
        public final X509Certificate cert;

        Entity(KeyPair keys, X509Certificate cert) {
            this.keys = keys;
            this.cert = cert;
        }

        /** Issues a certificate signed by this entity. */
        public Entity issue(String cn, int keyUsage, Date from, Date to) throws Exception {
            KeyPair pair = keyPair();
            // The false flag means issued certificates carry no basicConstraints extension; only
            // ca() sets it.
            return new Entity(pair, build(cn, pair, this, keyUsage, from, to, false));
        }

        public Entity issue(String cn, int keyUsage) throws Exception {
            // Validity runs from one day before now to 365 days after, so a check at the current
            // time falls inside the window.
            return issue(cn, keyUsage, new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY));
        }
    }

    public static Entity ca(String cn) throws Exception {
        KeyPair pair = keyPair();
        // A CA certificate is valid from one day ago to 3650 days ahead, and may sign certificates
        // and CRLs.
        return new Entity(pair, build(cn, pair, null, KeyUsage.keyCertSign | KeyUsage.cRLSign,
                new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 3650 * DAY), true));
    }

    static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate build(String cn, KeyPair pair, Entity issuer, int keyUsage, Date from, Date to,
            boolean ca) throws Exception {
        X500Name subject = new X500Name("CN=" + cn + ", O=Torranor Test");
        // With no issuer the certificate is self-signed (issuer name = subject). Otherwise the
        // name is copied from the issuer certificate's encoded subject, so it matches that subject
        // exactly.
        X500Name issuerName = issuer == null ? subject : X500Name.getInstance(issuer.cert.getSubjectX500Principal().getEncoded());
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
                BigInteger.valueOf(SERIAL.incrementAndGet()), from, to, subject, pair.getPublic());
        // Key usage is marked critical.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        if (ca) {
            // Critical basic constraints with CA=true and no path length limit.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        // A self-signed certificate is signed with its own private key; any other is signed with
        // the issuer's key.
        PrivateKey signer = issuer == null ? pair.getPrivate() : issuer.keys.getPrivate();
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    /** Writes a certificate as PEM. */
    public static File pem(File file, X509Certificate cert) throws Exception {
        // The MIME encoder breaks the Base64 into 64-character lines separated by "\n", the usual
        // PEM layout. It adds no trailing newline, so one is added before the END line.
        String body = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded());
        Files.write(file.toPath(), ("-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n").getBytes());
        return file;
    }

    /** Writes a CRL of the CA that lists the given certificates. */
    public static File crl(File file, Entity ca, X509Certificate... revoked) throws Exception {
        Date now = new Date();
        // The CRL issuer is taken from the CA certificate, and thisUpdate is now.
        JcaX509v2CRLBuilder builder = new JcaX509v2CRLBuilder(ca.cert, now);
        // nextUpdate is 30 days after thisUpdate.
        builder.setNextUpdate(new Date(now.getTime() + 30 * DAY));
        for (X509Certificate cert : revoked) {
            // Each entry uses the certificate's serial, the revocation date now, and reason code 0
            // (unspecified in RFC 5280). With no certificates given, the CRL has no entries.
            builder.addCRLEntry(cert.getSerialNumber(), now, 0);
        }
        Files.write(file.toPath(), new JcaX509CRLConverter().getCRL(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.keys.getPrivate()))).getEncoded());
        return file;
    }

    /** Writes a key store of the given type ("PKCS12", "JKS") with one key entry for each entity. */
    public static File keyStore(File file, String type, String password, Entity... entities) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(type);
        // Loading with null stream and password creates an empty store, which must be done before
        // any setKeyEntry call.
        keyStore.load(null, null);
        int index = 0;
        for (Entity entity : entities) {
            // Aliases run signer0, signer1, and so on in argument order. Each key is protected
            // with the same password as the store.
            keyStore.setKeyEntry("signer" + index++, entity.keys.getPrivate(), password.toCharArray(),
                    new Certificate[]{entity.cert});
        }
        try (OutputStream os = new FileOutputStream(file)) {
            keyStore.store(os, password.toCharArray());
        }
        return file;
    }

    /** A PDF with one page of text for each line given. */
    public static byte[] pdf(String... pages) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (String text : pages) {
                PDPage page = new PDPage();
                document.addPage(page);
                // The content stream is closed before the next page is added or the document is
                // saved, so each page's text is written out.
                try (PDPageContentStream cs = new PDPageContentStream(document, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 14);
                    // The text starts 72 points (one inch) from the left and 700 points up from
                    // the bottom of PDFBox's default Letter-size page.
                    cs.newLineAtOffset(72, 700);
                    cs.showText(text);
                    cs.endText();
                }
            }
            // The PDF is saved to memory inside the try block, before the document is closed.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            document.save(os);
            return os.toByteArray();
        }
    }
}

package com.torranor.testutil;

import com.torranor.testutil.TestPki.Entity;

import java.io.File;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x509.KeyUsage;

/**
 * The SoftHSM2 token of the test run, made once per JVM before the library is first initialised:
 * a config in the folder of SOFTHSM2_CONF (set by the pom), a token made with softhsm2-util after a
 * spare one, and a key pair whose certificate a test CA issued, stored through the PKCS11 key store.
 */
public final class SoftHsmToken {

    public static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String PIN = "1234";

    private static SoftHsmToken token;

    public final Entity ca;
    public final Entity signer;
    public final File caPem;
    public final File signerPem;

    public static synchronized SoftHsmToken get() throws Exception {
        if (token == null) {
            token = new SoftHsmToken();
        }
        return token;
    }

    private SoftHsmToken() throws Exception {
        File conf = new File(System.getenv("SOFTHSM2_CONF"));
        File tokens = new File(conf.getParentFile(), "tokens");
        Files.createDirectories(tokens.toPath());
        Files.write(conf.toPath(), ("directories.tokendir = " + tokens.getAbsolutePath()
                + "\nobjectstore.backend = file\nlog.level = ERROR\n").getBytes());
        // A spare token with another PIN comes first in the slot list (SoftHSM2 lists slots by their
        // random number), so the signer's token is found past a slot whose login fails.
        long spare;
        long slot;
        do {
            Files.walk(tokens.toPath()).skip(1).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            spare = initToken("Spare token", "4321");
            slot = initToken("Test token", PIN);
        } while (spare > slot);
        ca = TestPki.ca("Token CA");
        signer = ca.issue("Token Signer", KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
        AuthProvider provider = (AuthProvider) Security.getProvider("SunPKCS11").configure(
                "--name = TestTokenSetUp\nlibrary = " + LIBRARY + "\nslot = " + slot);
        KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
        keyStore.load(null, PIN.toCharArray());
        keyStore.setKeyEntry("signer", signer.keys.getPrivate(), PIN.toCharArray(), new Certificate[]{signer.cert});
        provider.logout();
        caPem = TestPki.pem(new File(conf.getParentFile(), "ca.pem"), ca.cert);
        signerPem = TestPki.pem(new File(conf.getParentFile(), "signer.pem"), signer.cert);
    }

    /** Makes a token on the free slot and returns the slot it is reassigned to. */
    private static long initToken(String label, String pin) throws Exception {
        Process process = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", label,
                "--pin", pin, "--so-pin", "5678").redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        Matcher slot = Pattern.compile("reassigned to slot (\\d+)").matcher(out);
        if (process.waitFor() != 0 || !slot.find()) {
            throw new IllegalStateException("softhsm2-util: " + out);
        }
        return Long.parseLong(slot.group(1));
    }
}

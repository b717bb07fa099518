/*
 * Finds a PKCS#11 token to sign with: for each library configured for the host OS family it loads
 * the native module, lists its slots, builds an inline SunPKCS11 provider per slot, registers it
 * and returns the first key store that loads. The PIN comes from a callback handler that answers
 * with the certificate password. Libraries whose path contains "(" are first copied into a
 * writable temporary directory whose path has no "(". The token field holds the last provider
 * built, and both a failed load and close() log it out and deregister it. If no slot gives a key
 * store, a TokenLoadException carries the last PIN error seen, or NO_TOKEN_LOADED.
 */
package com.torranor.core.digitalSign.signerStrategy;

import com.torranor.core.configuration.Configuration;
import com.torranor.core.configuration.PKCS11Config;
import com.torranor.core.digitalSign.exceptions.DocumentSignException;
import com.torranor.core.digitalSign.exceptions.NoCardException;
import com.torranor.core.digitalSign.exceptions.TokenErrorCode;
import com.torranor.core.digitalSign.exceptions.TokenLoadException;
import com.torranor.core.utils.Log;
import com.torranor.core.utils.OSDetector;
import com.torranor.core.utils.Utils;

import java.io.File;
import java.security.KeyStore;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.util.logging.Level;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * KeyStore de firma en token PKCS#11
 */
public final class TokenSignerKeyStoreStrategy extends AbstractSignerKeyStoreStrategy
        implements ISignerKeyStoreStrategy {

    /**
     * Last provider built by getKeyStore; it is replaced for every slot tried, so unloadToken acts
     * only on the most recent one.
     */
    private SunPKCS11 token;
    /**
     * Set on every provider before its key store is loaded, so the provider can ask it for the
     * PIN.
     */
    private CallbackHandler callbackHandler;

    /**
     * Constructor entrada
     * @param signerInfoPass password del certificado
     * @throws DocumentSignException
     */
    public TokenSignerKeyStoreStrategy(String signerInfoPass) throws DocumentSignException {
        super(signerInfoPass);
        // init must run after super(signerInfoPass), because the handler it builds reads the
        // inherited signerInfoPass field.
        init();
    }

    /**
     * Inicializa el componente
     * @throws DocumentSignException
     */
    private void init() throws DocumentSignException {
        // Assigned before super.initKeyStore(), since getKeyStore passes this handler to each
        // provider it builds and would otherwise pass null.
        this.callbackHandler = new CallbackHandler() {
            @Override
            public void handle(Callback[] callbacks) {

                for (Callback callback : callbacks) {
                    if (callback instanceof PasswordCallback) {
                        final PasswordCallback pc = (PasswordCallback) callback;
                        // Every PasswordCallback receives the certificate password; callbacks of
                        // any other type are left unanswered.
                        pc.setPassword(TokenSignerKeyStoreStrategy.this.signerInfoPass.toCharArray());
                    }
                }
            }
        };
        super.initKeyStore();
    }

    @Override
    protected final KeyStore getKeyStore(final String signerInfoPass) throws DocumentSignException {

        // Stays NO_TOKEN_LOADED unless a load fails for a PIN reason. It is never reset, so a
        // later failure of another kind keeps the last PIN code.
        TokenErrorCode errorCode = TokenErrorCode.NO_TOKEN_LOADED;

        String lineSep = System.getProperty("line.separator");

        Log.getInstance().log(Level.INFO, System.getProperty("user.dir"));

        // Each configuration is tried in order. Blank or missing library files are skipped, and
        // any exception other than NoCardException moves on to the next one.
        for (PKCS11Config cfg : Configuration.getInstance().getTokenPKCS11Libraries(OSDetector.getOSFamily())) {
            String library = cfg.getLibrary();
            if (library != null && !library.trim().equals("")) {
                File file = new File(library);
                if (file.exists() && file.isFile()) {
                    Log.getInstance().log(Level.INFO, "Checking PKCS11Config " + cfg.getName() + "=" + library);

                    try {
                        PKCS11 p11 = PKCS11.getInstance(library.trim(), "C_GetFunctionList", null, false);

                        // true lists only slots that currently hold a token; for a library whose
                        // path contains "gclib" an empty result triggers the card check below.
                        long[] slots = p11.C_GetSlotList(true);
                        if (library.contains("gclib")) {
                            if (slots.length == 0) {
                                slots = p11.C_GetSlotList(false);
                                for (long slot : slots) {
                                    CK_SLOT_INFO slotInfo = p11.C_GetSlotInfo(slot);
                                    if (slotInfo.toString().contains("ACS CCID USB Reader")) {
                                        // A slot on the "ACS CCID USB Reader" whose flags equal 6
                                        // ends the whole search with NoCardException instead of
                                        // trying other libraries.
                                        if (slotInfo.flags == 6) {
                                            throw new NoCardException(Configuration.getInstance().getMessage("NO_CARD"));
                                        }
                                    }
                                }
                            }
                        }
                        // Each slot gets its own provider; the loop returns as soon as one slot's
                        // key store loads.
                        for (long slot : slots) {

                            // The library variable is rewritten to the copied path, so later slots
                            // of the same library use the copy. An existing copy is reused, not
                            // refreshed.
                            if (library.contains("(")) {
                                File tempDir = getTempDir(file);
                                if (checkDirectory(tempDir)) {
                                    File tmpFile = new File(tempDir, file.getName());
                                    if (!tmpFile.exists() || !tmpFile.isFile()) {
                                        Utils.copyFileUsingStream(file, tmpFile);
                                    }
                                    library = tmpFile.getAbsolutePath();
                                    Log.getInstance().log(Level.INFO, "Checking PKCS11Config " + cfg.getName() + "=" + library);
                                } else {
                                    Log.getInstance().log(Level.INFO, "Checking PKCS11Config " + cfg.getName() + "=" + library);
                                }
                            }

                            // A path with spaces is quoted, once for all the slots, so the
                            // provider config reads it as one value.
                            if (library.contains(" ") && library.charAt(0) != '\"') {
                                library = '\"' + library + '\"';
                            }

                            // With the "--" prefix, configure reads the text as inline
                            // configuration, one "key = value" per line, e.g. "name = X", "library
                            // = /path/lib.so", "slot = 0".
                            StringBuilder strConf = new StringBuilder();
                            strConf.append("name = ").append(cfg.getName()).append(lineSep);
                            strConf.append("library = ").append(library.trim()).append(lineSep);
                            strConf.append("slot = ").append(slot);

                            token = (SunPKCS11) new SunPKCS11().configure("--" + strConf);

                            try
                            {
                                // A LoginException here is ignored, so a token with no open
                                // session still goes on to be registered and loaded.
                                this.token.logout();
                            }
                            catch(final LoginException e)
                            {

                            }

                            this.token.setCallbackHandler(this.callbackHandler);

                            // Security.addProvider does not add a provider whose name is already
                            // installed. The key store below takes the provider object directly,
                            // so loading still uses this token.
                            Security.addProvider(this.token);

                            try {
                                KeyStore keyStore = KeyStore.getInstance(
                                        Configuration.getInstance().getParameter("PKCS11_KEYSTORE_TYPE"), this.token);
                                // Loading with a null password makes the provider log in through
                                // the callback handler; a wrong PIN surfaces here as an exception.
                                keyStore.load(null, null);

                                return keyStore;

                            } catch (final Exception ex2) {

                                try {
                                    // The failed provider is logged out and deregistered before
                                    // the next slot; errors while doing so are dropped so the
                                    // search continues.
                                    this.unloadToken();
                                } catch (final Exception e) {
                                    // ignore
                                }

                                // Only a login failure, a PKCS#11 error whose message holds the
                                // incorrect-PIN description, or an unrecoverable key caused by a
                                // failed login updates errorCode.
                                if (ex2.getCause() instanceof LoginException
                                        || ex2.getCause() instanceof PKCS11Exception && ex2.getCause().getMessage().contains(TokenErrorCode.CKR_PIN_INCORRECT.getDescription())
                                        || (ex2.getCause() instanceof UnrecoverableKeyException && ex2.getCause().getCause() instanceof FailedLoginException)) {

                                    // Within those, a nested cause whose message holds the
                                    // locked-PIN description is reported as locked rather than
                                    // incorrect.
                                    if (ex2.getCause().getCause() != null
                                            && ex2.getCause().getCause().getMessage() != null
                                            && ex2.getCause().getCause().getMessage().contains(TokenErrorCode.CKR_PIN_LOCKED.getDescription())) {
                                        errorCode = TokenErrorCode.CKR_PIN_LOCKED;
                                    } else {
                                        errorCode = TokenErrorCode.CKR_PIN_INCORRECT;
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        if (ex instanceof NoCardException)
                        {
                            // A NoCardException thrown in the slot check is rethrown as a new one,
                            // so this case stops the loop while other exceptions do not.
                            throw new NoCardException(Configuration.getInstance().getMessage("NO_CARD"));
                        }
                        // Se continua
                    }
                } else {
                    Log.getInstance().log(Level.INFO, "PKCS11Config " + cfg.getName() + "=" + cfg.getLibrary() + " not found.");
                }
            }
        }

        // Reached only when no library and slot produced a key store.
        throw new TokenLoadException(Configuration.getInstance().getMessage("NO_TOKEN_LOADED"), errorCode);
    }

    @Override
    public final void close() throws DocumentSignException {
        super.close();
        // Runs after super.close(); this logs out the last provider and removes it from the
        // security providers.
        this.unloadToken();
    }

    private void unloadToken() throws DocumentSignException {
        if (this.token != null) {
            try {
                this.token.logout();
            } catch (final Exception ex) {
                throw new DocumentSignException(ex.getMessage(), ex);
            }

            // Removal is by name, so whichever installed provider carries that name is removed.
            Security.removeProvider(this.token.getName());
        }
    }

    /**
     * Tries the Temp and Tmp environment variables, then SystemRoot\Temp, then Tmp and Temp at the
     * root of the library's path. For "C:\Program Files (x86)\x.dll" the last two are C:\Tmp and
     * C:\Temp. The result may still fail checkDirectory, so the caller checks it again.
     */
    private File getTempDir(File file) {
        File tmpDir = getEnvFile("Temp");

        if (false == checkDirectory(tmpDir)) {
            tmpDir = getEnvFile("Tmp");
            if (false == checkDirectory(tmpDir)) {
                String sysRoot = System.getenv("SystemRoot");
                if (sysRoot != null) {
                    tmpDir = new File(sysRoot, "Temp");
                }
                if (false == checkDirectory(tmpDir)) {
                    File root = file.getParentFile();
                    File next = root;
                    // Climbs parent links to the top of the path; a file with no parent leaves
                    // root null, making the next File a relative "Tmp".
                    if (root != null) {
                        do {
                            root = next;
                            next = root.getParentFile();
                        } while (next != null);
                    }
                    tmpDir = new File(root, "Tmp");
                    if (false == checkDirectory(tmpDir)) {
                        tmpDir = new File(root, "Temp");
                        if (false == checkDirectory(tmpDir)) {
                            if (!tmpDir.exists()) {
                                // Only this last candidate is created when missing; a failed mkdir
                                // is not reported.
                                tmpDir.mkdir();
                            }
                        }
                    }
                }
            }
        }
        return tmpDir;
    }

    private File getEnvFile(String env) {
        // Returns null when the variable is unset, which checkDirectory treats as unusable.
        String strEnv = System.getenv(env);
        if (strEnv != null) {
            return new File(strEnv);
        }
        return null;
    }

    private boolean checkDirectory(File tmpDir) {
        // Rejects any path containing "(", since such paths are why the library is copied at all.
        return tmpDir != null && tmpDir.exists() && tmpDir.isDirectory() && tmpDir.canWrite() && !tmpDir.getAbsolutePath().contains("(");
    }

}

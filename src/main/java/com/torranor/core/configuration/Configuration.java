/*
 * Loads the application's parameter, dialog-layout and token property files plus a localized
 * message bundle from the classpath, and hands them out through one shared instance. Token entries
 * map PKCS#11 library keys to values and can be merged in from a URL or from a Tokens.properties
 * file in the system temp directory. They can also be added or removed one at a time, and each
 * single change is written back to that temp file so a later load can pick it up. The temp
 * directory is found once and cached statically. The language overload of getInstance should run
 * first to choose the message language, since the no-argument form keeps whatever instance exists
 * and only falls back to English when none does.
 */
package com.torranor.core.configuration;

import com.torranor.core.digitalSign.exceptions.DocumentSignException;
import com.torranor.core.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * Singleton - Configuration Manager
 * <p>
 */
public class Configuration {

    /**
     * Shared instance: the no-argument getInstance creates it in English on first use, while the
     * language overload replaces it on every call.
     */
    private static Configuration instance = null;
    private Properties parameters;
    private ResourceBundle messages;
    private Properties dialogLayout;
    /**
     * PKCS#11 library entries keyed as os family, underscore, driver name; they start from the
     * bundled Tokens.properties and grow with URL and temp-file entries.
     */
    private Properties tokens;
    /**
     * Static, so the cached directory is shared by every instance and survives
     * getInstance(language) replacing the instance.
     */
    private static String tempDirectory;

    /**
     * Each resource is loaded in turn; a missing file makes getResourceAsStream return null and
     * load then throws, so any failure, including a missing Messages bundle, ends up wrapped in a
     * DocumentSignException.
     */
    private Configuration(final String language) throws DocumentSignException {
        try {
            parameters = new Properties();
            try (InputStream is = Configuration.class.getResourceAsStream("/Parameters.properties")) {
                parameters.load(is);
            }
            // Only the language is set, so for example "es" looks up Messages_es and falls back by
            // the usual ResourceBundle rules.
            final Locale locale = new Locale(language);
            messages = ResourceBundle.getBundle("Messages", locale);
            dialogLayout = new Properties();
            try (InputStream is = Configuration.class.getResourceAsStream("/DialogLayout.properties")) {
                dialogLayout.load(is);
            }
            tokens = new Properties();
            try (InputStream is = Configuration.class.getResourceAsStream("/Tokens.properties")) {
                tokens.load(is);
            }
        } catch (final Exception ex) {
            parameters = null;
            messages = null;
            dialogLayout = null;
            throw new DocumentSignException(ex.getMessage(), ex);
        }
    }

    public static synchronized Configuration getInstance(final String language) throws DocumentSignException {
        // Always builds and stores a fresh instance, so every call reloads all files and replaces
        // the one seen by the no-argument form.
        instance = new Configuration(language);
        return instance;
    }

    public static synchronized Configuration getInstance() throws DocumentSignException {
        // Creates an English instance only when none exists yet, so an earlier language choice is
        // kept.
        if (instance == null) {
            instance = new Configuration("en");
        }
        return instance;
    }

    public String getParameter(final String key) {
        return parameters.getProperty(key);
    }

    public String getMessage(final String key) {
        // The bundle value is turned back into its ISO-8859-1 bytes and decoded as UTF-8, which
        // restores text whose UTF-8 bytes were read as Latin-1 characters; a key not in the bundle
        // throws MissingResourceException.
        return new String(messages.getString(key).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    public String getDialogLayoutElement(final String key) {
        return dialogLayout.getProperty(key);
    }

    /**
     * Merges every entry read from the URL into the in-memory tokens, overwriting keys already
     * present; nothing goes to the temp file, and any I/O or format error is wrapped in
     * DocumentSignException.
     */
    public void addTokenPKCS11LibrariesFromURL(final URL url) throws DocumentSignException {
        try {
            final URLConnection urlConn = url.openConnection();
            final Properties newProp = new Properties();
            try (InputStream is = urlConn.getInputStream()) {
                newProp.load(is);
            }
            for (final Object key : newProp.keySet()) {
                tokens.put(key, newProp.getProperty((String) key));
            }
        } catch (final Exception ex) {
            throw new DocumentSignException(ex.getMessage(), ex);
        }
    }

    /**
     * Merges the temp-directory Tokens.properties, written by the add and remove methods, over the
     * in-memory tokens.
     */
    public void loadTempTokenPKCS11Libraries() {
        final String tempDir = getTempDirectory();
        File fileTokenProp = new File(tempDir, "Tokens.properties");
        Log.getInstance().log(Level.INFO, tempDir);

        // The file must exist, be a regular file, and be both readable and writable; otherwise
        // nothing is loaded and no error is raised.
        if (!(fileTokenProp.exists() && fileTokenProp.isFile() && fileTokenProp.canRead() && fileTokenProp.canWrite())) {
            return;
        }
        try {
            final Properties newProp = new Properties();
            try (InputStream is = new FileInputStream(fileTokenProp)) {
                newProp.load(is);
            }
            for (final Object key : newProp.keySet()) {
                tokens.put(key, newProp.getProperty((String) key));
            }
        }  catch (final Exception ex) {
            // A file that cannot be read or parsed is deleted, so the next add or remove starts
            // from an empty file.
            fileTokenProp.delete();
        }
    }

    /**
     * Reads the current temp file, deletes it, then writes it again without the key, and drops the
     * key from the in-memory tokens too.
     */
    public void removeTokenPKCS11LibrariesToTemp(final String key) {
        final String tempDir = getTempDirectory();
        File fileTokenProp = new File(tempDir, "Tokens.properties");
        Properties newProp = new Properties();

        if (fileTokenProp.exists() && fileTokenProp.isFile() && fileTokenProp.canRead() && fileTokenProp.canWrite()) {
            try (InputStream is = new FileInputStream(fileTokenProp)) {
                newProp.load(is);
            } catch (final Exception ex) {
                Log.getInstance().log(Level.SEVERE, ex.getLocalizedMessage());
                Log.getInstance().logStackTrace(ex);
            } finally {
                // Deleted even when reading failed, so a file that cannot be parsed is replaced
                // rather than reused.
                fileTokenProp.delete();
            }
        }
        // When the file was missing or failed the checks, newProp is still empty, so the file
        // written here holds no entries.
        fileTokenProp = new File(tempDir, "Tokens.properties");
        try (OutputStream os = new FileOutputStream(fileTokenProp)) {
            // The in-memory removal happens only after the output stream opens, so if the file
            // cannot be created the tokens stay unchanged.
            tokens.remove(key);
            newProp.remove(key);
            newProp.store(os, "Auto-generated file.");
        }catch (final IOException ex) {
            Log.getInstance().log(Level.SEVERE, ex.getMessage());
            Log.getInstance().logStackTrace(ex);
        }
    }

    /**
     * Same read, delete and rewrite cycle as the remove method, but adds or overwrites the key in
     * both the file and the in-memory tokens.
     */
    public void addTokenPKCS11LibrariesToTemp(final String key, final String value) {
        final String tempDir = getTempDirectory();
        File fileTokenProp = new File(tempDir, "Tokens.properties");
        Properties newProp = new Properties();

        if (fileTokenProp.exists() && fileTokenProp.isFile() && fileTokenProp.canRead() && fileTokenProp.canWrite()) {
            try (InputStream is = new FileInputStream(fileTokenProp)) {
                newProp.load(is);
            } catch (final Exception ex) {
                Log.getInstance().log(Level.SEVERE, ex.getLocalizedMessage());
                Log.getInstance().logStackTrace(ex);
            } finally {
                fileTokenProp.delete();
            }
        }
        fileTokenProp = new File(tempDir, "Tokens.properties");
        try (OutputStream os = new FileOutputStream(fileTokenProp)) {
            // Memory is updated only once the file is open; for example, with no temp file, adding
            // ("linux_x", "/lib/x.so") writes a file holding only that entry.
            tokens.put(key, value);
            newProp.put(key, value);
            newProp.store(os, "Auto-generated file.");
        }catch (final IOException ex) {
            Log.getInstance().log(Level.SEVERE, ex.getLocalizedMessage());
            Log.getInstance().logStackTrace(ex);
        }
    }

    /**
     * Keeps entries whose lower-cased key starts with osName plus an underscore; osName itself is
     * not lower-cased. The name passed on runs from the key's first underscore, so key
     * "linux_opensc" with osName "linux" gives "_opensc" and its value.
     */
    public List<PKCS11Config> getTokenPKCS11Libraries(final String osName) {
        final List<PKCS11Config> files = new ArrayList<>();
        for (final Object key : tokens.keySet()) {
            final String name = (String) key;
            if (name.toLowerCase().startsWith(osName + "_")) {
                files.add(new PKCS11Config(name.substring(name.indexOf("_")), tokens.getProperty(name)));
            }
        }
        return files;
    }

    /**
     * Asks the JVM for a temp file, keeps its parent directory and deletes the probe file; on any
     * error the field stays null, so null is returned and the next call tries again.
     */
    public static String getTempDirectory() {
        if (tempDirectory == null) {
            try {
                File file = File.createTempFile("test_temp_dir", "");
                tempDirectory = file.getParent();
                file.delete();
            } catch (Throwable e) {
            }
        }
        return tempDirectory;
    }

}

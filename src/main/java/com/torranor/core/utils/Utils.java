package com.torranor.core.utils;

import com.torranor.core.configuration.Configuration;
import com.torranor.core.digitalSign.exceptions.DocumentSignException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Reading and writing of documents, files and XML.
 */
public class Utils {

    /**
     * Reads the document at a URL (http, file).
     */
    public static byte[] getBinaryData(String location) throws IOException {
        try (InputStream is = new URL(location).openStream()) {
            return streamToByteArray(is);
        }
    }

    /**
     * Reads the document at a URL, appends its bytes to docsData and returns it as UTF-8 text.
     */
    public static String getTextData(String location, List<byte[]> docsData) throws IOException {
        byte[] data = getBinaryData(location);
        docsData.add(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Deletes the temporary files that the ICEpdf viewer leaves in the temp directory.
     */
    public static void cleanDirectory() {
        File[] files = new File(Configuration.getTempDirectory())
                .listFiles((dir, name) -> name.startsWith("ICEpdfTempFile") && name.endsWith(".tmp"));
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    Log.getInstance().log(Level.INFO, "Could not delete " + file.getAbsolutePath());
                }
            }
        }
    }

    public static void copyFileUsingStream(File source, File dest) throws IOException {
        try (InputStream is = new FileInputStream(source); OutputStream os = new FileOutputStream(dest)) {
            is.transferTo(os);
        }
    }

    public static byte[] loadByteArrayFromFile(String path) throws DocumentSignException {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (Exception ex) {
            throw new DocumentSignException(Configuration.getInstance().getMessage("READ_FILE_ERROR") + " " + path, ex);
        }
    }

    public static void writeFileFromByteArray(String path, byte[] data) throws DocumentSignException {
        try {
            Files.write(Paths.get(path), data);
        } catch (Exception ex) {
            throw new DocumentSignException(Configuration.getInstance().getMessage("WRITE_FILE_ERROR") + " " + path, ex);
        }
    }

    public static byte[] streamToByteArray(InputStream is) throws IOException {
        return is.readAllBytes();
    }

    /**
     * Parses a namespace-aware DOM.
     */
    public static Document byteArrayToDocument(byte[] data) throws Exception {
        return parse(DocumentBuilderFactory.newInstance(), data);
    }

    /**
     * Parses with the JDK's own parser, whatever parser a server puts on the class path.
     */
    public static Document byteArrayToDocumentServer(byte[] data) throws Exception {
        return parse(DocumentBuilderFactory.newDefaultInstance(), data);
    }

    private static Document parse(DocumentBuilderFactory factory, byte[] data) throws Exception {
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    /**
     * Serializes the document unchanged, with no indenting, since it is signed.
     */
    public static byte[] documentToByteArray(Document document) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(os));
        return os.toByteArray();
    }
}

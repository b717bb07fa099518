package com.torranor.serverSide;

import com.torranor.core.configuration.Configuration;
import com.torranor.core.digitalSign.CertificateInformationBean;
import com.torranor.core.digitalSign.DigitalSign;
import com.torranor.core.digitalSign.SignInformationBean;
import com.torranor.core.digitalSign.SignInformationBeanCollection;
import com.torranor.core.digitalSign.VisibleSignatureType;
import com.torranor.core.digitalSign.exceptions.DocumentSignException;
import com.torranor.core.digitalSign.signerStrategy.DefaultSignerKeyStoreStrategy;
import com.torranor.core.digitalSign.signerStrategy.ISignerKeyStoreStrategy;
import com.torranor.core.digitalSign.signerStrategy.TokenSignerKeyStoreStrategy;
import com.torranor.core.digitalSign.verifierStrategy.IVerifierKeyStoreStrategy;
import com.torranor.core.digitalSign.verifierStrategy.OcspVerifierKeyStoreStrategy;
import com.torranor.core.utils.Codecs;
import com.torranor.core.utils.Log;
import com.torranor.core.utils.Utils;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;

import org.apache.pdfbox.examples.signature.SigUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 *
 * Clase en contacto con el ejecutable de uso. No contiene ningun metodo ni
 * variable estatica. Las variables declaradas son los parametros de firma e
 * iniciadas con sus valores por defecto
 */
public class ServerSideSign {
    /* Definiciones publicas que afectan la firma
     */

    /**
     * Define si el certificado del firmante se debe incluir en el XML firmado
     */
    private boolean includeXmlSignerCertificate;
    /**
     * Define el tipo de certificación que se agregara al PDF
     */
    private int pdfCertificationLevel;
    /**
     * Define cual es el tag a firmar dentro del archivo XML. Si es el documento
     * completo entonces no hace falta definir nada.
     */
    private String xmlReferenceTag = "";
    /**
     * Algoritmo para el digest. Por defecto es SHA512
     */
    private String algorithmName = "SHA512";
    /**
     * Define si la firma es invisible o visible, por defecto la firma es
     * invisible
     */
    private boolean isVisibleSignature = false;

    /**
     * @return the includeXmlSignerCertificate
     */
    public boolean isIncludeXmlSignerCertificate() {
        return includeXmlSignerCertificate;
    }

    /**
     * @param aIncludeSignerCertificate the includeXmlSignerCertificate to set
     */
    public void setIncludeXmlSignerCertificate(boolean aIncludeSignerCertificate) {
        this.includeXmlSignerCertificate = aIncludeSignerCertificate;
    }

    /**
     * @return the pdfCertificationLevel
     */
    public int getPdfCertificationLevel() {
        return pdfCertificationLevel;
    }

    /**
     * @param pdfCertificationLevel the pdfCertificationLevel to set
     */
    public void setPdfCertificationLevel(int pdfCertificationLevel) {
        this.pdfCertificationLevel = pdfCertificationLevel;
    }

    /**
     * @return the xmlReferenceTag
     */
    public String getXmlReferenceTag() {
        return xmlReferenceTag;
    }

    /**
     * @param xmlReferenceTag the xmlReferenceTag to set
     */
    public void setXmlReferenceTag(String xmlReferenceTag) {
        this.xmlReferenceTag = xmlReferenceTag;
    }

    /**
     * @return the algorithmName
     */
    public String algorithmName() {
        return algorithmName;
    }

    /**
     * @param algorithmName the algorithmName to set
     */
    public void setAlgorithmName(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    /**
     * Define el nivel mínimo de seguridad para el log
     *
     * @param level - Valores OFF, SEVERE e INFO. Cualquier otro valor activa
     * todos los niveles (ALL)
     * @param file - Nombre del archivo de log.
     */
    public void setLogLevelAndFileLevel(String level, String file) {
        // level must not be null. Matching ignores case, and any other value, "WARNING" or "FINE"
        // included, turns on ALL.
        if (level.equalsIgnoreCase("OFF")) {
            Log.createInstance(Level.OFF, file);
        } else if (level.equalsIgnoreCase("SEVERE")) {
            Log.createInstance(Level.SEVERE, file);
        } else if (level.equalsIgnoreCase("INFO")) {
            Log.createInstance(Level.INFO, file);
        } else {
            Log.createInstance(Level.ALL, file);
        }
    }

    /**
     * Define el idioma a usar para los mensajes de excepcion.
     *
     * @param language
     *
     */
    public void setLanguage(String language) {
        try {
            // The returned instance is not kept here. A failure is only printed to standard error,
            // with no result and no log entry for the caller.
            Configuration.getInstance(language);
        } catch (DocumentSignException e) {
            e.printStackTrace();
        }
    }

    /**
     * Define si la firma a crear es visible o invisible.
     *
     * @param isVisibleSignature - True si queremos crear una firma visible.
     *
     */
    public void setVisibleSignature(boolean isVisibleSignature) {
        this.isVisibleSignature = isVisibleSignature;
    }

    /**
     * Firma un documento
     *
     * @param tipoFirma - Define el tipo de firma. Todoes los valores posibles
     * en
     * @see com.torranor.core.digitalSign
     * @param signerInfoPath - Nombre del PKCS7 con la informacion del firmante.
     * Si se deja vacio, la informacion del firmante se obtiene del token, de
     * mas esta decir que un token debe estar presente en la maquina a utilizar
     * @param signerInfoPass - Contraseña del PKCS7 o del TOKEN.
     * @param signerAlias - Alias del certificado dentro del P12.
     * @param pathToFile - Nombre del archivo a firmar.
     * @param pathSigned - Nombre del archivo firmado(salida).
     * @return String - "OK" si no hay error, mensaje de error en caso
     * contrario.
     */
    public String signDocument(String tipoFirma, String signerInfoPath, String signerInfoPass,
            String signerAlias, String pathToFile, String pathSigned) {
        ISignerKeyStoreStrategy signerStrategy = null;
        byte[] document;
        try {
            document = Utils.loadByteArrayFromFile(pathToFile);
            // A null or blank path selects the token, and signerInfoPass is then used as the token
            // password.
            if (signerInfoPath == null || signerInfoPath.trim().equals("")) {
                signerStrategy = new TokenSignerKeyStoreStrategy(signerInfoPass);
            } else {
                signerStrategy = new DefaultSignerKeyStoreStrategy(signerInfoPath, signerInfoPass);
            }

            // The output file is written before the strategy is closed. If writing fails, the
            // catch below still closes it.
            Utils.writeFileFromByteArray(pathSigned, signDocumentInt(tipoFirma, signerAlias, signerStrategy, document));
            signerStrategy.close();
            return "OK";
        } catch (DocumentSignException ex) {
            Log.getInstance().log(Level.SEVERE, ex.getMessage());
            Log.getInstance().logStackTrace(ex);
            try {
                // signerStrategy is still null when loading the file or building the strategy
                // failed. Errors from close are dropped, so the message returned is the one from
                // the first failure.
                if (signerStrategy != null)
                    signerStrategy.close();
            } catch (DocumentSignException ex2) {
            }
            // Errors are never thrown to the caller. Success is known only by comparing the result
            // with "OK".
            return ex.getMessage();
        }
    }

    /**
     * Firma un documento
     *
     * @param tipoFirma - Define el tipo de firma. Todoes los valores posibles
     * en
     * @see com.torranor.core.digitalSign
     * @param signerInfoPath - Nombre del PKCS7 con la informacion del firmante.
     * Si se deja vacio, la informacion del firmante se obtiene del token, de
     * mas esta decir que un token debe estar presente en la maquina a utilizar
     * @param signerInfoPass - Contraseña del PKCS7 o del TOKEN.
     * @param signerAlias - Alias del certificado dentro del P12.
     * @param document64Str - Documento en codificación BASE64.
     * @param signature64Str - Firma en codificación BASE64(Salida).
     * @return String - "OK" si no hay error, mensaje de error en caso
     * contrario.
     */
    public String signDocumentEncodedIn64(String tipoFirma, String signerInfoPath,
            String signerInfoPass, String signerAlias, String document64Str,
            String[] signature64Str) {
        ISignerKeyStoreStrategy signerStrategy = null;
        byte[] document, signature;
        try {
            document = Codecs.base64Decode64(document64Str, "UTF-8");
            if (signerInfoPath == null || signerInfoPath.trim().equals(""))
                signerStrategy = new TokenSignerKeyStoreStrategy(signerInfoPass);
            else
                signerStrategy = new DefaultSignerKeyStoreStrategy(signerInfoPath, signerInfoPass);
            // For PDF and XML, the bytes returned by signDocumentInt are the signed document, and
            // they are what goes out in signature64Str[0].
            signature = signDocumentInt(tipoFirma, signerAlias, signerStrategy, document);
            // The caller must pass an array with at least one element. Element 0 is written only
            // on success and keeps its previous value on failure.
            signature64Str[0] = Codecs.base64Encode64(signature, "UTF-8");
            signerStrategy.close();
            return "OK";
        } catch (DocumentSignException ex) {
            Log.getInstance().log(Level.SEVERE, ex.getMessage());
            Log.getInstance().logStackTrace(ex);
            try {
                if (signerStrategy != null)
                    signerStrategy.close();
            } catch (DocumentSignException ex2) {
            }
            return ex.getMessage();
        }
    }

    /**
     * Realiza la verificación de una firma. Se usa un KeyStore propio para el
     * lado del que verifica.
     *
     * @param tipoFirma - Define el tipo de firma. Todoes los valores posibles
     * en
     * @see com.torranor.core.digitalSign
     * @param certificateAuthorityPath - Nombre y path del PKCS7-P12 con los
     * certificados de la autoridad certificadora.
     * @param certificateAuthorityRevocationsPath - Nombre del PKCS7-P12 con los
     * certificados revocados.
     * @param certificateAuthorityOcspService - Dirección URL del OCSP de la
     * autoridad certificadora
     * @param signerCertificateFromCAPath - Nombre y path del PKCS7-P12 con los
     * certificados del firmante para la autoridad certificadora.
     * @param pathToFile - Nombre del archivo que se debio firmar.
     * @param pathToSign - Nombre del archivo con la firma.
     * @param checkNonRepudiation - Si es true se chequea el certificado del
     * firmante en repudio. Si es false entonces no se chequea.
     * @param fecha - Permite validar los certificados con una fecha arbitraria.
     * @return String - "OK" si no hay error, mensaje de error en caso
     * contrario.
     */
    public String verifyDigitalSignature(String tipoFirma, String certificateAuthorityPath,
            String certificateAuthorityRevocationsPath, String certificateAuthorityOcspService,
            String signerCertificateFromCAPath, String pathToFile, String pathToSign,
            boolean checkNonRepudiation, Date fecha) {
        byte[] document, signature;
        try {
            // This check ignores case, but Class.forName does not, so only the exact class name
            // loads. PDF and XML signatures are embedded in the file, so only pathToSign is read
            // and pathToFile is ignored. A null tipoFirma throws NullPointerException, which the
            // DocumentSignException handler does not catch.
            if (tipoFirma.equalsIgnoreCase("digitalSign.PDFDigitalSign")
                    || tipoFirma.equalsIgnoreCase("digitalSign.XMLDigitalSign")) {
                document = Utils.loadByteArrayFromFile(pathToSign);
                // This constructor takes the OCSP service URL as its last argument, not in the
                // order the method receives it. The TrustStore variants use the eight-argument
                // form instead.
                verifyDigitalSignatureInt(tipoFirma, new OcspVerifierKeyStoreStrategy(
                        certificateAuthorityPath, certificateAuthorityRevocationsPath,
                        signerCertificateFromCAPath, checkNonRepudiation, fecha,
                        certificateAuthorityOcspService), document, null);
            } else {
                document = Utils.loadByteArrayFromFile(pathToFile);
                signature = null;
                // For other types, a null or blank pathToSign passes a null signature on. Generic
                // verification needs both the document and the signature.
                if (!(pathToSign == null || pathToSign.trim().equals("")))
                    signature = Utils.loadByteArrayFromFile(pathToSign);
                verifyDigitalSignatureInt(tipoFirma, new OcspVerifierKeyStoreStrategy(
                        certificateAuthorityPath, certificateAuthorityRevocationsPath,
                        signerCertificateFromCAPath, checkNonRepudiation, fecha,
                        certificateAuthorityOcspService), document, signature);
            }
            return "OK";
        } catch (DocumentSignException ex) {
            Log.getInstance().log(Level.SEVERE, ex.getMessage());
            Log.getInstance().logStackTrace(ex);
            return ex.getMessage();
        }
    }

    /**
     * Realiza la verificación de una firma. Se usa un KeyStore propio para el
     * lado del que verifica.
     *
     * @param tipoFirma - Define el tipo de firma. Todoes los valores posibles
     * en
     * @see com.torranor.core.digitalSign
     * @param certificateAuthorityPath - Nombre y path del PKCS7-P12 con los
     * certificados de la autoridad certificadora.
     * @param certificateAuthorityRevocationsPath - Nombre del PKCS7-P12 con los
     * certificados revocados.
     * @param certificateAuthorityOcspService - Dirección URL del OCSP de la
     * autoridad certificadora
     * @param signerCertificateFromCAPath - Nombre y path del PKCS7-P12 con los
     * certificados del firmante para la autoridad certificadora.
     * @param document64Str - Documento a validar en codificación BASE64.
     * @param signature64Str - Firma del documento, encodificado en BASE64.
     * @param checkNonRepudiation - Si es true se chequea el certificado del
     * firmante en repudio. Si es false entonces no se chequea.
     * @param fecha - Permite validar los certificados con una fecha arbitraria.
     * @return String - "OK" si no hay error, mensaje de error en caso
     * contrario.
     */
    public String verifyDigitalSignatureEncodedIn64(String tipoFirma,
            String certificateAuthorityPath, String certificateAuthorityRevocationsPath,
            String certificateAuthorityOcspService, String signerCertificateFromCAPath,
            String document64Str, String signature64Str, boolean checkNonRepudiation,
            Date fecha) {
        byte[] document, signature;
        try {
            if (tipoFirma.equalsIgnoreCase("digitalSign.PDFDigitalSign")
                    || tipoFirma.equalsIgnoreCase("digitalSign.XMLDigitalSign")) {
                // For PDF and XML the signed document carries its own signature, so the bytes are
                // taken from signature64Str and document64Str is ignored. signature64Str is the
                // same parameter name that signDocumentEncodedIn64 fills with its output.
                document = Codecs.base64Decode64(signature64Str, "UTF-8");
                verifyDigitalSignatureInt(tipoFirma, new OcspVerifierKeyStoreStrategy(
                        certificateAuthorityPath, certificateAuthorityRevocationsPath,
                        signerCertificateFromCAPath, checkNonRepudiation, fecha,
                        certificateAuthorityOcspService), document, null);
            } else {
                document = Codecs.base64Decode64(document64Str, "UTF-8");
                signature = null;
                // A null or blank signature64Str leaves the signature null, so generic
                // verification gets only the document.
                if (!(signature64Str == null || signature64Str.trim().equals("")))
                    signature = Codecs.base64Decode64(signature64Str, "UTF-8");
                verifyDigitalSignatureInt(tipoFirma, new OcspVerifierKeyStoreStrategy(
                        certificateAuthorityPath, certificateAuthorityRevocationsPath,
                        signerCertificateFromCAPath, checkNonRepudiation, fecha,
                        certificateAuthorityOcspService), document, signature);
            }
            return "OK";
        } catch (DocumentSignException ex) {
            Log.getInstance().log(Level.SEVERE, ex.getMessage());
            Log.getInstance().logStackTrace(ex);
            return ex.getMessage();
        }
    }

    /**
     * Realiza la verificación de una firma. Se usa un Java Trust Store para
     * obtener los certificados de la autoridad certificadora.
     *
     * @param tipoFirma - Define el tipo de firma. Todoes los valores posibles
     * en
     * @see com.torranor.core.digitalSign
     * @param certificateAuthorityTrustStorePath - Path del Java Trust Store
     * @param certificateAuthorityTrustStorePassword - Contraseña del Java Trust
     * Store
     * @param certificateAuthorityTrustStoreAlias - Alias para el Java Trust
     * Store
     * @param certificateAuthorityRevocationsPath - Nombre del PKCS7-P12 con los
     * certificados revocados.
     * @param certificateAuthorityOcspService - Dirección URL del OCSP de la
     * autoridad certificadora
     * @param signerCertificateFromCAPath - Nombre y path del PKCS7-P12 con los
     * certificados del firmante para la autoridad certificadora.
     * @param pathToFile - Nombre del archivo que se debio firmar.
     * @param pathToSign - Nombre del archivo con la firma.
     * @param checkNonRepudiation - Si es true se chequea el certificado del
     * firmante en repudio. Si es false entonces no se chequea.
     * @param fecha - Permite validar los certificados con una fecha arbitraria.
     * @return String - "OK" si no hay error, mensaje de error en caso
     * contrario.
     */
    public String verifyDigitalSignatureTrustStore(String tipoFirma,
            String certificateAuthorityTrustStorePath,
            String certificateAuthorityTrustStorePassword,
            String certificateAuthorityTrustStoreAlias,
            String certificateAuthorityRevocationsPath, String certificateAuthorityOcspService,
            String signerCertificateFromCAPath, String pathToFile, String pathToSign,
            boolean checkNonRepudiation, Date fecha) {
        byte[] document, signature;
        try {
            if (tipoFirma.equalsIgnoreCase("digitalSign.PDFDigitalSign")
                    || tipoFirma.equalsIgnoreCase("digitalSign.XMLDigitalSign")) {
                document = Utils.loadByteArrayFromFile(pathToSign);
                // The trust store path, password and alias come before the revocation path, and
                // the OCSP URL again goes last.
                verifyDigitalSignatureInt(tipoFirma, new OcspVerifierKeyStoreStrategy(
                        certificateAuthorityTrustStorePath, certificateAuthorityTrustStorePassword,
                        certificateAuthorityTrustStoreAlias, certificateAuthorityRevocationsPath,
                        signerCertificateFromCAPath, checkNonRepudiation, fecha,
                        certificateAuthorityOcspService), document, null);
            } else {
                document = Utils.loadByteArrayFromFile(pathToFile);
                signature = null;
                if (!(pathToSign == null || pathToSign.trim().equals("")))
                    signature = Utils.loadByteArrayFromFile(pathToSign);
                verifyDigitalSignatureInt(tipoFirma, new OcspVerifierKeyStoreStrategy(
                        certificateAuthorityTrustStorePath, certificateAuthorityTrustStorePassword,
                        certificateAuthorityTrustStoreAlias, certificateAuthorityRevocationsPath,
                        signerCertificateFromCAPath, checkNonRepudiation, fecha,
                        certificateAuthorityOcspService), document, signature);
            }
            return "OK";
        } catch (DocumentSignException ex) {
            Log.getInstance().log(Level.SEVERE, ex.getMessage());
            Log.getInstance().logStackTrace(ex);
            return ex.getMessage();
        }
    }

    /**
     * Realiza la verificación de una firma. Se usa un Java Trust Store para
     * obtener los certificados de la autoridad certificadora.
     *
     * @param tipoFirma - Define el tipo de firma. Todoes los valores posibles
     * en
     * @see com.torranor.core.digitalSign
     * @param certificateAuthorityTrustStorePath - Path del Java Trust Store
     * @param certificateAuthorityTrustStorePassword - Contraseña del Java Trust
     * Store
     * @param certificateAuthorityTrustStoreAlias - Alias para el Java Trust
     * Store
     * @param certificateAuthorityRevocationsPath - Nombre del PKCS7-P12 con los
     * certificados revocados.
     * @param certificateAuthorityOcspService - Dirección URL del OCSP de la
     * autoridad certificadora
     * @param signerCertificateFromCAPath - Nombre y path del PKCS7-P12 con los
     * certificados del firmante para la autoridad certificadora.
     * @param document64Str - Documento a validar en codificación BASE64.
     * @param signature64Str - Firma del documento, encodificado en BASE64.
     * @param checkNonRepudiation - Si es true se chequea el certificado del
     * firmante en repudio. Si es false entonces no se chequea.
     * @param fecha - Permite validar los certificados con una fecha arbitraria.
     * @return String - "OK" si no hay error, mensaje de error en caso
     * contrario.
     */
    public String verifyDigitalSignatureTrustStoreEncodedIn64(String tipoFirma,
            String certificateAuthorityTrustStorePath,
            String certificateAuthorityTrustStorePassword,
            String certificateAuthorityTrustStoreAlias,
            String certificateAuthorityRevocationsPath, String certificateAuthorityOcspService,
            String signerCertificateFromCAPath, String document64Str, String signature64Str,
            boolean checkNonRepudiation, Date fecha) {
        byte[] document, signature;
        try {
            if (tipoFirma.equalsIgnoreCase("digitalSign.PDFDigitalSign")
                    || tipoFirma.equalsIgnoreCase("digitalSign.XMLDigitalSign")) {
                // As in verifyDigitalSignatureEncodedIn64, PDF and XML read the signed document
                // from signature64Str, and document64Str is ignored.
                document = Codecs.base64Decode64(signature64Str, "UTF-8");
                verifyDigitalSignatureInt(tipoFirma, new OcspVerifierKeyStoreStrategy(
                        certificateAuthorityTrustStorePath, certificateAuthorityTrustStorePassword,
                        certificateAuthorityTrustStoreAlias, certificateAuthorityRevocationsPath,
                        signerCertificateFromCAPath, checkNonRepudiation, fecha,
                        certificateAuthorityOcspService), document, null);
            } else {
                document = Codecs.base64Decode64(document64Str, "UTF-8");
                signature = null;
                if (!(signature64Str == null || signature64Str.trim().equals("")))
                    signature = Codecs.base64Decode64(signature64Str, "UTF-8");
                verifyDigitalSignatureInt(tipoFirma, new OcspVerifierKeyStoreStrategy(
                        certificateAuthorityTrustStorePath, certificateAuthorityTrustStorePassword,
                        certificateAuthorityTrustStoreAlias, certificateAuthorityRevocationsPath,
                        signerCertificateFromCAPath, checkNonRepudiation, fecha,
                        certificateAuthorityOcspService), document, signature);
            }
            return "OK";
        } catch (DocumentSignException ex) {
            Log.getInstance().log(Level.SEVERE, ex.getMessage());
            Log.getInstance().logStackTrace(ex);
            return ex.getMessage();
        }
    }

    /**
     * Codifica un String en BASE64
     *
     * @param texto - String a codificar
     */
    public String EncodeBase64(String texto) {
        return Codecs.base64Encode(texto, "UTF-8");
    }

    /**
     * Decodifica un String en BASE64
     *
     * @param base64str - String a decodificar
     */
    public String DecodeBase64(String base64str) {
        return Codecs.base64Decode(base64str, "UTF-8");
    }

    /**
     * Obtiene la informacion del firmante desde un archivo firmado
     *
     * @param tipoFirma - Define el tipo de firma. Todoes los valores posibles
     * en
     * @see com.torranor.core.digitalSign
     * @param pathSigned - Nombre del archivo firmado.
     * @return - Informacion del certificado
     */
    public CertificateInformationBean getSignerInformation(String tipoFirma, String pathSigned) {
        try {
            // Only the signer's certificate is read. The strategy therefore gets no CA, revocation
            // or OCSP data, no non-repudiation check, and the current date. Any failure returns a
            // bean with empty fields, which is how callers can tell it failed.
            return getSignerInformationInt(tipoFirma, new OcspVerifierKeyStoreStrategy("", "", "",
                    false, new Date(), ""), Utils.loadByteArrayFromFile(pathSigned));
        } catch (DocumentSignException ex) {
            return new CertificateInformationBean("", "");
        }
    }

    /**
     * Obtiene la informacion del firmante desde una firma encodificada en
     * BASE64
     *
     * @param signature64Str - Firma del documento, encodificada en BASE64.
     * @return - Informacion del certificado
     */
    public CertificateInformationBean getSignerInformationEncodedIn64(String tipoFirma,
            String signature64Str) {
        try {
            return getSignerInformationInt(tipoFirma, new OcspVerifierKeyStoreStrategy("", "", "",
                    false, new Date(), ""), Codecs.base64Decode64(signature64Str, "UTF-8"));
        } catch (DocumentSignException ex) {
            return new CertificateInformationBean("", "");
        }
    }

    /**
     * Obtiene la informacion del firmante desde un certificado X.509
     *
     * @param pathCertificate - Nombre y path del Certificado X.509
     * @return - Informacion del certificado
     */
    public CertificateInformationBean getSignerInformation(String pathCertificate) {
        try {
            // The X.509 file is read through the verifier strategy directly. No DigitalSign class
            // is loaded, so no tipoFirma is needed. A call with a single String argument always
            // resolves to this overload.
            return (new OcspVerifierKeyStoreStrategy("", "", "", false, new Date(), ""))
                    .getSignerInformation(pathCertificate);
        } catch (DocumentSignException ex) {
            return new CertificateInformationBean("", "");
        }
    }

    /**
     * Obtiene la informacion de todas las firmas de un documento
     *
     * @param tipoFirma - Define el tipo de firma. Todoes los valores posibles
     * en
     * @see com.torranor.core.digitalSign
     * @param certificateAuthorityPath - Nombre del PKCS7-P12 con los
     * certificados de la autoridad certificadora.
     * @param certificateAuthorityRevocationsPath - Nombre del PKCS7-P12 con los
     * certificados revocados.
     * @param pathSigned - Nombre del archivo firmado.
     * @return - Colección con la Informacion de cada firma del documento
     */
    public SignInformationBeanCollection getSignsInformation(String tipoFirma,
            String certificateAuthorityPath, String certificateAuthorityRevocationsPath,
            String pathSigned) {
        try {
            return getSignsInformationInt(tipoFirma, new OcspVerifierKeyStoreStrategy(
                    certificateAuthorityPath, certificateAuthorityRevocationsPath, "", false,
                    new Date(), ""), Utils.loadByteArrayFromFile(pathSigned));
        } catch (DocumentSignException ex) {
            // On failure this returns a one-element collection instead of throwing. The entry's
            // details hold the error message and its certificate fields are empty.
            SignInformationBean signInformationBean = new SignInformationBean();
            signInformationBean.setDetails(ex.getMessage());
            signInformationBean.setCertificateInformationBean(new CertificateInformationBean("", ""));
            SignInformationBeanCollection signInformationBeanCollection = new SignInformationBeanCollection();
            signInformationBeanCollection.add(signInformationBean);
            return signInformationBeanCollection;
        }
    }

    /**
     * Obtiene la informacion de todas las firmas de un documento
     *
     * @param tipoFirma - Define el tipo de firma. Todoes los valores posibles
     * en
     * @see com.torranor.core.digitalSign
     * @param certificateAuthorityPath - Nombre del PKCS7-P12 con los
     * certificados de la autoridad certificadora.
     * @param certificateAuthorityRevocationsPath - Nombre del PKCS7-P12 con los
     * certificados revocados.
     * @param signature64Str - Firma del documento, encodificada en BASE64.
     * @return - Colección con la Informacion de cada firma del documento
     */
    public SignInformationBeanCollection getSignsInformationEncodedIn64(String tipoFirma,
            String certificateAuthorityPath, String certificateAuthorityRevocationsPath,
            String signature64Str) {
        try {
            return getSignsInformationInt(tipoFirma, new OcspVerifierKeyStoreStrategy(
                    certificateAuthorityPath, certificateAuthorityRevocationsPath, "", false,
                    new Date(), ""), Codecs.base64Decode64(signature64Str, "UTF-8"));
        } catch (DocumentSignException ex) {
            SignInformationBean signInformationBean = new SignInformationBean();
            signInformationBean.setDetails(ex.getMessage());
            signInformationBean.setCertificateInformationBean(new CertificateInformationBean("", ""));
            SignInformationBeanCollection signInformationBeanCollection = new SignInformationBeanCollection();
            signInformationBeanCollection.add(signInformationBean);
            return signInformationBeanCollection;
        }
    }

    /**
     * Obtiene la informacion de un documento firmado. Se recupera los
     * certificadores desde un Java Trust Store.
     *
     * @param tipoFirma - Define el tipo de firma. Todoes los valores posibles
     * en
     * @see com.torranor.core.digitalSign
     * @param certificateAuthorityTrustStorePath - Path del Java Trust Store
     * @param certificateAuthorityTrustStorePassword - Contraseña del Java Trust
     * Store
     * @param certificateAuthorityTrustStoreAlias - Alias para el Java Trust
     * Store
     * @param certificateAuthorityRevocationsPath - Nombre del PKCS7-P12 con los
     * certificados revocados.
     * @param pathSigned - Nombre del documento firmado.
     * @return - Colección con la Informacion de cada firma del documento
     */
    public SignInformationBeanCollection getSignsInformationTrustStore(String tipoFirma,
            String certificateAuthorityTrustStorePath,
            String certificateAuthorityTrustStorePassword,
            String certificateAuthorityTrustStoreAlias, String certificateAuthorityRevocationsPath,
            String pathSigned) {
        try {
            return getSignsInformationInt(tipoFirma, new OcspVerifierKeyStoreStrategy(
                    certificateAuthorityTrustStorePath, certificateAuthorityTrustStorePassword,
                    certificateAuthorityTrustStoreAlias, certificateAuthorityRevocationsPath, "",
                    false, new Date(), ""), Utils.loadByteArrayFromFile(pathSigned));
        } catch (DocumentSignException ex) {
            // The TrustStore variants return an empty collection on failure instead. Callers must
            // therefore treat both an empty collection and a single entry carrying details as
            // possible errors.
            return new SignInformationBeanCollection();
        }
    }

    /**
     * Obtiene la informacion de un documento firmado. Se recupera los
     * certificadores desde un Java Trust Store.
     *
     * @param tipoFirma - Define el tipo de firma. Todoes los valores posibles
     * en
     * @see com.torranor.core.digitalSign
     * @param certificateAuthorityTrustStorePath - Path del Java Trust Store
     * @param certificateAuthorityTrustStorePassword - Contraseña del Java Trust
     * Store
     * @param certificateAuthorityTrustStoreAlias - Alias para el Java Trust
     * Store
     * @param certificateAuthorityRevocationsPath - Nombre del PKCS7-P12 con los
     * certificados revocados.
     * @param signature64Str - Firma del documento, encodificada en BASE64.
     * @return - Colección con la Informacion de cada firma del documento
     */
    public SignInformationBeanCollection getSignsInformationTrustStoreEncodedIn64(String tipoFirma,
            String certificateAuthorityTrustStorePath,
            String certificateAuthorityTrustStorePassword,
            String certificateAuthorityTrustStoreAlias, String certificateAuthorityRevocationsPath,
            String signature64Str) {
        try {
            return getSignsInformationInt(tipoFirma, new OcspVerifierKeyStoreStrategy(
                    certificateAuthorityTrustStorePath, certificateAuthorityTrustStorePassword,
                    certificateAuthorityTrustStoreAlias, certificateAuthorityRevocationsPath, "",
                    false, new Date(), ""), Codecs.base64Decode64(signature64Str, "UTF-8"));
        } catch (DocumentSignException ex) {
            return new SignInformationBeanCollection();
        }
    }

    /**
     * Verifica si el PDF permite cambios
     *
     * @param pathToFile - Nombre del archivo PDF.
     * @return true si el permiso MDP del PDF es distinto de 1.
     * Si se da cualquier error se devuelve false.
     */
    public boolean pdfAllowsChanges(String pathToFile) {
        byte[] document;
        PDDocument pdDocument = null;
        try {
            document = Utils.loadByteArrayFromFile(pathToFile);
            pdDocument = PDDocument.load(document);
            // SigUtils.getMDPPermission returns 0 when the PDF has no DocMDP certification, so an
            // uncertified PDF reports true. Only level 1, where no changes are allowed, gives
            // false.
            int accessPermissions = SigUtils.getMDPPermission(pdDocument);
            pdDocument.close();
            return (accessPermissions != 1);
        } catch (DocumentSignException | IOException e) {
            Log.getInstance().log(Level.SEVERE, e.getMessage());
            Log.getInstance().logStackTrace(e);
            // A read or parse error also returns false, so false alone does not separate "changes
            // not allowed" from "could not read". Only the log tells them apart.
            return false;
        }
    }

    /**
     * Verifica si el PDF permite cambios
     *
     * @param document64Str - Documento en codificación BASE64.
     * @return true si el permiso MDP del PDF es distinto de 1.
     * Si se da un error de lectura se devuelve false.
     */
    public boolean pdfAllowsChangesEncodedIn64(String document64Str) {
        byte[] document;
        PDDocument pdDocument = null;
        try {
            document = Codecs.base64Decode64(document64Str, "UTF-8");
            pdDocument = PDDocument.load(document);
            int accessPermissions = SigUtils.getMDPPermission(pdDocument);
            pdDocument.close();
            // Any IOException from loading returns false, the same value a level 1 document gives.
            return (accessPermissions != 1);
        } catch (IOException e) {
            Log.getInstance().log(Level.SEVERE, e.getMessage());
            Log.getInstance().logStackTrace(e);
            return false;
        }
    }

    /**
     * Realiza la firma electronica del documento
     *
     * @param tipoFirma - Define el tipo de firma. Todoes los valores posibles
     * en
     * @see com.torranor.core.digitalSign
     * @param signerAlias - Alias del certificado dentro del P12.
     * @param signerStrategy - Manejador de llaves para X.509
     * @see com.torranor.core.digitalSign.signerStrategy
     * @param document - documento a firmar.
     * @return Documento firmado
     */
    byte[] signDocumentInt(String tipoFirma, String signerAlias, ISignerKeyStoreStrategy signerStrategy,
            byte[] document) throws DocumentSignException {
        try {
            // tipoFirma is appended to "com.torranor.core.", so it must be a class path relative to
            // that package in its exact case, for example "digitalSign.PDFDigitalSign". The class
            // needs a public no-argument constructor and must be a DigitalSign. Otherwise the
            // failure leaves this method as a DocumentSignException.
            Class clase = Class.forName("com.torranor.core." + tipoFirma);
            // A new instance is built on every call and gets the current field values. Setter
            // changes therefore only affect later calls, and nothing carries over from an earlier
            // signing.
            DigitalSign digitalSign = (DigitalSign) clase.newInstance();
            digitalSign.setAlias(signerAlias);
            digitalSign.setIncludeCertificate(
                    includeXmlSignerCertificate);
            // pdfCertificationLevel is 0 and includeXmlSignerCertificate is false unless their
            // setters were called. An empty xmlReferenceTag is passed on as is.
            digitalSign.setPdfCertificationLevel(pdfCertificationLevel);
            digitalSign.setReferenceTag(xmlReferenceTag);
            digitalSign.setAlgorithmName(algorithmName);
            if (isVisibleSignature) {
                // Only PRE_FIX or NONE can be chosen through this class.
                digitalSign.setVisibleSignature(VisibleSignatureType.PRE_FIX);
            } else {
                digitalSign.setVisibleSignature(VisibleSignatureType.NONE);
            }
            // Page and coordinates are fixed at -1 here and cannot be set through this class.
            digitalSign.setVisibleSignPage(-1);
            digitalSign.setVisibleSignCoordinates(-1.0F, -1.0F);
            digitalSign.setSignerKeyStoreStrategy(signerStrategy);
            return digitalSign.signDocument(document);
        } catch (Exception ex) {
            // Every failure leaves here as a DocumentSignException, including a missing class, a
            // bad cast or an error while signing. Its message is what the public methods return in
            // place of "OK".
            throw new DocumentSignException(ex.getMessage(), ex);
        }
    }

    /**
     * Verifica la firma electronica del documento
     *
     * @param tipoFirma - Define el tipo de firma. Todoes los valores posibles
     * en
     * @see com.torranor.core.digitalSign
     * @param verificador - Manejador de llaves para X.509
     * @see com.torranor.core.digitalSign.verifierStrategy
     * @param document - documento a verificar.
     * @param signature - firma que debio ser generada con las llaves del evento
     * signerKeyStoreStrategy en combinación con el documento. En caso de querer
     * validar la firma genérica, el documento y la firma deben estar presentes.
     * En el caso del PDF y de XML solo llega el documento. Notar que en el caso
     * del pdf y XML, el documento debera incluir la firma
     */
    private void verifyDigitalSignatureInt(String tipoFirma, IVerifierKeyStoreStrategy verificador,
            byte[] document, byte[] signature) throws DocumentSignException {
        DigitalSign digitalSign = null;
        try {
            Class clase = Class.forName("com.torranor.core." + tipoFirma);
            digitalSign = (DigitalSign) clase.newInstance();
            // Only the XML type is flagged for server-side verification. PDF and other types keep
            // whatever DigitalSign starts with.
            if (tipoFirma.equalsIgnoreCase("digitalSign.XMLDigitalSign")) {
                digitalSign.setIsXMLVerifyInServer(true);
            }
            digitalSign.setVerifierKeyStoreStrategy(verificador);
            digitalSign.verifyDigitalSignature(document, signature);
        } catch (Exception ex) {
            throw new DocumentSignException(ex.getMessage(), ex);
        }
    }

    /**
     * Obtiene la informacion del firmante de un documento firmado
     *
     * @param tipoFirma - Define el tipo de firma. Todoes los valores posibles
     * en
     * @see com.torranor.core.digitalSign
     * @param verificador - Manejador de llaves para X.509
     * @see com.torranor.core.digitalSign.verifierStrategy
     * @param signature - firma que debio ser generada con las llaves del evento
     * signerKeyStoreStrategy en combinación con el documento.
     * @return Informacion del certificado del firmante
     * @see com.torranor.core.digitalSign.CertificateInformationBean
     */
    private CertificateInformationBean getSignerInformationInt(String tipoFirma,
            IVerifierKeyStoreStrategy verificador, byte[] signature) throws DocumentSignException {
        DigitalSign digitalSign = null;
        try {
            // The same loading rule applies as in signDocumentInt. A new DigitalSign is built for
            // every call.
            Class clase = Class.forName("com.torranor.core." + tipoFirma);
            digitalSign = (DigitalSign) clase.newInstance();
            digitalSign.setVerifierKeyStoreStrategy(verificador);
            return digitalSign.getSignerInformation(signature);
        } catch (Exception ex) {
            throw new DocumentSignException(ex.getMessage(), ex);
        }
    }

    /**
     * Obtiene la información de las firmas de un documento
     *
     * @param tipoFirma - Define el tipo de firma. Todos los valores posibles en
     * @see com.torranor.core.digitalSign
     * @param verificador - Manejador de llaves para X.509
     * @see com.torranor.core.digitalSign.verifierStrategy
     * @param signature - firma que debio ser generada con las llaves del evento
     * signerKeyStoreStrategy en combinación con el documento.
     * @throws DocumentSignException
     * @return Colección con la información de cada firma.
     */
    private SignInformationBeanCollection getSignsInformationInt(String tipoFirma,
            IVerifierKeyStoreStrategy verificador, byte[] signature) throws DocumentSignException {
        DigitalSign digitalSign = null;
        try {
            // The same loading rule applies as in signDocumentInt. Any failure is rethrown as
            // DocumentSignException, and the public callers turn it into their fallback
            // collection.
            Class clase = Class.forName("com.torranor.core." + tipoFirma);
            digitalSign = (DigitalSign) clase.newInstance();
            digitalSign.setVerifierKeyStoreStrategy(verificador);
            return digitalSign.getAllSignerInformation(signature);
        } catch (Exception ex) {
            throw new DocumentSignException(ex.getMessage(), ex);
        }
    }
}

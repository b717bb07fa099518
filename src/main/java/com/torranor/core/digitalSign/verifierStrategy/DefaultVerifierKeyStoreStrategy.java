/*
 * Checks a signer's X.509 certificate in a fixed order: validity at the configured date or at the
 * current time, issuance by one of the CA certificates, revocation in the CRL file and, when
 * requested, the nonRepudiation key usage. The CA certificates come either from a certificate file
 * or from one alias of a key store file, depending on which constructor built the object. Both
 * constructors share the CRL path, signer path, flag and date. Files are read again on every call
 * and nothing is cached, and each failure surfaces as a DocumentSignException with a configured
 * message.
 */
package com.torranor.core.digitalSign.verifierStrategy;

import com.torranor.core.configuration.Configuration;
import com.torranor.core.digitalSign.CertificateInformationBean;
import com.torranor.core.digitalSign.exceptions.DocumentSignException;
import com.torranor.core.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

/**
 * Verifica certificados contra los certificados de una autoridad certificadora (archivo X.509 o
 * alias de un trust store) y una lista de revocaciones (CRL).
 */
public class DefaultVerifierKeyStoreStrategy implements IVerifierKeyStoreStrategy {

    /**
     * Only the first constructor sets this. When it is not blank, getCACertificates uses it before
     * the trust store.
     */
    private String certificateAuthorityPath;
    /**
     * These three fields stay non-final because the second constructor assigns them after
     * delegating through this(...). After the first constructor they remain null.
     */
    private String certificateAuthorityTrustStorePath;
    private String certificateAuthorityTrustStorePassword;
    private String certificateAuthorityTrustStoreAlias;
    private final String certificateAuthorityRevocationsPath;
    private final String signerCertificateFromCAPath;
    /**
     * When true, verifyCertificate also demands the nonRepudiation key usage bit.
     */
    private final boolean checkNonRepudiation;
    /**
     * This is the date at which validity is checked. A null value means the moment of each call.
     */
    private final Date fecha;

    /**
     * Constructor de entrada
     * @param certificateAuthorityPath Path de los certificados de la autoridad certificadora
     * @param certificateAuthorityRevocationsPath Path Lista de revocaciones
     * @param signerCertificateFromCAPath Path Certificado del firmante
     * @param checkNonRepudiation No repudio en origen
     * @param fecha Fecha de validación
     */
    public DefaultVerifierKeyStoreStrategy(final String certificateAuthorityPath,
                                           final String certificateAuthorityRevocationsPath,
                                           final String signerCertificateFromCAPath,
                                           final boolean checkNonRepudiation,
                                           final Date fecha) {
        this.certificateAuthorityPath = certificateAuthorityPath;
        this.certificateAuthorityRevocationsPath = certificateAuthorityRevocationsPath;
        this.signerCertificateFromCAPath = signerCertificateFromCAPath;
        this.checkNonRepudiation = checkNonRepudiation;
        this.fecha = fecha;
    }

    /**
     * Constructor de entrada
     * @param certificateAuthorityTrustStorePath Path del KeyStore
     * @param certificateAuthorityTrustStorePassword Password de acceso
     * @param certificateAuthorityTrustStoreAlias Alias del CA
     * @param certificateAuthorityRevocationsPath Path Lista de revocaciones
     * @param signerCertificateFromCAPath Path certificado de firma
     * @param checkNonRepudiation No repudio en origen
     * @param fecha Fecha de validación
     */
    public DefaultVerifierKeyStoreStrategy(final String certificateAuthorityTrustStorePath,
                                           final String certificateAuthorityTrustStorePassword,
                                           final String certificateAuthorityTrustStoreAlias,
                                           final String certificateAuthorityRevocationsPath,
                                           final String signerCertificateFromCAPath,
                                           final boolean checkNonRepudiation,
                                           final Date fecha) {
        // Passing null as the CA path makes getCACertificates fall through to the trust store.
        this(null, certificateAuthorityRevocationsPath, signerCertificateFromCAPath, checkNonRepudiation, fecha);
        this.certificateAuthorityTrustStorePath = certificateAuthorityTrustStorePath;
        this.certificateAuthorityTrustStorePassword = certificateAuthorityTrustStorePassword;
        this.certificateAuthorityTrustStoreAlias = certificateAuthorityTrustStoreAlias;
    }

    @Override
    public Certificate getSignerCertificateFromCA() throws DocumentSignException {
        // A blank path gives null, and verifyCertificate rejects null as not trusted.
        if (isBlank(this.signerCertificateFromCAPath)) {
            return null;
        }
        // Only the first certificate in the file is used. An empty or unreadable file raises
        // READ_CERTIFICATE_ERROR from readCertificates.
        return readCertificates(this.signerCertificateFromCAPath).get(0);
    }

    @Override
    public void verifyCertificate(final Certificate signerCert) throws DocumentSignException {
        // A null argument casts to null and is caught on the next line. A certificate that is not
        // X.509 fails here with ClassCastException.
        final X509Certificate certificate = (X509Certificate) signerCert;
        if (certificate == null) {
            throw new DocumentSignException(Configuration.getInstance().getMessage("CERTIFICATE_NOT_TRUSTED"));
        }
        try {
            // Validity is tested before trust, so an expired certificate reports
            // CERTIFICATE_EXPIRED even if no known CA issued it.
            certificate.checkValidity(this.fecha == null ? new Date() : this.fecha);
        } catch (CertificateExpiredException ex) {
            throw new DocumentSignException(Configuration.getInstance().getMessage("CERTIFICATE_EXPIRED"), ex);
        } catch (CertificateNotYetValidException ex) {
            throw new DocumentSignException(Configuration.getInstance().getMessage("CERTIFICATE_NOT_YET_VALID"), ex);
        }
        Certificate caCert = null;
        // The first candidate whose subject equals the issuer name and whose key verifies the
        // signature is taken. An empty list, for example from a missing alias, leaves caCert null.
        for (Certificate candidate : getCACertificates()) {
            if (isIssuedBy(certificate, (X509Certificate) candidate)) {
                caCert = candidate;
                break;
            }
        }
        if (caCert == null) {
            throw new DocumentSignException(Configuration.getInstance().getMessage("CERTIFICATE_NOT_TRUSTED"));
        }
        // The CRL signature is checked against the key of the CA found above, so this step needs
        // that match first.
        if (isRevoke(caCert, certificate)) {
            throw new DocumentSignException(Configuration.getInstance().getMessage("CERTIFICATE_REVOKED"));
        }
        // Index 1 of the key usage array is nonRepudiation.
        if (this.checkNonRepudiation
                && (certificate.getKeyUsage() == null || !certificate.getKeyUsage()[1])) {
            throw new DocumentSignException(Configuration.getInstance().getMessage("NON_REPUDIATION_ERROR"));
        }
    }

    /**
     * Sin CRL el certificado no se considera revocado. Una CRL que no se puede leer o que no está
     * firmada por la CA cuenta como revocado.
     */
    protected boolean isRevoke(final Certificate caCert, final X509Certificate cert) {
        if (isBlank(this.certificateAuthorityRevocationsPath)) {
            return false;
        }
        // Try-with-resources closes the CRL file on every return path, including the early returns
        // inside the loop.
        try (InputStream is = new FileInputStream(this.certificateAuthorityRevocationsPath)) {
            final CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (CRL crl : factory.generateCRLs(is)) {
                final X509CRL x509Crl = (X509CRL) crl;
                // Only the first CRL whose issuer equals the certificate's issuer is consulted. If
                // no CRL in the file matches, the loop ends and the certificate counts as revoked.
                if (x509Crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal())) {
                    // verify throws on a signature that does not match, and the catch below turns
                    // that into revoked.
                    x509Crl.verify(caCert.getPublicKey());
                    return x509Crl.isRevoked(cert);
                }
            }
            return true;
        } catch (Exception ex) {
            Log.getInstance().log(Level.SEVERE, ex.getMessage());
            Log.getInstance().logStackTrace(ex);
            return true;
        }
    }

    @Override
    public CertificateInformationBean getSignerInformation(final Certificate signerCert) throws DocumentSignException {
        final X509Certificate certificate = (X509Certificate) signerCert;
        // Only the issuer and subject distinguished names are passed on, in the RFC 2253 form that
        // getName returns.
        return new CertificateInformationBean(certificate.getIssuerX500Principal().getName(),
                certificate.getSubjectX500Principal().getName());
    }

    @Override
    public CertificateInformationBean getSignerInformation(final String certificatePath) throws DocumentSignException {
        // The information comes from the first certificate in the file.
        return getSignerInformation(readCertificates(certificatePath).get(0));
    }

    private List<Certificate> getCACertificates() throws DocumentSignException {
        // A certificate file that is not blank takes precedence over the trust store, and every
        // certificate in it is a candidate CA.
        if (!isBlank(this.certificateAuthorityPath)) {
            return readCertificates(this.certificateAuthorityPath);
        }
        final List<Certificate> certificates = new ArrayList<>();
        if (!isBlank(this.certificateAuthorityTrustStorePath)) {
            try {
                // KeyStore.getInstance(File, char[]) detects the store type from the file. A null
                // password fails in toCharArray and, like any load error, becomes
                // OPEN_KEYSTORE_ERROR.
                final KeyStore trustStore = KeyStore.getInstance(new File(this.certificateAuthorityTrustStorePath),
                        this.certificateAuthorityTrustStorePassword.toCharArray());
                final Certificate caCert = trustStore.getCertificate(this.certificateAuthorityTrustStoreAlias);
                // An unknown alias gives null and leaves the list empty. The caller then ends with
                // CERTIFICATE_NOT_TRUSTED rather than a key store error.
                if (caCert != null) {
                    certificates.add(caCert);
                }
            } catch (Exception ex) {
                throw new DocumentSignException(Configuration.getInstance().getMessage("OPEN_KEYSTORE_ERROR"), ex);
            }
        }
        // When both paths are blank, the result is also an empty list.
        return certificates;
    }

    private static boolean isIssuedBy(final X509Certificate certificate, final X509Certificate caCert) {
        // The inexpensive name comparison runs before the signature check.
        if (!certificate.getIssuerX500Principal().equals(caCert.getSubjectX500Principal())) {
            return false;
        }
        try {
            certificate.verify(caCert.getPublicKey());
            return true;
        } catch (Exception ex) {
            // Any verification failure, including a wrong key type, counts as not issued, and the
            // caller's loop moves on to the next candidate.
            return false;
        }
    }

    private static List<Certificate> readCertificates(final String path) throws DocumentSignException {
        // generateCertificates reads every certificate in the stream, DER or PEM encoded.
        try (InputStream is = new FileInputStream(path)) {
            final Collection<? extends Certificate> certificates =
                    CertificateFactory.getInstance("X.509").generateCertificates(is);
            if (certificates.isEmpty()) {
                throw new DocumentSignException(Configuration.getInstance().getMessage("READ_CERTIFICATE_ERROR") + " " + path);
            }
            return new ArrayList<>(certificates);
        } catch (DocumentSignException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DocumentSignException(Configuration.getInstance().getMessage("READ_CERTIFICATE_ERROR") + " " + path, ex);
        }
    }

    private static boolean isBlank(final String value) {
        // A string of only whitespace counts as blank.
        return value == null || value.trim().isEmpty();
    }
}

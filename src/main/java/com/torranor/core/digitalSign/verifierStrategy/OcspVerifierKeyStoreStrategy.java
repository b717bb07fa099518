package com.torranor.core.digitalSign.verifierStrategy;

import com.torranor.core.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Implementación de la validación de certificados por OCSP
 */
public final class OcspVerifierKeyStoreStrategy extends DefaultVerifierKeyStoreStrategy
        implements IVerifierKeyStoreStrategy {

    /**
     * Clock difference allowed between this machine and the responder when the response's update
     * times are checked.
     */
    private static final long MAX_CLOCK_SKEW = 15 * 60 * 1000L;

    private String urlOcspService;

    /**
     * Constructor de entrada
     * @param certificateAuthorityPath Path Autoridad de certificación firmante del certificado que se quiere validar
     * @param certificateAuthorityRevocationsPath Path Lista de revocaciones
     * @param signerCertificateFromCAPath Path Certificado del firmado
     * @param checkNonRepudiation No repudio en origen
     * @param fecha Fecha de validación
     * @param urlOcspService URL del servicio OCSP
     */
    public OcspVerifierKeyStoreStrategy(final String certificateAuthorityPath,
                                        final String certificateAuthorityRevocationsPath,
                                        final String signerCertificateFromCAPath,
                                        final boolean checkNonRepudiation,
                                        final Date fecha,
                                        final String urlOcspService) {
        super(certificateAuthorityPath, certificateAuthorityRevocationsPath,
                signerCertificateFromCAPath, checkNonRepudiation, fecha);
        this.urlOcspService = urlOcspService;
    }

    /**
     * Constructor de entrada
     * @param certificateAuthorityTrustStorePath Path del KeyStore
     * @param certificateAuthorityTrustStorePassword Password de acceso
     * @param certificateAuthorityTrustStoreAlias Alias del CA
     * @param certificateAuthorityRevocationsPath Path Lista de revocaciones
     * @param signerCertificateFromCAPath Path certificado de firma
     * @param checkNonRepudiation true si se quiere validar el no repudio en origen. Usado en ciertos certificados.
     * @param fecha Fecha de validación
     * @param urlOcspService URL del servicio OCSP
     */
    public OcspVerifierKeyStoreStrategy(final String certificateAuthorityTrustStorePath,
                                        final String certificateAuthorityTrustStorePassword,
                                        final String certificateAuthorityTrustStoreAlias,
                                        final String certificateAuthorityRevocationsPath,
                                        final String signerCertificateFromCAPath,
                                        final boolean checkNonRepudiation,
                                        final Date fecha,
                                        final String urlOcspService) {
        super(certificateAuthorityTrustStorePath, certificateAuthorityTrustStorePassword,
                certificateAuthorityTrustStoreAlias, certificateAuthorityRevocationsPath,
                signerCertificateFromCAPath, checkNonRepudiation, fecha);
        this.urlOcspService = urlOcspService;
    }

    /**
     * Any case without a definite, verified OCSP answer falls back to super.isRevoke. That covers
     * no URL, an I/O or parse error, a non-successful status, an unverified signature, a
     * mismatched or multiple response, a response out of its update times or carrying another
     * nonce, or unknown status.
     */
    @Override
    protected boolean isRevoke(final Certificate caCert, final X509Certificate certificate) {
        if (this.urlOcspService != null && !this.urlOcspService.trim().equals("")) {
            try {

                // The builders below look up "BC" by name, so it must be registered. Adding it
                // again while already installed leaves the existing one in place.
                Security.addProvider(new BouncyCastleProvider());

                // The ID hashes the issuer's name and key with SHA-1 and adds the serial. The
                // response is matched against this same ID.
                final CertificateID id =
                        new CertificateID(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build().
                                get(CertificateID.HASH_SHA1),
                                new X509CertificateHolder(caCert.getEncoded()),
                                certificate.getSerialNumber());

                final OCSPReqBuilder ocspPeticionBuilder = new OCSPReqBuilder();
                ocspPeticionBuilder.addRequest(id);
                // A fresh nonce: a responder that echoes it shows that its answer was made for this
                // request and is not a replayed one.
                final byte[] nonceBytes = new byte[16];
                new SecureRandom().nextBytes(nonceBytes);
                final Extension nonce = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
                        new DEROctetString(nonceBytes));
                ocspPeticionBuilder.setRequestExtensions(new Extensions(nonce));

                final OCSPReq ocspPeticion = ocspPeticionBuilder.build();

                final URL url = new URL(this.urlOcspService);

                final HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestProperty("Content-Type", "application/ocsp-request");
                con.setRequestProperty("Accept", "application/ocsp-response");
                // Enabling output makes HttpURLConnection send a POST carrying the DER-encoded
                // request.
                con.setDoOutput(true);

                final OutputStream out = con.getOutputStream();
                final DataOutputStream dataOut =
                        new DataOutputStream(new BufferedOutputStream(out));
                dataOut.write(ocspPeticion.getEncoded());
                dataOut.flush();
                dataOut.close();

                // Content that is not an InputStream fails the cast and lands in the fallback.
                final InputStream in = (InputStream) con.getContent();

                final byte[] bytes = Utils.streamToByteArray(in);

                final OCSPResp ocspResponse = new OCSPResp(bytes);
                final int ocspResponseStatus = ocspResponse.getStatus();

                if (OCSPResp.SUCCESSFUL == ocspResponseStatus) {

                    final BasicOCSPResp basicOCSPResp = (BasicOCSPResp) ocspResponse.getResponseObject();

                    // An unverified response is treated as no answer, not as good or revoked.
                    if (!isResponseSignatureValid(basicOCSPResp, caCert)) {
                        return super.isRevoke(caCert, certificate);
                    }

                    final SingleResp[] responses = basicOCSPResp.getResponses();
                    final Extension responseNonce = basicOCSPResp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
                    final long now = System.currentTimeMillis();
                    // Exactly one response whose ID matches the request is accepted. A response
                    // about another certificate must not decide revocation. Nor does a response
                    // with another nonce, or one out of date: made after now, or with its next
                    // update (its own time when it has none) already past, give or take the skew.
                    if (responses.length == 1 && id.equals(responses[0].getCertID())
                            && (responseNonce == null || nonce.equals(responseNonce))
                            && responses[0].getThisUpdate().getTime() <= now + MAX_CLOCK_SKEW
                            && (responses[0].getNextUpdate() != null ? responses[0].getNextUpdate()
                                    : responses[0].getThisUpdate()).getTime() >= now - MAX_CLOCK_SKEW) {
                        final SingleResp resp = responses[0];

                        final Object certStatus = resp.getCertStatus();
                        // In Bouncy Castle CertificateStatus.GOOD is null, hence the identity
                        // check. UnknownStatus takes the last branch.
                        if (certStatus == CertificateStatus.GOOD) {
                            return false;
                        } else if (certStatus instanceof RevokedStatus) {
                            return true;
                        } else {
                            return super.isRevoke(caCert, certificate);
                        }
                    } else {
                        return super.isRevoke(caCert, certificate);
                    }
                } else {
                    return super.isRevoke(caCert, certificate);
                }
            } catch (Exception ex) {
                return super.isRevoke(caCert, certificate);
            }
        }
        return super.isRevoke(caCert, certificate);
    }

    /**
     * Accepts a response signed by the CA key itself. Otherwise a bundled responder certificate
     * must be issued by the CA's subject name, carry the OCSP signing usage, be valid now and be
     * signed by the CA.
     */
    private boolean isResponseSignatureValid(final BasicOCSPResp basicOCSPResp, final Certificate caCert)
            throws Exception {
        final JcaContentVerifierProviderBuilder verifierBuilder =
                new JcaContentVerifierProviderBuilder().setProvider("BC");
        final X509CertificateHolder caHolder = new X509CertificateHolder(caCert.getEncoded());
        // A failure with the CA key is not final. The bundled responder certificates are tried
        // next.
        try {
            if (basicOCSPResp.isSignatureValid(verifierBuilder.build(caHolder))) {
                return true;
            }
        } catch (Exception ex) {
            // Se prueba con el certificado del respondedor
        }
        for (X509CertificateHolder responderCert : basicOCSPResp.getCerts()) {
            final ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(responderCert.getExtensions());
            if (responderCert.getIssuer().equals(caHolder.getSubject())
                    && eku != null && eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
                    && responderCert.isValidOn(new Date())
                    && responderCert.isSignatureValid(verifierBuilder.build(caHolder))
                    && basicOCSPResp.isSignatureValid(verifierBuilder.build(responderCert))) {
                return true;
            }
        }
        return false;
    }

}

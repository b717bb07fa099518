/*
 * Signs and verifies raw byte arrays with a detached signature, using the algorithm looked up from
 * algorithmName and keys from the inherited signer and verifier key-store strategies. signDocument
 * takes the private key for alias and returns only the signature bytes. verifyDigitalSignature
 * fetches the signer certificate from the CA, checks it, then checks the signature over the same
 * bytes. Both methods pass their own DocumentSignException through and wrap any other failure with
 * a configured message.
 */
package com.torranor.core.digitalSign;

import com.torranor.core.configuration.Configuration;
import com.torranor.core.digitalSign.exceptions.DocumentSignException;

import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;

/**
 * Produces a bare signature over the whole byte array with java.security.Signature. Nothing is
 * attached to the document.
 */
public class PlainTextDigitalSign extends DigitalSign {

    @Override
    public final byte[] signDocument(byte[] document) throws DocumentSignException {
        try {
            // An unknown or missing algorithm makes getInstance throw, which ends in the generic
            // SIGN_DOCUMENT_ERROR branch.
            Signature signer = Signature.getInstance(signingAlgorithm.get(this.algorithmName));
            PrivateKey privateKey = signerKeyStoreStrategy.getSignerPrivateKey(alias);
            // A missing key is reported as SIGN_DOCUMENT_CERT_ERROR, not as a generic signing
            // error.
            if (privateKey != null) {
                signer.initSign(privateKey);
                signer.update(document);
                return signer.sign();
            } else {
                throw new DocumentSignException(Configuration.getInstance().getMessage("SIGN_DOCUMENT_CERT_ERROR"));
            }
        } catch(DocumentSignException ex) {
            // Rethrown first so the specific message is not wrapped again by the generic handler
            // below.
            throw ex;
        } catch (Exception ex) {
            throw new DocumentSignException(Configuration.getInstance().getMessage("SIGN_DOCUMENT_ERROR"), ex);
        }
    }

    @Override
    public final void verifyDigitalSignature(byte[] document, byte[] signature) throws DocumentSignException {
        try {
            Signature verifier = Signature.getInstance(signingAlgorithm.get(this.algorithmName));
            Certificate signerCertificateFromCA = verifierKeyStoreStrategy.getSignerCertificateFromCA();
            // The certificate is checked before initVerify, so a failure here stops verification
            // before the signature is examined.
            verifierKeyStoreStrategy.verifyCertificate(signerCertificateFromCA);
            verifier.initVerify(signerCertificateFromCA);
            // These must be exactly the bytes that were signed; one changed byte makes verify
            // return false.
            verifier.update(document);
            boolean verified = verifier.verify(signature);
            // A mismatch ends in CORRUPT_DOCUMENT; returning normally means the signature matched.
            if (!verified) {
                throw new DocumentSignException(Configuration.getInstance().getMessage("CORRUPT_DOCUMENT"));
            }
        } catch(DocumentSignException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DocumentSignException(Configuration.getInstance().getMessage("VERIFY_DIGITAL_SIGNATURE_ERROR"), ex);
        }
    }

    @Override
    public final CertificateInformationBean getSignerInformation(byte[] signature) throws DocumentSignException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public SignInformationBeanCollection getAllSignerInformation(byte[] signature) throws DocumentSignException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

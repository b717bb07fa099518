/*
 * During XML signature validation, picks the verifying key from the certificates embedded in the
 * signature's KeyInfo. Entries are scanned in document order, and the search stops at the first
 * match. Purpose and context are ignored, and the certificate is not checked for validity or trust
 * here. A null KeyInfo, or one with no matching certificate, ends in KeySelectorException.
 */
package com.torranor.core.digitalSign;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Selecciona la clave pública del primer certificado X.509 del KeyInfo cuya clave corresponde al
 * método de firma.
 */
public class X509KeySelector extends KeySelector
{
    @Override
    public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method,
            XMLCryptoContext context) throws KeySelectorException
    {
        if (keyInfo != null)
        {
            for (Object info : keyInfo.getContent())
            {
                if (info instanceof X509Data)
                {
                    for (Object content : ((X509Data) info).getContent())
                    {
                        if (content instanceof X509Certificate)
                        {
                            final PublicKey key = ((X509Certificate) content).getPublicKey();
                            // The cast requires the method to be a SignatureMethod; any other
                            // AlgorithmMethod throws ClassCastException.
                            if (algorithmFits(((SignatureMethod) method).getAlgorithm(), key.getAlgorithm()))
                            {
                                return new KeySelectorResult()
                                {
                                    @Override
                                    public Key getKey()
                                    {
                                        return key;
                                    }
                                };
                            }
                        }
                    }
                }
            }
        }
        throw new KeySelectorException("No key found");
    }

    /**
     * The signature method URI names the key algorithm, e.g. "...#rsa-sha256" for RSA.
     */
    private static boolean algorithmFits(String signatureMethod, String keyAlgorithm)
    {
        String uri = signatureMethod.toLowerCase();
        String key = keyAlgorithm.toLowerCase();
        // With key "RSA", "...#rsa-sha256" contains "#rsa-" and matches. EC keys report "EC" while
        // their URIs use "#ecdsa-", hence the second test. The leading "#" keeps "dsa" from
        // matching inside "#ecdsa-".
        return uri.contains("#" + key + "-") || (key.equals("ec") && uri.contains("#ecdsa-"));
    }
}

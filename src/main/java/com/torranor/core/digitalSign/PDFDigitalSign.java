/*
 * Signs PDF documents with a detached CMS signature, and reads signatures back to check them and
 * describe their signers. Signing loads the bytes and refuses documents whose existing
 * certification forbids changes. It then adds a signature field, with an optional appearance,
 * writes an incremental update and fills its reserved contents with a CMS structure built from the
 * signer key and certificate. The key, certificate, algorithm, placement and certification level
 * come from state inherited from DigitalSign. The reading methods take the signer certificate from
 * the CMS in the file and hand it to the verifier key-store strategy, wrapping unexpected failures
 * in DocumentSignException with a configured message.
 */
package com.torranor.core.digitalSign;

import com.torranor.core.configuration.Configuration;
import com.torranor.core.digitalSign.exceptions.DocumentSignException;
import com.torranor.core.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.examples.signature.SigUtils;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class PDFDigitalSign extends DigitalSign {

    /**
     * Returns a new array holding the loaded file followed by one incremental update that carries
     * the new signature.
     */
    @Override
    public final byte[] signDocument(byte[] document) throws DocumentSignException {
        // The document and the signature options, with the appearance document that a visible
        // signature loads into them, are closed on every path.
        try (PDDocument pdDocument = PDDocument.load(document);
                SignatureOptions option = new SignatureOptions()) {
            // A permission of 1 from an existing certification means no change at all is allowed,
            // so the document is rejected before anything is written.
            int accessPermissions = SigUtils.getMDPPermission(pdDocument);
            if (accessPermissions == 1) {
                Log.getInstance().log(Level.SEVERE, "No changes to the document are permitted due to DocMDP transform parameters dictionary");
                throw new DocumentSignException(Configuration.getInstance().getMessage("SIGN_DOCUMENT_CERTIFIED"));
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The key and the certificate are looked up under the same alias, so the CMS signer
            // info names the certificate that matches the key.
            PrivateKey privateKey = signerKeyStoreStrategy.getSignerPrivateKey(alias);
            // A one-element chain: only the signer certificate, not its issuers, goes into the CMS
            // certificate store below.
            Certificate[] certificates = new Certificate[1];
            certificates[0] = signerKeyStoreStrategy.getSignerCertificate(alias);
            X509Certificate cert = (X509Certificate) certificates[0];
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            // With the detached subfilter the CMS carries no copy of the signed bytes; they are
            // the file itself outside the contents gap, which matches the detached generate call
            // below.
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setName(cert.getSubjectDN().getName());
            signature.setSignDate(Calendar.getInstance());
            // Level 1 certifies the result with permission 1, so calling this method again on the
            // signed output fails the check above with SIGN_DOCUMENT_CERTIFIED.
            if (pdfCertificationLevel == 1) {
                SigUtils.setMDPPermission(pdDocument, signature, 1);
            }
            // Any type other than NONE builds an appearance at the configured page and
            // coordinates, and the options receive the page that the appearance object resolves,
            // not the raw configured number.
            if (visibleSignature != VisibleSignatureType.NONE) {
                PDFDigitalSignVisible visibleSign = new PDFDigitalSignVisible(pdDocument, signature);
                visibleSign.setCoordinates(this.visibleSignPage, this.visibleSignX, this.visibleSignY);
                visibleSign.setVisibleSignatureType(this.visibleSignature);
                option.setVisualSignature(visibleSign.createVisibleSignature());
                option.setPage(visibleSign.getSignPage());
                pdDocument.addSignature(signature, option);
            } else {
                pdDocument.addSignature(signature);
            }
            // The signature must already be added before this call. It writes the update with a
            // reserved contents placeholder and returns the bytes outside it to be signed, so
            // output stays incomplete until setSignature patches the placeholder.
            ExternalSigningSupport externalSigning = pdDocument.saveIncrementalForExternalSigning(output);
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            // The JCA algorithm name is looked up in signingAlgorithm by algorithmName, and any
            // failure from the builder ends up as SIGN_DOCUMENT_ERROR.
            ContentSigner contentSigner = new JcaContentSignerBuilder(signingAlgorithm.get(this.algorithmName)).build(privateKey);
            gen.addSignerInfoGenerator(
                    new JcaSignerInfoGeneratorBuilder(
                            new JcaDigestCalculatorProviderBuilder().build()).build(contentSigner, cert));
            gen.addCertificates(new JcaCertStore(Arrays.asList(certificates)));
            CMSProcessableByteArray msg = new CMSProcessableByteArray(IOUtils.toByteArray(externalSigning.getContent()));
            // Passing false leaves the content out of the CMS, which gives a detached signature;
            // the reading methods rebuild that content from the byte range.
            CMSSignedData signedData = gen.generate(msg, false);
            byte[] cmsSignature = signedData.getEncoded();
            // If the encoded CMS is larger than the reserved space, PDFBox throws an IOException
            // here, and it is reported as SIGN_DOCUMENT_ERROR.
            externalSigning.setSignature(cmsSignature);
            return output.toByteArray();
        } catch (DocumentSignException ex) {
            // Specific failures, such as the certification rejection, keep their own message, and
            // only other exceptions are wrapped.
            Log.getInstance().log(Level.SEVERE, ex.getLocalizedMessage());
            throw ex;
        } catch (Exception ex) {
            // Any other failure, from parsing, CMS building or saving, is logged and wrapped with
            // its cause attached.
            Log.getInstance().log(Level.SEVERE, ex.getLocalizedMessage());
            throw new DocumentSignException(Configuration.getInstance().getMessage("SIGN_DOCUMENT_ERROR"), ex);
        }
    }

    /**
     * getSigningCertificate already checks the CMS signature over the byte range, and the strategy
     * then judges the certificate itself.
     */
    @Override
    public final void verifyDigitalSignature(byte[] document, byte[] signature) throws DocumentSignException {
        verifierKeyStoreStrategy.verifyCertificate(getSigningCertificate(document));
    }

    @Override
    public final CertificateInformationBean getSignerInformation(byte[] document) throws DocumentSignException {
        // Describes the signer of the signature that spans the whole file, which is the same
        // certificate that verifyDigitalSignature checks.
        return verifierKeyStoreStrategy.getSignerInformation(getSigningCertificate(document));
    }

    /**
     * Returns the certificate of the first signature whose byte range spans the whole file, after
     * its CMS signature checks out. Only the first signer info and the first certificate that
     * matches its identifier are used.
     */
    private X509Certificate getSigningCertificate(byte[] document) throws DocumentSignException {
        try {
            PDDocument pdDocument = PDDocument.load(document);
            // The dictionaries are read before closing, and the later steps cut the contents and
            // the signed bytes out of the byte array through the byte range.
            List<PDSignature> signatures = pdDocument.getSignatureDictionaries(); 
            pdDocument.close();
            if (signatures.size() > 0) {
                for (PDSignature signature : signatures) {
                    int[] byteRange = signature.getByteRange();
                    // A byte range holds four numbers: the start and length of the part before the
                    // contents, then the start and length of the part after it.
                    if(byteRange.length == 4) {
                        long documentLength = document.length;
                        long rangeMax = (long)byteRange[2]+byteRange[3];
                        COSDictionary signatureDictionary = signature.getCOSObject();
                        COSString contents = (COSString)signatureDictionary.getDictionaryObject(COSName.CONTENTS);
                        // The gap between the two parts is the hex-written contents: two digits
                        // per character plus the enclosing angle brackets. For example, 4000
                        // characters take 8002, so the range [0, 1000, 9002, 500] passes for a
                        // 9502-byte file.
                        int contentLen = contents.getString().length() * 2 + 2;
                        // The range must start at zero and end at the last byte with only the
                        // contents gap between, so a signature followed by later updates is
                        // skipped.
                        if(documentLength == rangeMax && byteRange[0] == 0 && byteRange[1]+contentLen == byteRange[2]) { 
                            byte[] signatureAsBytes = signature.getContents(document);
                            byte[] signedContentAsBytes = signature.getSignedContent(document);
                            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signedContentAsBytes), signatureAsBytes);
                            // An empty signer or certificate set makes next() throw
                            // NoSuchElementException, which is wrapped as
                            // VERIFY_DIGITAL_SIGNATURE_ERROR.
                            SignerInformation signerInfo = cms.getSignerInfos().getSigners().iterator().next();
                            X509CertificateHolder certificateHolder = (X509CertificateHolder)cms.getCertificates().getMatches(signerInfo.getSID()).iterator().next();
                            // The verifier uses the certificate carried in the CMS; whether that
                            // certificate is acceptable is left to verifierKeyStoreStrategy in the
                            // callers.
                            SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(certificateHolder);
                            boolean verified = signerInfo.verify(verifier);
                            if(verified) {
                                return new JcaX509CertificateConverter().getCertificate(certificateHolder);
                            } else {
                                // A failed check on the first signature that spans the file ends
                                // the search, and no other signature is tried.
                                throw new DocumentSignException(Configuration.getInstance().getMessage("CORRUPT_DOCUMENT"));
                            }
                        }
                    }
                }
                // Reached when signatures exist but none of them spans the whole file with a
                // four-number range.
                throw new DocumentSignException(Configuration.getInstance().getMessage("NO_SIGNATURE_ELEMENT_ERROR"));
            }
        } catch (DocumentSignException dse) {
            // Rethrown as is, so the specific messages above are not replaced by
            // VERIFY_DIGITAL_SIGNATURE_ERROR.
            throw dse;
        } catch (Exception ex) {
            throw new DocumentSignException(Configuration.getInstance().getMessage("VERIFY_DIGITAL_SIGNATURE_ERROR"), ex);
        }
        // Reached only when the document has no signature dictionary at all.
        throw new DocumentSignException(Configuration.getInstance().getMessage("NO_SIGNATURE_ELEMENT_ERROR"));
    }
    
    /**
     * Lists every signature with a four-number byte range and does not check that it covers the
     * whole file, so earlier signatures of an incrementally updated file appear too. The result is
     * empty when no signature has such a range.
     */
    @Override
    public SignInformationBeanCollection getAllSignerInformation(byte[] document) throws DocumentSignException {
        try {
            PDDocument pdDocument = PDDocument.load(document);
            List<PDSignature> signatures = pdDocument.getSignatureDictionaries(); 
            pdDocument.close();
            if (signatures.size() <= 0) {
                throw new DocumentSignException(Configuration.getInstance().getMessage("NO_SIGNATURE_ELEMENT_ERROR"));
            } else {
                SignInformationBeanCollection collection = new SignInformationBeanCollection();
                for (PDSignature signature : signatures) {
                    int[] byteRange = signature.getByteRange();
                    if (byteRange.length == 4) {
                        // A failure before the inner try of getSignInformation, such as malformed
                        // CMS data, escapes and aborts the whole listing.
                        collection.add(getSignInformation(document, signature));
                    }
                }
                return collection;
            }
        } catch (DocumentSignException dse) {
            throw dse;
        } catch (Exception ex) {
            throw new DocumentSignException(Configuration.getInstance().getMessage("VERIFY_DIGITAL_SIGNATURE_ERROR"), ex);
        }
    }
    
    /**
     * Builds one entry from the signer certificate details, the dictionary date, the validity and,
     * on a caught failure, its message. An entry is valid only when the CMS signature checks
     * against its embedded certificate and the strategy's certificate check does not throw.
     */
    private SignInformationBean getSignInformation(byte[] document, PDSignature signature) throws IOException, CertificateException, OperatorCreationException, CMSException {
        SignInformationBean signInformation = new SignInformationBean();
        COSDictionary signatureDictionary = signature.getCOSObject();
        COSString contents = (COSString) signatureDictionary.getDictionaryObject(COSName.CONTENTS);
        byte[] signatureAsBytes = signature.getContents(document);
        byte[] signedContentAsBytes = signature.getSignedContent(document);
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signedContentAsBytes), signatureAsBytes);
        // Uses the same selection as getSigningCertificate, taking the first signer and its first
        // matching certificate.
        SignerInformation signerInfo = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder certificateHolder = (X509CertificateHolder) cms.getCertificates().getMatches(signerInfo.getSID()).iterator().next();
        SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(certificateHolder);
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(certificateHolder);
        // The date comes from the signature dictionary, not from the CMS. It is optional there, and
        // without it the date stays null.
        if (signature.getSignDate() != null) {
            signInformation.setSignDate(new Date(signature.getSignDate().getTimeInMillis()));
        }
        try {
            // The certificate details are set first, so if the strategy throws here they stay null
            // and the entry is marked invalid with the message.
            signInformation.setCertificateInformationBean(verifierKeyStoreStrategy.getSignerInformation(certificate));
            // A plain false from verify leaves the details at their empty default; only caught
            // exceptions put a message there.
            if (signerInfo.verify(verifier)) {
                // The certificate check runs only after the CMS check passes, and a failure is
                // caught below.
                verifierKeyStoreStrategy.verifyCertificate(certificate);
                signInformation.setValid(true);
            } else {
                signInformation.setValid(false);
            }
        } catch(DocumentSignException | CMSException signException) {
            signInformation.setValid(false);
            signInformation.setDetails(signException.getMessage());
        }
        return signInformation;
    }
}

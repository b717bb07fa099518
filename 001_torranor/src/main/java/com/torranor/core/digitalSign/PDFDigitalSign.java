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
import org.apache.pdfbox.examples.signature.CMSProcessableInputStream;
import org.apache.pdfbox.examples.signature.SigUtils;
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

/**
 * Implementação da assinatura digital de documentos PDF
 *
 */
public class PDFDigitalSign extends DigitalSign {

    @Override
    public final byte[] signDocument(byte[] document) throws DocumentSignException {
        try {
            PDDocument pdDocument = PDDocument.load(document);

            // A DocMDP value of 1 on an existing certifying signature forbids any change,
            // including another signature, so signing stops here.
            final int accessPermissions = SigUtils.getMDPPermission(pdDocument);
            // Permissão DocMDP 1: nenhuma alteração no documento é permitida
            if (accessPermissions == 1) {
                System.out.println("No changes to the document are permitted due to DocMDP transform parameters dictionary");
                throw new DocumentSignException("No changes to the document are permitted");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            // sign PDF
            PrivateKey privateKey = signerKeyStoreStrategy.getSignerPrivateKey(alias);
            // The CMS certificate store gets this single signer certificate and no intermediates.
            Certificate certificates[] = new Certificate[1];
            certificates[0] = signerKeyStoreStrategy.getSignerCertificate(alias);
            // Expects the key store strategy to return an X.509 certificate. Any other type fails
            // the cast and ends in the generic catch below.
            X509Certificate cert = (X509Certificate) certificates[0];

            // Dados sobre quem está assinando
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE); // default filter
            // subfilter for basic and PAdES Part 2 signatures
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setName(cert.getSubjectDN().getName());
            // the signing date, needed for valid signature
            signature.setSignDate(Calendar.getInstance());

            // Define o nivel da assinatura do documento
            if (pdfCertificationLevel == 1) {
                // Makes this a certifying signature that forbids later changes. It is set before
                // the incremental save so the permission is inside the signed bytes.
                SigUtils.setMDPPermission(pdDocument, signature, 1);
            }

            // The appearance is placed on the page the visible signer reports, which is the page
            // used in the signature options.
            if (visibleSignature != VisibleSignatureType.NONE) {
                PDFDigitalSignVisible visibleSign = new PDFDigitalSignVisible(pdDocument, signature);
                visibleSign.setCoordinates(visibleSignPage, visibleSignX, visibleSignY);
                visibleSign.setVisibleSignatureType(visibleSignature);
                SignatureOptions option = new SignatureOptions();
                option.setVisualSignature(visibleSign.createVisibleSignature());
                option.setPage(visibleSign.getSignPage());
                pdDocument.addSignature(signature, option);
            } else {
                pdDocument.addSignature(signature);
            }
            // Writes the file with a placeholder for Contents. The output is complete only after
            // setSignature fills that placeholder.
            ExternalSigningSupport externalSigning = pdDocument.saveIncrementalForExternalSigning(output);

            // cms signing
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            // The algorithm comes from signingAlgorithm via algorithmName, whatever the variable
            // name says.
            ContentSigner sha1Signer = new JcaContentSignerBuilder(signingAlgorithm.get(algorithmName)).build(privateKey);
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(sha1Signer, cert));
            gen.addCertificates(new JcaCertStore(Arrays.asList(certificates)));

            CMSProcessableInputStream msg = new CMSProcessableInputStream(externalSigning.getContent());
            // Passing false leaves the content out of the CMS, as the detached subfilter requires.
            CMSSignedData signedData = gen.generate(msg, false);

            byte[] cmsSignature = signedData.getEncoded();
            externalSigning.setSignature(cmsSignature);
            // Closed only after setSignature, because the buffer holds the signed file only at
            // that point.
            pdDocument.close();
            return output.toByteArray();
        } catch (DocumentSignException ex) {
            Log.getInstance().log(Level.SEVERE, ex.getLocalizedMessage());
            throw ex;
        } catch (Exception ex) {
            Log.getInstance().log(Level.SEVERE, ex.getLocalizedMessage());
            throw new DocumentSignException(Configuration.getInstance().getMessage("SIGN_DOCUMENT_ERROR"), ex.getCause());
        }
    }

    @Override
    public final void verifyDigitalSignature(byte[] document, byte[] signature) throws DocumentSignException {
        // The certificate comes from the first signature that passes the checks in
        // getSigningCertificate.
        verifierKeyStoreStrategy.verifyCertificate(getSigningCertificate(document));
    }

    @Override
    public final CertificateInformationBean getSignerInformation(byte[] document) throws DocumentSignException {
        return verifierKeyStoreStrategy.getSignerInformation(getSigningCertificate(document));
    }

    /**
     * Returns the certificate of the first signature whose byte range covers the whole file and
     * whose CMS verifies. If that signature fails verification, CORRUPT_DOCUMENT is thrown without
     * trying others. No match gives NO_SIGNATURE_ELEMENT_ERROR.
     */
    private X509Certificate getSigningCertificate(byte[] document) throws DocumentSignException {
        try {
            PDDocument pdDocument = PDDocument.load(document);
            List<PDSignature> signatures = pdDocument.getSignatureDictionaries();
            // Closing early is fine, since later reads use the raw byte array and the kept
            // signature dictionaries.
            pdDocument.close();
            X509Certificate certificate;
            if (signatures.size() > 0) {
                for (PDSignature signature : signatures) {
                    int[] byteRange = signature.getByteRange();
                    // Only a two-segment range (offset, length, offset, length) is handled.
                    if (byteRange.length != 4) {
                        continue;
                    }
                    long documentLength = document.length;
                    // Summed as long so large offsets cannot overflow int.
                    long rangeMax = (long) byteRange[2] + byteRange[3];
                    COSDictionary signatureDictionary = signature.getCOSObject();
                    COSString contents = (COSString) signatureDictionary.getDictionaryObject(COSName.CONTENTS);
                    // Hex Contents uses two characters per byte plus the angle brackets. A
                    // 4096-byte slot gives a gap of 8194.
                    int contentLen = contents.getString().length() * 2 + 2;
                    //If this is a valid signature element, all fields have proper value
                    if (!(documentLength == rangeMax && byteRange[0] == 0 && byteRange[1] + contentLen == byteRange[2])) {
                        continue;
                    }
                    byte[] signatureAsBytes = signature.getContents(document);
                    byte[] signedContentAsBytes = signature.getSignedContent(document);
                    CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signedContentAsBytes), signatureAsBytes);
                    // Only the first SignerInfo and the first matching certificate are used. A
                    // missing one throws and becomes VERIFY_DIGITAL_SIGNATURE_ERROR.
                    SignerInformation signerInfo = cms.getSignerInfos().getSigners().iterator().next();
                    X509CertificateHolder certificateHolder = (X509CertificateHolder) cms.getCertificates().getMatches(signerInfo.getSID()).iterator().next();
                    // This checks the signature against the certificate embedded in the CMS
                    // itself. Trust in that certificate comes only from the key store strategy
                    // afterwards.
                    SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(certificateHolder);
                    boolean verifyRt = signerInfo.verify(verifier);
                    if (verifyRt) {
                        JcaX509CertificateConverter x509CertificateConverter = new JcaX509CertificateConverter();
                        certificate = x509CertificateConverter.getCertificate(certificateHolder);
                        return certificate;
                    } else {
                        throw new DocumentSignException(Configuration.getInstance().getMessage("CORRUPT_DOCUMENT"));
                    }
                }
            }
        } catch (DocumentSignException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DocumentSignException(Configuration.getInstance().getMessage("VERIFY_DIGITAL_SIGNATURE_ERROR"), ex.getCause());
        }
        throw new DocumentSignException(Configuration.getInstance().getMessage("NO_SIGNATURE_ELEMENT_ERROR"));
    }

    @Override
    public SignInformationBeanCollection getAllSignerInformation(byte[] document) throws DocumentSignException {
        try {
            PDDocument pdDocument = PDDocument.load(document);
            List<PDSignature> signatures = pdDocument.getSignatureDictionaries();
            pdDocument.close();
            if (signatures.size() <= 0) {
                throw new DocumentSignException(Configuration.getInstance().getMessage("NO_SIGNATURE_ELEMENT_ERROR"));
            }
            SignInformationBeanCollection collection = new SignInformationBeanCollection();
            for (PDSignature signature : signatures) {
                int[] byteRange = signature.getByteRange();
                if (byteRange.length != 4) {
                    continue;
                }
                collection.add(getSignInformation(document, signature));
            }
            return collection;
        } catch (DocumentSignException dse) {
            throw dse;
        } catch (Exception ex) {
            throw new DocumentSignException(Configuration.getInstance().getMessage("VERIFY_DIGITAL_SIGNATURE_ERROR"), ex.getCause());
        }
    }

    /**
     * A failed CMS check or a rejected certificate is recorded as invalid with details. Parsing
     * errors propagate and fail the whole listing.
     */
    private SignInformationBean getSignInformation(byte[] document, PDSignature signature) throws IOException, CertificateException, OperatorCreationException, CMSException {
        SignInformationBean signInformation = new SignInformationBean();
        COSDictionary signatureDictionary = signature.getCOSObject();
        COSString contents = (COSString) signatureDictionary.getDictionaryObject(COSName.CONTENTS);
        byte[] signatureAsBytes = signature.getContents(document);
        byte[] signedContentAsBytes = signature.getSignedContent(document);
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signedContentAsBytes), signatureAsBytes);
        SignerInformation signerInfo = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder certificateHolder
                = (X509CertificateHolder) cms.getCertificates().getMatches(signerInfo.getSID()).iterator().next();
        SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(certificateHolder);
        X509Certificate certificate
                = new JcaX509CertificateConverter().getCertificate(certificateHolder);

        // This is the date claimed in the signature dictionary, not a verified timestamp.
        signInformation.setSignDate(new Date(signature.getSignDate().getTimeInMillis()));
        try {
            // Filled before verification so the certificate details appear even on invalid
            // entries.
            signInformation.setCertificateInformationBean(verifierKeyStoreStrategy.getSignerInformation(certificate));
            if (signerInfo.verify(verifier)) {
                // The certificate is checked only when the CMS signature itself verifies.
                verifierKeyStoreStrategy.verifyCertificate(certificate);
                signInformation.setValid(true);
            } else {
                signInformation.setValid(false);
            }
        } catch (DocumentSignException | CMSException signException) {
            signInformation.setValid(false);
            signInformation.setDetails(signException.getMessage());
        }
        return signInformation;
    }

}

package com.torranor.core.digitalSign;

import com.torranor.core.configuration.Configuration;
import com.torranor.core.digitalSign.exceptions.DocumentSignException;
import com.torranor.core.utils.Utils;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Signs XML documents with an enveloped XML-DSig signature and verifies them again. Keys and
 * certificates come from the signer and verifier key store strategies.
 */
public class XMLDigitalSign extends DigitalSign
{
    /**
     * Firma el documento con la clave privada del firmante.
     * @param document_ Documento que se quiere firmar.
     * @return Documento firmado.
     * @throws DocumentSignException .
     */
    @Override
    public final byte[] signDocument(byte[] document_) throws DocumentSignException
    {
        // Any failure other than a DocumentSignException is rethrown as SIGN_DOCUMENT_ERROR, with
        // the original exception as its cause.
        try
        {
            Document nonSignedDocument = Utils.byteArrayToDocument(document_);
            // By default the Signature element is appended as the last child of the root element.
            Node sigParent = nonSignedDocument.getDocumentElement();
            XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance();
            // An empty URI makes the reference cover the whole document.
            String referenceURI = "";
            
            // Remark: in case of reference to "the same" document using an anchor defined
            // by an id.
            if(!this.referenceTag.equalsIgnoreCase(""))
            {
                // referenceTag serves both as the element name looked up here and as the id value
                // given to it. Only the first element with that name is used.
                NodeList elList = nonSignedDocument.getElementsByTagName(this.referenceTag);
                nonSignedDocument.getElementById(this.referenceTag);
                
                if (elList != null && elList.getLength() > 0)
                {
                    // With a reference tag, the signature is placed in the parent of the
                    // referenced element, as its sibling.
                    sigParent = elList.item(0).getParentNode();
                    ((Element)elList.item(0)).setAttributeNS(null, "id", this.referenceTag);
                    // The attribute must be registered as an ID for the "#referenceTag" URI to
                    // resolve while signing. A plain attribute named "id" is not an ID in DOM.
                    Attr idAttr = ((Element)elList.item(0)).getAttributeNode("id");
                    ((Element)elList.item(0)).setIdAttributeNode(idAttr, true);
                }
                // The URI is set even when no element with that name was found.
                referenceURI = "#" + this.referenceTag;
            }
            String digestMethodName;
            String sigAlgorithmName;
            // Any value other than exactly "SHA1" or "SHA256" selects SHA-512. A null
            // algorithmName throws inside the switch and is reported as SIGN_DOCUMENT_ERROR.
            switch (this.algorithmName)
            {
                case "SHA1":
                    digestMethodName = "http://www.w3.org/2000/09/xmldsig#sha1";
                    sigAlgorithmName = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
                    break;
                case "SHA256":
                    digestMethodName = "http://www.w3.org/2001/04/xmlenc#sha256";
                    sigAlgorithmName = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
                    break;
                default:
                    digestMethodName = "http://www.w3.org/2001/04/xmlenc#sha512";
                    sigAlgorithmName = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
                    break;
            }
            
            // Transformer para el método de digestión.
            List<Transform> transforms = new ArrayList<>();
            // The enveloped-signature transform removes the Signature element from the digested
            // content. Without it, the digest would include the signature being created and could
            // never validate.
            transforms.add(sigFactory.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature",  (TransformParameterSpec) null));
            
            if (this.algorithmName.equals("SHA1"))
            {
                // Only for SHA1, exclusive canonicalization without comments runs after the
                // enveloped transform. The order matters: the signature must be removed before
                // canonicalizing.
                transforms.add(sigFactory.newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#", (C14NMethodParameterSpec) null));
            }
            
            // Método de digestión para crear el DigestValue.
            Reference ref = sigFactory.newReference(referenceURI, sigFactory.newDigestMethod(digestMethodName, null), transforms, null, null);
            // SignedInfo is always canonicalized with comments, whatever transforms the reference
            // uses.
            SignedInfo signedInfo = sigFactory.newSignedInfo(sigFactory.newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#WithComments",  (C14NMethodParameterSpec) null),
                sigFactory.newSignatureMethod(sigAlgorithmName, null), Collections.singletonList(ref));
            
            // A null or blank alias selects the first key store entry that holds a private key.
            PrivateKey privateKey = this.signerKeyStoreStrategy.getSignerPrivateKey(this.alias);
            if (privateKey == null)
            {
                throw new DocumentSignException(Configuration.getInstance().getMessage("SIGN_DOCUMENT_CERT_ERROR"));
            }
            
            // Crear el contexto de firma.
            DOMSignContext dsc = new DOMSignContext(privateKey, sigParent);

            // Without includeCertificate the signature has no KeyInfo. Verification then takes the
            // certificate from the CA key store.
            KeyInfo ki = null;
            if (this.includeCertificate)
            {
                // Incluir certificados en KeyInfo.
                KeyInfoFactory kif = sigFactory.getKeyInfoFactory();
                // Only the signer certificate goes into X509Data, not its chain.
                List x509Content = new ArrayList();
                x509Content.add(this.signerKeyStoreStrategy.getSignerCertificate(this.alias));
                X509Data xd = kif.newX509Data(x509Content);
                ki = kif.newKeyInfo(Collections.singletonList(xd));
            }
            
            // Crear XMLSignature.
            XMLSignature signature = sigFactory.newXMLSignature(signedInfo, ki);
            
            // Firmar.
            signature.sign(dsc);
            
            // Devolver el documento firmado.
            return Utils.documentToByteArray(nonSignedDocument);
        }
        catch (DocumentSignException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new DocumentSignException(Configuration.getInstance().getMessage("SIGN_DOCUMENT_ERROR"), ex);
        }
    }
    
    /**
     * Verifica la firma digital.
     * @param document_ Documento que se quiere verificar.
     * @param signature_ Firma en formato binario.
     * @throws DocumentSignException .
     */
    @Override
    public final void verifyDigitalSignature(byte[] document_, byte[] signature_) throws DocumentSignException
    {
        // Verificar el X509Certificate mediante el listado de certificados en KeyStore.
        this.verifierKeyStoreStrategy.verifyCertificate(getSigningCertificate(document_));
    }
    
    /**
     * Obtiene la información del firmante.
     * @param document_ Documento que se quiere verificar.
     * @return Información del firmante.
     * @throws DocumentSignException .
     */
    @Override
    public final CertificateInformationBean getSignerInformation(byte[] document_) throws DocumentSignException
    {
        // The signature is validated before the signer information is returned. A failed
        // validation throws instead.
        return this.verifierKeyStoreStrategy.getSignerInformation(getSigningCertificate(document_));
    }
    
    /**
     * Obtiene la información de todos los firmantes. No soportado para XML.
     * @param signature_ Firma de la que se desea extraer la información.
     * @return Listado con la información de todos los firmantes del documento
     * @throws DocumentSignException .
     */
    @Override
    public SignInformationBeanCollection getAllSignerInformation(byte[] signature_) throws DocumentSignException
    {
        // This always throws for XML. Signer information is available only through
        // getSignerInformation.
        throw new UnsupportedOperationException("Not supported.");
    }
    
    /**
     * Obtiene el certificado del firmante del documento tras validar la firma.
     * @param document_ Documento firmado.
     * @return Certificado del firmante, o null si el KeyInfo no contiene ninguno.
     * @throws DocumentSignException .
     */
    private X509Certificate getSigningCertificate(byte[] document_) throws DocumentSignException
    {
        // The signature is validated before any certificate is read. The first X509Certificate
        // inside an X509Data is returned, and any others are ignored.
        try
        {
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance();
            XMLSignature extractedSignature = extractXMLSignature(factory, document_);
            
            // The CA certificate is used only when the signature has no KeyInfo. It is returned as
            // is.
            if (extractedSignature.getKeyInfo() != null)
            {
                // Get the KeyInfo certificate.
                for (Object xmlElem : extractedSignature.getKeyInfo().getContent())
                {
                    if (xmlElem instanceof X509Data)
                    {
                        X509Data data = (X509Data) xmlElem;

                        List<?> x509DataContent = data.getContent();
                        for (Object content : x509DataContent)
                        {
                            if (content instanceof X509Certificate)
                            {
                                return (X509Certificate) content;
                            }
                        }
                    }
                }
            }
            else
            {
                // Sin keyinfo, verificar con los certificados de una autoridad certificadora.
                return (X509Certificate) this.verifierKeyStoreStrategy.getSignerCertificateFromCA();
            }
            // Reached when KeyInfo exists but holds no X509Certificate.
            return null;
        }
        catch (DocumentSignException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new DocumentSignException(Configuration.getInstance().getMessage("VERIFY_DIGITAL_SIGNATURE_ERROR"), ex);
        }
    }
    
    /**
     * Extrae la firma del documento.
     * @param factory .
     * @param document_ Documento a verificar.
     * @return Objeto XMLSignature con la información del Signature/KeyInfo.
     * @throws DocumentSignException .
     */
    private XMLSignature extractXMLSignature(XMLSignatureFactory factory, byte[] document_) throws DocumentSignException
    {
        try
        {
            Document signedDocument;
            // isXMLVerifyInServer selects which parser builds the DOM.
            if (this.isXMLVerifyInServer)
            {
                signedDocument = Utils.byteArrayToDocumentServer(document_);
            }
            else
            {
                signedDocument = Utils.byteArrayToDocument(document_);
            }
            
            // The lookup matches the XML-DSig namespace, so the document must be parsed
            // namespace-aware to find any Signature.
            NodeList signatureNodes = signedDocument.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
            
            if (signatureNodes.getLength() == 0)
            {
                throw new DocumentSignException(Configuration.getInstance().getMessage("NO_SIGNATURE_ELEMENT_ERROR"));
            }
            
            // With several signatures, only the last one in document order is validated.
            Node lastSignature = signatureNodes.item(signatureNodes.getLength() - 1);
            
            DOMValidateContext valContext;
            
            // When a CA certificate exists, it is checked first and its public key is used
            // directly. Any certificate in KeyInfo then plays no part in validation.
            Certificate signerCertificate = this.verifierKeyStoreStrategy.getSignerCertificateFromCA();
            if (signerCertificate != null)
            {
                this.verifierKeyStoreStrategy.verifyCertificate(signerCertificate);
                valContext = new DOMValidateContext(signerCertificate.getPublicKey(), lastSignature);
            }
            else
            {
                // Without a CA certificate, X509KeySelector chooses the validation key.
                valContext = new DOMValidateContext(new X509KeySelector(), lastSignature);
            }
            
            XMLSignature extractedSignature = factory.unmarshalXMLSignature(valContext);
            // Only the first reference is inspected for an id anchor.
            Reference reference = extractedSignature.getSignedInfo().getReferences().get(0);

            // Remark, in case of an anchor by id element.
            if (!reference.getURI().equalsIgnoreCase(""))
            {
                String referenceURI = reference.getURI();
                // Every "#" is removed, not only the leading one.
                referenceURI = referenceURI.replace("#", "");
                NodeList elList = signedDocument.getElementsByTagName(referenceURI);
                
                if (elList != null && elList.getLength() > 0)
                {
                    Element elem = (Element)elList.item(0);
                    Attr idAttr = elem.getAttributeNode("id");
                    // If the element has no "id" attribute, idAttr is null. The call then fails
                    // and is reported as VERIFY_DIGITAL_SIGNATURE_ERROR.
                    valContext.setIdAttributeNS(elem, null, idAttr.getName());
                }
            }
            
            // False means the signature value or a reference digest does not match. This is
            // reported as CORRUPT_DOCUMENT.
            boolean validationResult = extractedSignature.validate(valContext);
            if (!validationResult)
            {
                throw new DocumentSignException(Configuration.getInstance().getMessage("CORRUPT_DOCUMENT"));
            }
            
            return extractedSignature;
        }
        catch (DocumentSignException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new DocumentSignException(Configuration.getInstance().getMessage("VERIFY_DIGITAL_SIGNATURE_ERROR"), ex);
        }
    }
}

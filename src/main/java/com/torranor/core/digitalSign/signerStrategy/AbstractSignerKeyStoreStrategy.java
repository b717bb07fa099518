package com.torranor.core.digitalSign.signerStrategy;

import com.torranor.core.configuration.Configuration;
import com.torranor.core.digitalSign.exceptions.DocumentSignException;
import com.torranor.core.utils.Log;

import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;

/**
 * Shared key store access for signer strategies. Subclasses load the store through getKeyStore and
 * must call initKeyStore before any other method is used.
 */
public abstract class AbstractSignerKeyStoreStrategy implements ISignerKeyStoreStrategy
{
    private KeyStore keyStore;
    /**
     * The same password opens the key store and recovers every private key.
     */
    String signerInfoPass;
        
    /**
     * Constructor de la clase.
     * @param signerInfoPass_ Contraseña del Keystore del firmante.
     */
    AbstractSignerKeyStoreStrategy(String signerInfoPass_)
    {
        this.signerInfoPass = signerInfoPass_;
    }

    /**
     * Obtiene la clave privada del firmante.
     * @param signerAlias_ Alias de la persona firmante. Si es vacío se usa el primer
     * alias con clave privada.
     * @return Clave privada del firmante.
     * @throws DocumentSignException .
     */
    @Override
    public PrivateKey getSignerPrivateKey(String signerAlias_) throws DocumentSignException
    {
        try
        {
            char[] password = this.signerInfoPass.toCharArray();
            // The store password is reused as the key password. KeyStore.getKey returns null for
            // an alias without a key entry, and signDocument checks for that.
            return (PrivateKey) this.keyStore.getKey(getAlias(this.keyStore, signerAlias_), password);
        }
        catch (IOException ex)
        {
            // An IOException is reported as a wrong password. Any other failure is reported as
            // GET_PRIVATE_KEY_ERROR.
            throw new DocumentSignException(Configuration.getInstance().getMessage("WRONG_PASSWORD_ERROR"), ex);
        }
        catch (Exception ex)
        {
            throw new DocumentSignException(Configuration.getInstance().getMessage("GET_PRIVATE_KEY_ERROR"), ex);
        }
    }

    /**
     * Obtiene el certificado del firmante.
     * @param signerAlias_ Alias de la persona firmante. Si es vacío se usa el primer
     * alias con clave privada.
     * @return Certificado del firmante.
     * @throws DocumentSignException 
     */
    @Override
    public Certificate getSignerCertificate(String signerAlias_) throws DocumentSignException
    {
        try
        {
            // An entry whose certificate is not X509 fails the cast and is reported as
            // GET_CERTIFICATE_ERROR.
            return (X509Certificate)this.keyStore.getCertificate(getAlias(this.keyStore, signerAlias_));
        }
        catch (IOException ex)
        {
            throw new DocumentSignException(Configuration.getInstance().getMessage("WRONG_PASSWORD_ERROR"), ex);
        }
        catch (Exception ex)
        {
            throw new DocumentSignException(Configuration.getInstance().getMessage("GET_CERTIFICATE_ERROR"), ex);
        }
    }

    /**
     * Obtiene un listado con todas las claves privadas y los certificados del KeyStore
     * del firmante.
     * @return Listado con el alias y el CN y la validez de cada certificado.
     * @throws DocumentSignException .
     */
    @Override
    public List<KeyStoreCetificateBean> listKeyStoreCetificateBean() throws DocumentSignException
    {
        // Lists only entries with a private key. Expired certificates are skipped, and
        // not-yet-valid ones are kept with a "[NotYetValid]" suffix.
        List<KeyStoreCetificateBean> certificates = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");        
        // Becomes true once any expired certificate with a private key is seen. It separates "only
        // expired" from "empty store".
        boolean expired = false;

        try
        {
            Enumeration<String> aliases = this.keyStore.aliases();
            while (aliases.hasMoreElements())
            {
                // Quotes are stripped from the alias. The stripped alias is used both for the
                // lookups and for the listed bean.
                String alias = aliases.nextElement().replace("\"", "");
                boolean notYet = false;

                char[] password = this.signerInfoPass.toCharArray();
                // A key that cannot be recovered with the store password throws here. That aborts
                // the whole listing with GET_PRIVATE_KEY_ERROR.
                PrivateKey privateKey = (PrivateKey) this.keyStore.getKey(alias, password);
                if (privateKey == null)
                {
                    continue;
                }

                X509Certificate cert = (X509Certificate) this.keyStore.getCertificate(alias);
                
                // Revisar la fecha del certificado y que key usage[0] (digitalSignature) esté activo.
                try
                {
                    cert.checkValidity(new Date());

                    boolean digitalSignature;
                    try
                    {
                        // Index 0 of the key usage array is digitalSignature. A certificate
                        // without the extension gives null, which counts as not allowed.
                        digitalSignature = cert.getKeyUsage()[0];
                    }
                    catch (Exception ex)
                    {
                        digitalSignature = false;
                    }

                    if (!digitalSignature)
                    {
                        // A certificate without digitalSignature aborts the entire listing; it is
                        // not skipped.
                        throw new DocumentSignException(Configuration.getInstance().getMessage("USAGE_CERTIFICATE_ERROR"));
                    }
                }
                catch (CertificateExpiredException e)
                {
                    Log.getInstance().log(Level.INFO, cert.getSubjectDN().getName() + " CertificateExpiredException");
                    expired = true;
                    continue;
                }
                catch (CertificateNotYetValidException e)
                {
                    Log.getInstance().log(Level.INFO, cert.getSubjectDN().getName() + " CertificateNotYetValidException");
                    notYet = true;
                }
                
                // For example, the subject "CN=Test, O=Org" gives "Test;
                // validity=notBefore-notAfter", with both dates in dd/MM/yyyy. The last part
                // containing "CN=" wins, and with no such part the full subject is kept. A CN
                // value containing "=" is cut at the "=".
                String[] aux = cert.getSubjectDN().getName().split(", ");
                String cn = cert.getSubjectDN().getName();
                for (String str : aux)
                {
                    if (str.contains("CN="))
                    {
                        cn = str.trim().split("=")[1].replace("\"", "") + "; validity=" + dateFormat.format(cert.getNotBefore()) + "-" + dateFormat.format(cert.getNotAfter());
                    }
                }
                if (notYet)
                {
                    cn = cn + "[NotYetValid]";
                }
                certificates.add(new KeyStoreCetificateBean(alias, cn));
            }
        }
        catch (DocumentSignException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new DocumentSignException(Configuration.getInstance().getMessage("GET_PRIVATE_KEY_ERROR"), ex);
        }
        // EXPIRED_ONLY is thrown only when nothing was listed and at least one expired certificate
        // was seen. An empty store returns an empty list.
        if ((expired) && (certificates.size() == 0))
        {
            throw new DocumentSignException(Configuration.getInstance().getMessage("EXPIRED_ONLY"));
        }
        return certificates;
    }
    
    @Override
    public void close() throws DocumentSignException
    {
        // After close, every method that uses the store or the password fails with a
        // DocumentSignException.
        this.keyStore = null;
        this.signerInfoPass = null;
    }
    
    /**
     * Inicailiza la propiedad keyStore.
     * @throws DocumentSignException 
     */
    protected final void initKeyStore() throws DocumentSignException
    {
        // Subclasses call this from their constructor after setting whatever fields getKeyStore
        // reads.
        this.keyStore = getKeyStore(this.signerInfoPass);
    }
    
    /**
     * Obtiene el KeyStore con el que se hará la firma.
     * @param signerInfoPass_ Contraseña para acceder al KeyStore.
     * @return KeyStore
     * @throws DocumentSignException .
     */
    protected abstract KeyStore getKeyStore(String signerInfoPass_) throws DocumentSignException;
    
    /**
     * Obtiene el alias válido para obtener la clave privada y el certificado.
     * @param keyStore_ KeyStore de donde se obtendrá el alias.
     * @param signerAlias_ Alias proporcionado.
     * @return Alias válido para obtener la clave privda o notificado por parámetro.
     * @throws Exception .
     */
    protected String getAlias(KeyStore keyStore_, String signerAlias_) throws Exception
    {
        // A null or blank alias selects the first alias whose private key can be recovered with
        // the store password. Entries that throw are skipped, and null is returned if none
        // qualifies. A non-blank alias is returned untrimmed and unchecked.
        if ((signerAlias_ == null) || (signerAlias_.trim().equals("")))
        {
            Enumeration<String> aliases = keyStore_.aliases();
            signerAlias_ = null;
            while (signerAlias_ == null && aliases.hasMoreElements())
            {
                signerAlias_ = aliases.nextElement();
                try
                {
                    if (keyStore_.getKey(signerAlias_, this.signerInfoPass.toCharArray()) == null)
                    {
                        signerAlias_ = null;
                    }
                }
                catch (Exception ex)
                {
                    signerAlias_ = null;
                }
            }
        }
        return signerAlias_;
    }
}

package com.torranor.core.digitalSign.signerStrategy;

import com.torranor.core.configuration.Configuration;
import com.torranor.core.digitalSign.exceptions.DocumentSignException;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;

/**
 * Loads the signer key store from a file path, trying PKCS12 first and then JKS.
 */
public final class DefaultSignerKeyStoreStrategy extends AbstractSignerKeyStoreStrategy implements ISignerKeyStoreStrategy
{
    private String signerInfoPath;
    
    /**
     * Constructor de la clase.
     * @param signerInfoPath_ Ruta del KeyStore del firmante.
     * @param signerInfoPass_ Contraseña para obtener la información del KeyStore del firmante.
     */
    public DefaultSignerKeyStoreStrategy(String signerInfoPath_, String signerInfoPass_) throws DocumentSignException
    {
        super(signerInfoPass_);
        this.signerInfoPath = signerInfoPath_;
        // signerInfoPath must be set before this call, because getKeyStore reads it.
        super.initKeyStore();
    }
    
    /**
     * Obtiene el KeyStore con el que se hará la firma, probando primero PKCS12 y después JKS.
     * @param signerInfoPass_ Contraseña para acceder al KeyStore.
     * @return KeyStore
     * @throws DocumentSignException .
     */
    @Override
    protected final KeyStore getKeyStore(String signerInfoPass_) throws DocumentSignException
    {
        // Each attempt closes its file stream, whether the load succeeds or not.
        try (FileInputStream privateKeyStream = new FileInputStream(this.signerInfoPath))
        {
            // Any failure of the PKCS12 attempt, including a wrong password, falls through to the
            // JKS attempt. Only the second attempt's error is reported.
            KeyStore keyStore = KeyStore.getInstance(Configuration.getInstance().getParameter("PKCS12_KEYSTORE_TYPE"));
            char[] password = signerInfoPass_.toCharArray();
            keyStore.load(privateKeyStream, password);
            return keyStore;
        }
        catch (Exception ex)
        {
            try (FileInputStream privateKeyStream = new FileInputStream(this.signerInfoPath))
            {
                KeyStore keyStore = KeyStore.getInstance(Configuration.getInstance().getParameter("JKS_KEYSTORE_TYPE"));
                char[] password = signerInfoPass_.toCharArray();
                keyStore.load(privateKeyStream, password);
                return keyStore;
            }
            catch (IOException exe)
            {
                // An IOException from the JKS load is reported as a wrong password.
                throw new DocumentSignException(Configuration.getInstance().getMessage("WRONG_PASSWORD_ERROR"), exe);
            }
            catch (Exception exep)
            {
                throw new DocumentSignException(Configuration.getInstance().getMessage("OPEN_KEYSTORE_ERROR"), exep);
            }
        }
    }
    
    /**
     * Cierra el KeyStore de la persona firmante para liberar los recursos.
     * @throws DocumentSignException
     */
    @Override
    public final void close() throws DocumentSignException
    {
        super.close();
        // The base class clears the store and the password; only the path is left to clear here.
        this.signerInfoPath = null;
    }
}

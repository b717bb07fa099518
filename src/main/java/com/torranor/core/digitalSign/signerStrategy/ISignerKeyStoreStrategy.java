package com.torranor.core.digitalSign.signerStrategy;

import com.torranor.core.digitalSign.exceptions.DocumentSignException;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

/**
 * Source of the signer's private key and certificate. Implementations resolve a blank alias to the
 * first alias with a private key, and they are not used again after close.
 */
public interface ISignerKeyStoreStrategy
{
    /**
     * Obtiene la clave privada del firmante.
     * @param signerAlias_ Alias de la persona firmante. Si es vacío se usa el primer
     * alias con clave privada.
     * @return Clave privada del firmante.
     * @throws DocumentSignException .
     */
    PrivateKey getSignerPrivateKey(String signerAlias_) throws DocumentSignException;
    
    /**
     * Obtiene el certificado del firmante.
     * @param signerAlias_ Alias de la persona firmante. Si es vacío se usa el primer
     * alias con clave privada.
     * @return Certificado del firmante.
     * @throws DocumentSignException 
     */
    Certificate getSignerCertificate(String signerAlias_) throws DocumentSignException;
    
    /**
     * Obtiene un listado con todas las claves privadas y los certificados del KeyStore
     * del firmante.
     * @return Listado con el alias y el CN y la validez de cada certificado.
     * @throws DocumentSignException .
     */
    List<KeyStoreCetificateBean> listKeyStoreCetificateBean() throws DocumentSignException;
    
    /**
     * Cierra los recursos.
     * @throws DocumentSignException .
     */
    void close() throws DocumentSignException;
}

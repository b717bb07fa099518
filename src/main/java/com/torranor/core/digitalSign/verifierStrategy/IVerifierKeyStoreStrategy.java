package com.torranor.core.digitalSign.verifierStrategy;

import com.torranor.core.digitalSign.CertificateInformationBean;
import com.torranor.core.digitalSign.exceptions.DocumentSignException;

import java.security.cert.Certificate;

/**
 * Interfaz del almacen de claves de verificación
 */
public interface IVerifierKeyStoreStrategy {

    /**
     * Obtiene el certificado del firmante emitido por la CA
     * @return Certificado
     * @throws DocumentSignException Excepcion
     */
    Certificate getSignerCertificateFromCA() throws DocumentSignException;

    /**
     * Verifica el certificado
     * @param signerCert Certificado a verificar
     * @throws DocumentSignException Excepcion
     */
    void verifyCertificate(final Certificate signerCert) throws DocumentSignException;

    /**
     * Obtiene la informacion del certificado
     * @param signerCert Certificado
     * @return Informacion del certificado
     * @throws DocumentSignException Excepcion
     */
    CertificateInformationBean getSignerInformation(final Certificate signerCert) throws DocumentSignException;

    /**
     * Obtiene la informacion del certificado
     * @param signerInfo Informacion del certificado
     * @return CertificateInformationBean
     * @throws DocumentSignException Excepcion
     */
    CertificateInformationBean getSignerInformation(final String signerInfo) throws DocumentSignException;

}

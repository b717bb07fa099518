/*
 * Runs a signing session on a DigitalSign: it lazily picks a key store strategy, lists
 * certificates, applies the signing options and signs. The strategy is held in signerStrategy and
 * also given to the DigitalSign. It is reused across calls until it is closed, either explicitly
 * or whenever listing or signing throws DocumentSignException. Subclasses decide how a token
 * driver is chosen and how a certificate is picked from the list.
 */
package com.torranor.core.controller;

import com.torranor.core.configuration.Configuration;
import com.torranor.core.digitalSign.DigitalSign;
import com.torranor.core.digitalSign.VisibleSignatureType;
import com.torranor.core.digitalSign.exceptions.DocumentSignException;
import com.torranor.core.digitalSign.signerStrategy.DefaultSignerKeyStoreStrategy;
import com.torranor.core.digitalSign.signerStrategy.ISignerKeyStoreStrategy;
import com.torranor.core.digitalSign.signerStrategy.KeyStoreCetificateBean;
import com.torranor.core.digitalSign.signerStrategy.TokenSignerKeyStoreStrategy;
import com.torranor.core.utils.OSDetector;

import java.util.List;

public abstract class GXCDigitalSignController {

	protected DigitalSign digitalSign;

	/**
	 * Certificate Manager
     */
	protected ISignerKeyStoreStrategy signerStrategy = null;
	
	/**
	 * Selected PKCS11 driver
	 */
	protected String selectedDriver = null;
	
	/**
	 * Name of the selected PKCS11 driver
	 */
	protected String selectedDriverName = null;
	
	public GXCDigitalSignController(DigitalSign digitalSign) {
		this.digitalSign = digitalSign;
	}

	public void setCertificate(final KeyStoreCetificateBean certificate) {
		// Only the certificate's alias is kept, on the DigitalSign.
		digitalSign.setAlias(certificate.getAlias());
	}

	public abstract  boolean askTokenDriver(Object obj)
			throws DocumentSignException;

	public List<KeyStoreCetificateBean> listCertificates(String certificate, String password)
			throws DocumentSignException {
		try {
			// Reuses the current strategy if one exists, so certificate and password are ignored
			// until it is closed.
			setISignerKeyStoreStrategy(certificate, password);
			return signerStrategy.listKeyStoreCetificateBean();
		} catch (final DocumentSignException ex) {
			// Closing on failure lets the next call build a fresh strategy, for example after a
			// wrong password.
			closeISignerKeyStoreStrategy();
			throw ex;
		}
	}

	public abstract KeyStoreCetificateBean selectCertificate(Object obj, List<KeyStoreCetificateBean> listCertificates)
			throws DocumentSignException;

	public byte[] sign(final byte[] unsignedDocument, String certificate, String password, int pdfCertificationLevel, String algorithmName,
                       VisibleSignatureType visibleSignature, int visibleSignPage, float visibleSignCordX, float visibleSignCordY, boolean includeXMLSignerCertificate,
                       String strReferenceTag) throws DocumentSignException {
		try {
			// The strategy is attached before the options are set and signDocument runs, so the
			// DigitalSign has its key store when it signs.
			setISignerKeyStoreStrategy(certificate, password);
			digitalSign.setIncludeCertificate(includeXMLSignerCertificate);
			digitalSign.setPdfCertificationLevel(pdfCertificationLevel);
			digitalSign.setReferenceTag(strReferenceTag);
			digitalSign.setAlgorithmName(algorithmName);
			digitalSign.setVisibleSignature(visibleSignature);
			digitalSign.setVisibleSignPage(visibleSignPage);
			digitalSign.setVisibleSignCoordinates(visibleSignCordX, visibleSignCordY);
			return digitalSign.signDocument(unsignedDocument);
		} catch (final DocumentSignException ex) {
			closeISignerKeyStoreStrategy();
			throw ex;
		}
	}
	
	private void setISignerKeyStoreStrategy(String certificate, String password) throws DocumentSignException {
		if (signerStrategy == null) {
			// A null, empty or blank value such as "  " selects the token strategy; any other
			// value goes to the default key store strategy.
			if (certificate == null || certificate.trim().equals("")) {
				signerStrategy = new TokenSignerKeyStoreStrategy(password);
			} else {
				signerStrategy = new DefaultSignerKeyStoreStrategy(certificate, password);
			}
			digitalSign.setSignerKeyStoreStrategy(signerStrategy);
		}
	}

	public void removeLastTokenDriver() throws DocumentSignException {
		// Builds the key in the same os family, underscore, driver name form used by the token
		// entries.
		Configuration.getInstance().removeTokenPKCS11LibrariesToTemp(OSDetector.getOSFamily() + "_"
				+ selectedDriverName);
	}

	public void closeSignerStrategy() throws DocumentSignException {
		closeISignerKeyStoreStrategy();
	}


	private void closeISignerKeyStoreStrategy() throws DocumentSignException {
		if (signerStrategy != null) {
			signerStrategy.close();
			selectedDriver = null;
			selectedDriverName = null;
			signerStrategy = null;
			
			// The DigitalSign is detached too, so it no longer holds the closed strategy.
			digitalSign.setSignerKeyStoreStrategy(null);
		}
	}
}

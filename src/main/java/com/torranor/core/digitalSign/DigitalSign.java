/*
 * Abstract signer and verifier that gathers signing options through setters for subclasses to use
 * when they sign, verify or read signer details. The fields are package-private, so only code in
 * this package reads them directly. Defaults are no visible signature, certification level 0, no
 * embedded certificate and algorithm SHA512.
 */
package com.torranor.core.digitalSign;

import com.torranor.core.digitalSign.exceptions.DocumentSignException;
import com.torranor.core.digitalSign.signerStrategy.ISignerKeyStoreStrategy;
import com.torranor.core.digitalSign.verifierStrategy.IVerifierKeyStoreStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * Digital Sign System
 * <p>
 */
public abstract class DigitalSign {

	ISignerKeyStoreStrategy signerKeyStoreStrategy = null;

	IVerifierKeyStoreStrategy verifierKeyStoreStrategy = null;

	String alias = null;

	int pdfCertificationLevel = 0;

	VisibleSignatureType visibleSignature = VisibleSignatureType.NONE;

	int visibleSignPage;

	/**
	 * Position of the visible signature, set together by setVisibleSignCoordinates; both start at
	 * 0.
	 */
	float visibleSignX, visibleSignY;

	boolean includeCertificate = false;

	String referenceTag = "";

	boolean isXMLVerifyInServer = false;

	String algorithmName = "SHA512";
    
    /**
     * Static map from short digest names to standard signature algorithm names, shared by all
     * instances; for example "SHA256" maps to "SHA256withRSA".
     */
    static Map<String, String> signingAlgorithm = new HashMap<>();
    
    static {
        signingAlgorithm.put("SHA1", "SHA1withRSA");
        signingAlgorithm.put("SHA256", "SHA256withRSA");
        signingAlgorithm.put("SHA512", "SHA512withRSA");
    }
	
	/**
	 * Null or empty input is ignored, so the previous value, SHA512 by default, is kept; other
	 * names are stored without checking them against the map.
	 */
	public void setAlgorithmName(final String algorithmName) {
		if (algorithmName != null && !algorithmName.isEmpty())
			this.algorithmName = algorithmName;
	}

	/**
	 * Passing null detaches the strategy, as the controller does when it closes one.
	 */
	public void setSignerKeyStoreStrategy(final ISignerKeyStoreStrategy signerKeyStoreStrategy) {
		this.signerKeyStoreStrategy = signerKeyStoreStrategy;
	}
	
	public void setVerifierKeyStoreStrategy(final IVerifierKeyStoreStrategy verifierKeyStoreStrategy) {
		this.verifierKeyStoreStrategy = verifierKeyStoreStrategy;
	}

	public void setAlias(final String alias) {
		this.alias = alias;
	}

	public void setPdfCertificationLevel(final int pdfCertificationLevel) {
		this.pdfCertificationLevel = pdfCertificationLevel;
	}

	public void setVisibleSignature(final VisibleSignatureType visibleSignature) {
		this.visibleSignature = visibleSignature;
	}

	public void setVisibleSignPage(final int visibleSignPage) {
		this.visibleSignPage = visibleSignPage;
	}

	public void setVisibleSignCoordinates(final float x, final float y) {
		visibleSignX = x;
		visibleSignY = y;
	}

	public void setIncludeCertificate(final boolean includeCertificate) {
		this.includeCertificate = includeCertificate;
	}

	public void setReferenceTag(final String referenceTag) {
		this.referenceTag = referenceTag;
	}

	public void setIsXMLVerifyInServer(final boolean isXMLVerifyInServer) {
		this.isXMLVerifyInServer = isXMLVerifyInServer;
	}

	public abstract byte[] signDocument(byte[] document) throws DocumentSignException;

	public abstract void verifyDigitalSignature(byte[] document, byte[] signature) throws DocumentSignException;
	
	public abstract CertificateInformationBean getSignerInformation(byte[] document) throws DocumentSignException;
	
	public abstract SignInformationBeanCollection getAllSignerInformation(byte[] document) throws DocumentSignException;
}

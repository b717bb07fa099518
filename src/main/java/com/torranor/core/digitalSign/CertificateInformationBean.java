/*
 * Holds a certificate's issuer and subject distinguished names, set only in the constructor and
 * read through getters.
 */
package com.torranor.core.digitalSign;

public class CertificateInformationBean {
	
	private String issuerDN;
	private String subjectDN;
	
	public CertificateInformationBean(String issuerDN, String subjectDN) {
		this.issuerDN = issuerDN;
		this.subjectDN = subjectDN;
	}
	
	public String getIssuerDN() {
		return issuerDN;
	}
	
	public String getSubjectDN() {
		return subjectDN;
	}
}

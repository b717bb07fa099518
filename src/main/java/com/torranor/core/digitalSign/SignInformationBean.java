package com.torranor.core.digitalSign;

import java.util.Date;

/**
 * Result for one PDF signature. By default it has no certificate info, no date, is invalid and has
 * empty details. details is filled only when a check threw.
 */
public class SignInformationBean {

    private CertificateInformationBean certificateInformationBean = null;
    private Date signDate = null;
    private boolean isValid = false;
    private String details = "";

    /**
     * @return the certificateInformationBean
     */
    public CertificateInformationBean getCertificateInformationBean() {
        return certificateInformationBean;
    }

    /**
     * @param certificateInformationBean the certificateInformationBean to set
     */
    public void setCertificateInformationBean(CertificateInformationBean certificateInformationBean) {
        this.certificateInformationBean = certificateInformationBean;
    }

    /**
     * @return the isValid
     */
    public boolean isValid() {
        return isValid;
    }

    /**
     * @param valid the isValid to set
     */
    public void setValid(boolean valid) {
        isValid = valid;
    }

    /**
     * @return the signDate
     */
    public Date getSignDate() {
        return signDate;
    }

    /**
     * @param signDate the signDate to set
     */
    public void setSignDate(Date signDate) {
        this.signDate = signDate;
    }

    /**
     * @return the details
     */
    public String getDetails() {
        return details;
    }

    /**
     * @param details the details to set
     */
    public void setDetails(String details) {
        this.details = details;
    }
}

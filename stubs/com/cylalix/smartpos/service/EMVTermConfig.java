// Stand-in for the smart-POS service client's EMV terminal configuration.
package com.cylalix.smartpos.service;

public class EMVTermConfig {

    private int referCurrCon;
    private String merchName;
    private String merchCateCode;
    private int termType;
    private String capability;
    private String transCurrCode;
    private int transCurrExp;
    private String countryCode;
    private String extField;

    public void setReferCurrCon(int referCurrCon) {
        this.referCurrCon = referCurrCon;
    }

    public String getMerchName() {
        return merchName;
    }

    public void setMerchName(String merchName) {
        this.merchName = merchName;
    }

    public void setMerchCateCode(String merchCateCode) {
        this.merchCateCode = merchCateCode;
    }

    public int getTermType() {
        return termType;
    }

    public void setTermType(int termType) {
        this.termType = termType;
    }

    public String getCapability() {
        return capability;
    }

    public void setCapability(String capability) {
        this.capability = capability;
    }

    public String getTransCurrCode() {
        return transCurrCode;
    }

    public void setTransCurrCode(String transCurrCode) {
        this.transCurrCode = transCurrCode;
    }

    public void setTransCurrExp(int transCurrExp) {
        this.transCurrExp = transCurrExp;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setExtField(String extField) {
        this.extField = extField;
    }

    @Override
    public String toString() {
        return "EMVTermConfig{referCurrCon=" + referCurrCon + ", merchName=" + merchName
                + ", merchCateCode=" + merchCateCode + ", termType=" + termType
                + ", capability=" + capability + ", transCurrCode=" + transCurrCode
                + ", transCurrExp=" + transCurrExp + ", countryCode=" + countryCode
                + ", extField=" + extField + "}";
    }
}

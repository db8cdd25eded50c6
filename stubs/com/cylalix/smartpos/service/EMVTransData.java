// Stand-in for the smart-POS service client's EMV transaction parameters.
package com.cylalix.smartpos.service;

public class EMVTransData {

    private long amount;
    private byte transType;
    private String transDate;
    private String transTime;
    private boolean supportSM;
    private boolean cardAuth;
    private boolean forceOnline;
    private boolean supportEC;
    private boolean supportCVM;
    private int flow;
    private int channelType;

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public byte getTransType() {
        return transType;
    }

    public void setTransType(byte transType) {
        this.transType = transType;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public void setSupportSM(boolean supportSM) {
        this.supportSM = supportSM;
    }

    public void setCardAuth(boolean cardAuth) {
        this.cardAuth = cardAuth;
    }

    public boolean isForceOnline() {
        return forceOnline;
    }

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    public void setSupportEC(boolean supportEC) {
        this.supportEC = supportEC;
    }

    public boolean isSupportCVM() {
        return supportCVM;
    }

    public void setSupportCVM(boolean supportCVM) {
        this.supportCVM = supportCVM;
    }

    public void setFlow(int flow) {
        this.flow = flow;
    }

    /** 0 contact, 1 contactless */
    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    @Override
    public String toString() {
        return "EMVTransData{amount=" + amount + ", transType=" + transType + ", transDate=" + transDate
                + ", transTime=" + transTime + ", supportSM=" + supportSM + ", cardAuth=" + cardAuth
                + ", forceOnline=" + forceOnline + ", supportEC=" + supportEC
                + ", supportCVM=" + supportCVM + ", flow=" + flow + ", channelType=" + channelType + "}";
    }
}

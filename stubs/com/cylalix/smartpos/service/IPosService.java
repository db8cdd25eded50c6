// Stand-in for the smart-POS service's interface (AIDL) as the device API calls it.
package com.cylalix.smartpos.service;

import android.os.RemoteException;

import java.util.List;

public interface IPosService {

    void setLed(int index, boolean on) throws RemoteException;

    String appInstall(String filePath) throws RemoteException;

    String appUninstall(String packageName) throws RemoteException;

    boolean setSystemClock(String dateTime) throws RemoteException;

    void hideNavigation(int[] resIDs) throws RemoteException;

    void reboot() throws RemoteException;

    boolean setProperties(String key, String value) throws RemoteException;

    void setMscCardListener(PosServiceListener listener) throws RemoteException;

    void setICCardListener(PosServiceListener listener) throws RemoteException;

    void setNFCCardListener(PosServiceListener listener) throws RemoteException;

    CardInfo subCommonGetMscData(String inputTips, byte mode) throws RemoteException;

    int pbocProcess(int channel, int amount, String tradeTime) throws RemoteException;

    CommandResponseData subCommonEncTrack2Data(String inputTips, String track2) throws RemoteException;

    int tradeResponse(String responseCode, String script) throws RemoteException;

    void setTermConfig(EMVTermConfig config) throws RemoteException;

    EMVTermConfig getTermConfig() throws RemoteException;

    void clearICAIDParam() throws RemoteException;

    void clearRFAIDParam() throws RemoteException;

    void clearCAPKParam() throws RemoteException;

    void setICAIDParam(byte[] aid) throws RemoteException;

    void setRFAIDParam(byte[] aid) throws RemoteException;

    void setCAPKParam(byte[] capk) throws RemoteException;

    ByteArray getICAIDParam() throws RemoteException;

    ByteArray getRFAIDParam() throws RemoteException;

    ByteArray getCAPKParam() throws RemoteException;

    void process(EMVTransData transData, PosServiceListener listener) throws RemoteException;

    byte[] getTLV(int tag) throws RemoteException;

    byte[] getTlvValue(int tag) throws RemoteException;

    byte[] getTLVList(int[] tags) throws RemoteException;

    void setTLV(int tag, byte[] value) throws RemoteException;

    Balance queryECBalance(int transType) throws RemoteException;

    List<EMVCardLog> getEmvCardLog(int count, PosServiceListener listener) throws RemoteException;

    CommandResponseData subCommonCalculateMac(String hexData, byte mode, String info) throws RemoteException;

    CommandResponseData getEncryptedYLDefinedTerminalSN(byte[] sn, byte[] secret) throws RemoteException;
}

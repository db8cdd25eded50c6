// Stand-in for the smart-POS service's callback interface (AIDL): card detection and the EMV
// kernel's questions, called by the terminal.
package com.cylalix.smartpos.service;

import android.os.RemoteException;

import java.util.List;

public interface PosServiceListener {

    void onSearchMagCard(byte[] status) throws RemoteException;

    void onSearchRFCard(byte[] status) throws RemoteException;

    void onSearchSmartCard(int status) throws RemoteException;

    void onSecurityChipStarted(byte[] securityChipData) throws RemoteException;

    int onWaitAppSelect(List<String> appNameList, boolean isFirstSelect) throws RemoteException;

    int onConfirmEC() throws RemoteException;

    int onConfirmCardNo(String cardNum) throws RemoteException;

    int onCertVerfiy(String certType, String certText) throws RemoteException;

    PINResult onCardHolderPwd(boolean isOnlinePin, int ptLastFlag) throws RemoteException;

    OnlineResult onOnlineProc() throws RemoteException;

    void onTransResult(int resultCode, String des) throws RemoteException;

    void onGetPinBlock(byte[] pinBlock) throws RemoteException;

    void getChannelType(int type) throws RemoteException;

    void onPbocTerGetInputDisp(byte[] inputDisp) throws RemoteException;

    abstract class Stub implements PosServiceListener {
    }
}

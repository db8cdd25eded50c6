package com.cylalix.smartpos.tysmartposapi.emv;

import com.cylalix.smartpos.service.OnlineResult;
import com.cylalix.smartpos.service.PINResult;

import java.util.List;

/**
 * The EMV kernel's questions to the app during emvProcess, asked on the kernel's thread.
 */
public interface EMVTransListener {

    int onWaitAppSelect(List<String> appNameList, boolean isFirstSelect);

    int onConfirmEC();

    int onConfirmCardNo(String cardNo);

    int onCertVerfiy(String certType, String certText);

    PINResult onCardHolderPwd(boolean isOnlinePin, int offlinePinLeftTimes);

    OnlineResult onOnlineProc();

    void onTransResult(int resultCode, String desc);

    void onOffLinePinVerify(boolean isPinOK);

    void onOffLinePinLastTimeVerify(int remainingTime);
}

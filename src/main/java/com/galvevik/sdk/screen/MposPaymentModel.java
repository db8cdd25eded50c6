/*
 * Holds the payment screen's state: the reader's Bluetooth address and serial number, the current
 * UI stage, and details of the last failed payment. The accessors are plain getters and setters
 * with no checks.
 */
package com.galvevik.sdk.screen;

import com.galvevik.sdk.core.model.DataError;
import com.galvevik.sdk.core.model.DataPay;

public class MposPaymentModel {

  private String bluetoothAddress;
  private String serialnumber;
  /**
   * Stays 0 until it is set.
   */
  private int currStageUi;
  private DataFailPay dataFailPay;

  public String getBluetoothAddress () {
    return bluetoothAddress;
  }

  public void setBluetoothAddress (String bluetoothAddress) {
    this.bluetoothAddress = bluetoothAddress;
  }

  public String getSerialnumber () {
    return serialnumber;
  }

  public void setSerialnumber (String serialnumber) {
    this.serialnumber = serialnumber;
  }

  public int getCurrStageUi () {
    return currStageUi;
  }

  public void setCurrStageUi (int currStageUi) {
    this.currStageUi = currStageUi;
  }

  public DataFailPay getDataFailPay () {
    return dataFailPay;
  }

  public void setDataFailPay (DataFailPay dataFailPay) {
    this.dataFailPay = dataFailPay;
  }

  /**
   * Declared as a non-static inner class, so each instance needs an enclosing MposPaymentModel. It
   * is visible only within this package.
   */
  class DataFailPay {
    DataPay dataPay;
    DataError dataError;
    int typeFail;
    int typeVoidFail;

    public DataFailPay (DataPay dataPay, DataError dataError, int typeFail, int typeVoidFail) {
      this.dataPay = dataPay;
      this.dataError = dataError;
      this.typeFail = typeFail;
      this.typeVoidFail = typeVoidFail;
    }
  }
}

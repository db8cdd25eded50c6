package com.galvevik.sdk.core.control;

import android.content.Context;

import com.galvevik.sdk.core.model.DataPrePay;

public class LibAudioReaderController extends LibReaderController{
	
	public static final int TYPE_ERROR_NORMAL = 1;
	public static final int TYPE_ERROR_ACTION_CARD = 2;
	public static final int TYPE_ERROR_TIMEOUT = 3; //loi do read thiet bi time out
	
	//request config type
	public static final int TYPE_CONTROLLER_GET_SERIAL_NUMBER = 1; //yeu cau lay ve serial number, khong hien thi dialog khi swipe card
	public static final int TYPE_CONTROLLER_SWIPE_CARD = 2; //yeu cau swipe card duoc thuong, khong can get serial
	
	public interface ItfUpdateViewAR{
		public void showDialogError(String message, int typeError, int showResetButton);
		public void showViewByStage(int stage);
		public void updateSerialNumberDevice(String serialNo);
		public void showInfoBattery(String percent);
		public void handlerErrorReadCard(int typeError);
	}
	
	private int typeController = TYPE_CONTROLLER_SWIPE_CARD; //kieu xu ly khi swipe the

	public LibAudioReaderController(Context context, DataPrePay dataPrePay, ItfUpdateViewAR itfUpdateViewAR, ItfResultPay itfResultPay) {
		super(context);
		
	}

	public void setTypeController(int type)
	{
		typeController = type;
	}
	
	public void registerHeadsetReceiver() {
		
	}

	public void readCard(boolean autoStop) {
		
	}
	
	public void readEMSRCard() {
		
	}
	public void destroyAR()
	{
		
	}
	
}

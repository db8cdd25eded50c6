/*
 * Fetches key material from a server and injects it into a card reader. processInjectKey posts an
 * AES-encrypted request. The reply is decrypted and parsed by handlerKeyFromServer, which stores
 * the KSN, IPEK, PIN master key and KCV in fields and dispatches on typeDevice: 5 to the P20L
 * path, 4 to the Dspread path, anything else to a failure. Every outcome goes through
 * callbackResult, often several times per run, once per key type. The callback must be set before
 * processInjectKey to receive them.
 */
package com.galvevik.sdk.core.control;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.sdk.core.model.KeyServer;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.util.ConstantsPay;
import com.galvevik.sdk.util.Utils;
import com.galvevik.sdk.view.MyProgressDialog;
import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.dspread.xpos.QPOSService;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class LibInjectKey {
	private static final String TAG = "LibInjectKey";
	private ItfResultInjectKey mCallback;
	
	/**
	 * Stays -1 until initVariable asks LibP20L for the position matching the server flag. It is
	 * then used as the key group for the IPEK, the TMK and the KCV read.
	 */
	private int KEY_PIN_IPEK_POSITION = -1;
	Context mContext;
	int typeDevice;
	int typeServer;
	String serialNumber;
	
	/**
	 * Only handlerKeyFromServer fills these fields. The inject methods read them, so they are null
	 * until a reply has been parsed.
	 */
	private String KSN_FROM_SERVER, PIN_MASTER_KEY_FROM_SERVER, KCV_PIN_MASTER_KEY_FROM_SERVER, IPEK_FROM_SERVER; //thong son chinh lay tu server ve
	
	
	private MyProgressDialog progressDialog;
		
	private LibP20L libP20L;

	//cac hang so
	public static int TYPE_KEY_KSN = 1;
	/**
	 * These key-type values tell the callback which key a result concerns. TYPE_KEY_NONE marks
	 * failures that happen before any key is written.
	 */
	public static int TYPE_KEY_IPEK = 2;
	public static int TYPE_KEY_TMK = 3;
	public static int TYPE_KEY_NONE = 0; //key for when error
	
	/**
	 * resCode 0 means success. Server-phase failures use 1, 2 or 3, and device steps pass their
	 * own return codes.
	 */
	public static int CODE_INJECT_SUCCESS = 0;
	private boolean isShowToast = false;
	
	public interface ItfResultInjectKey{
		public void onResultInjectKey(int typeKey, int resCode, String message);
	}
	
	/**
	 * initVariable runs here, so LibP20L is created and the key position is read at construction
	 * time.
	 */
	public LibInjectKey(Context context, int typeDevice, int typeServer, String serialNumber) {
		mContext = context;
		this.typeDevice = typeDevice;
		this.typeServer = typeServer;
		this.serialNumber = serialNumber;
		
		initVariable();
	}
	
	public void setShowToast(boolean isShow)
	{
		isShowToast = isShow;
	}

	public void setCallback(ItfResultInjectKey callback)
	{
		mCallback = callback;
	}
	
	private void initVariable()
	{
		libP20L = new LibP20L(mContext);
		
		KEY_PIN_IPEK_POSITION = libP20L.getKeyPosition(PrefLibTV.getFlagServer(mContext));
	}

	/**
	 * Returns at once. The results arrive later through the callback from the HTTP response
	 * handlers.
	 */
	public void processInjectKey()
	{
		getKeyFromServer();
	}
	//#region - Get Key From Server
	private void getKeyFromServer(){
		try {
			JSONObject data = new JSONObject();
			//1) tao data truyen vao cho ham
			if(typeDevice == 4)
			{
				// Type 4 requests the Dspread service. Every other type requests P20L keys,
				// although handlerKeyFromServer only continues for types 4 and 5.
				data.put("serviceName", "KEY_INJECTION_DSPREAD");
			}
			else
			{
				data.put("serviceName", "KEY_INJECTION_P20L");
			}

			data.put("sessionKey", PrefLibTV.getSessionKey(mContext));
			data.put("readerSerialNo", serialNumber);
			data.put("udid", "0");
			data.put("versionNo", Build.VERSION.RELEASE);
			data.put("platform", "ANDROID");

			//encrypt voi ma sesion key
			StringEntity entity = new StringEntity(EncodeDecode
					.doAESEncrypt(data.toString(), PrefLibTV.getSessionKey(mContext)));

			Utils.LOGD(TAG,"getKeyFromServerByRetrofit: 22 data send");
			
			// The whole request JSON is AES-encrypted with the session key and sent as the body.
			// The reply must be encrypted under the same session key.
			MposRestClient.getInstance(mContext).post(mContext, ConstantsPay.getUrlServer(mContext), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler(){
				@Override
				public void onStart() {
					// Loading is shown here and hidden on each failure path and at the end of each
					// injection path.
					showLoading(true);
					super.onStart();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
									  byte[] response) {
					try {
						// handlerKeyFromServer runs inside this try. Any exception during
						// decryption, parsing or injection ends in the catch with code 1.
						String dataResponse = EncodeDecode.doAESDecrypt(new String(
								response), PrefLibTV.getSessionKey(mContext));

						Utils.LOGD(TAG,"dataResponse received");

						showLogInfo("get key success");

						handlerKeyFromServer(dataResponse);

					} catch (Exception e) {
						showLoading(false);
						e.printStackTrace();
						callbackResult(TYPE_KEY_NONE, 1, "Can not get data from server(rec data err)");

					}

				}


				@Override
				public void onFailure(int statusCode, Header[] headers,
									  byte[] responseBody, Throwable error) {
					showLoading(false);
					System.out.println("---on failure: ");
					// Any HTTP failure reports code 2, whatever the status code.
					callbackResult(TYPE_KEY_NONE, 2, "Can not get data from server(timeout)");
				}



			});
			
		} catch (Exception e) {
			e.printStackTrace();
			
			// Code 3 means building or encrypting the request threw before anything was sent.
			callbackResult(TYPE_KEY_NONE, 3, "Can not get data from server(send data err)");
		}
		
	}
	
	private void showLoading(boolean isShow){
		// The dialog is created once and then reused for every show and hide.
		if(progressDialog == null){
			progressDialog = new MyProgressDialog(mContext);
		}
		if(isShow){
			progressDialog.showLoading();
		}else{
			progressDialog.hideLoading();
		}
		
	}
	
	private void showLogInfo(String info)
	{
		Utils.LOGD(TAG, "showLogInfo: " + info);
	}
	
	private String buildKsn(String serialNumber) {
		if (TextUtils.isEmpty(serialNumber)) {
			return "";
		}

		String tempKsn = serialNumber.replaceAll("[^0-9A-F]", "F");
		if (tempKsn.length() / 2 < 10) {
			for (int i = tempKsn.length() / 2; i < 10; i++) {
				tempKsn += "00";
			}
		}
		return tempKsn;
	}
	
	//tach key ve
	private void handlerKeyFromServer(String data)
	{
		Gson gson = new GsonBuilder().create();
		// If the reply lacks the KSN or the KCV, the calls below throw. That is reported through
		// onSuccess's catch as code 1.
		KeyServer keyServer = gson.fromJson(data, KeyServer.class);
		Utils.LOGD(TAG, "onResponse: ksn=" + keyServer.getKSN());

		IPEK_FROM_SERVER = keyServer.getFixedKey();
		// Characters outside 0-9 and uppercase A-F become 'F', so "12ab-3" becomes "12FFF3".
		KSN_FROM_SERVER = keyServer.getKSN().replaceAll("[^0-9A-F]", "F");
		Utils.LOGD(TAG, "handlerKeyFromServer: ksn=" + KSN_FROM_SERVER);		

		PIN_MASTER_KEY_FROM_SERVER = keyServer.getPinMasterKey();
		String kcvPinMasterKey = keyServer.getKcvPinMasterKey();
		KCV_PIN_MASTER_KEY_FROM_SERVER = kcvPinMasterKey;
		
		// Pads to 8 bytes of hex by counting characters in pairs. For example, "A1B2C3" (3 bytes)
		// gets five "00" pairs and reaches 16 characters. The device paths receive the unpadded
		// kcvPinMasterKey, while injectP20lTMK uses the padded field.
		if (kcvPinMasterKey.length() / 2 < 8) {
			for (int i = kcvPinMasterKey.length() / 2; i < 8; i++) {
				KCV_PIN_MASTER_KEY_FROM_SERVER += "00";
			}
		}
		
		Utils.LOGD(TAG, "handlerKeyFromServer: kcvPmk="+KCV_PIN_MASTER_KEY_FROM_SERVER);
		if (typeDevice == 5) {
			startInjectP20l(kcvPinMasterKey);
		} else if (typeDevice == 4) {
			startInjectDspread(kcvPinMasterKey);
		} else {
			showLoading(false);
			callbackResult(TYPE_KEY_NONE, 1, "Reader type not supported (" + typeDevice + ")");
		}
	}
	//#endregion
	
	
	//#region P20L inject key
	private void startInjectP20l(String kcv)
	{
		//thuc hien inject
			updateP20lKSN();
			// The order is KSN, then IPEK, then the KCV check. Each step reports its own callback,
			// so a failed KSN does not stop the later steps.
			updateP20lIPEK();
		
			String kcvOnLocal = getKcvP20L();
			
			// A server KCV shorter than six characters throws here, which lands in onSuccess's
			// catch.
			String kcvServerResponse = kcv.substring(0, lengthKcvP20L);
			// A match with the device's check value means the TMK is already loaded, so injection
			// is skipped. A null local KCV never matches, so it forces injection.
			if(kcvServerResponse.equals(kcvOnLocal)){
				
				callbackResult(TYPE_KEY_TMK, CODE_INJECT_SUCCESS, "Update TMK Success(injected)");
			}else{
				injectP20lTMK();
			}
			
		
		// Runs after either branch, so loading closes whether or not the TMK was written.
		showLoading(false);
	}
	private void updateP20lKSN(){
		showLogInfo(">>> DUKPT updateKSN <<< pos=" + KEY_PIN_IPEK_POSITION);
		Utils.LOGD(TAG, "updateKSN: ----->>");
		selectKeyGroupInject(25);
		OperationResult result = libP20L.getSmartPosApi().dukptUpdateKSN(3, KSN_FROM_SERVER);
		showLogInfo("result status code : " + result.getStatusCode());
		int returnCode = result.getStatusCode();
		
		// the device's success status 0x9000, or 0 once the API reports success as 0
		if (returnCode == 0x9000 || returnCode == CODE_INJECT_SUCCESS) {
			showLogInfo("--updateKSN success--");
			
			// Both success codes are reported as CODE_INJECT_SUCCESS. A failure passes the raw
			// device code.
			callbackResult(TYPE_KEY_KSN, CODE_INJECT_SUCCESS, "Update KSN Success");
		} else {
			showLogInfo("--updateKSN fail--");

			callbackResult(TYPE_KEY_KSN, returnCode, "Update KSN  Fail (" + returnCode + ")");
		}
		
		selectKeyGroupInject(KEY_PIN_IPEK_POSITION);
	}

	
	/**
	 * Setup key group before dukpt interactions
	 * @param position
	 */
	private void selectKeyGroupInject(int position) {
		libP20L.getSmartPosApi().selectKeyGroup(position);
	}
	
	private void updateP20lIPEK(){
		showLogInfo(">>> DUKPT UpdateIPEK <<<");
		
		// Appends eight '0' characters, so a 32-character IPEK becomes 40 characters.
		String keyInjectIpek = IPEK_FROM_SERVER+posKcvP20LIpek;
		
		int returnCode = libP20L.getSmartPosApi().dukptUpdateIPEK(keyInjectIpek);
		showLogInfo("result--> " + (returnCode == CODE_INJECT_SUCCESS? "Success" : "Fail " + returnCode));
		
		// Passes the device return code unchanged, where 0 means success.
		callbackResult(TYPE_KEY_IPEK, returnCode, (returnCode == CODE_INJECT_SUCCESS? "Update IPEK Success" : "Update IPEK Fail (" + returnCode + ")"));
		
	}
	
	String posKcvP20LIpek = "00000000";
	
	private String getKcvP20L()
	{
		
		OperationResult result = libP20L.getSmartPosApi().getCheckValue(KEY_PIN_IPEK_POSITION, 1);
		String kcv = result.getData();
		Log.d(TAG, "keyPosition="+KEY_PIN_IPEK_POSITION + " getKCV: data="+kcv + " status="+result.getStatusCode());
		
		// Keeps the first six characters. Device data shorter than that throws, and a null is
		// passed through.
		return kcv == null ? null : kcv.substring(0, lengthKcvP20L);
		
	}
	
	int lengthKcvP20L = 6;
	
	//inject tmk cho p20l 
	private void injectP20lTMK(){
		// The padding in handlerKeyFromServer makes this field at least 16 characters, so the cut
		// is always valid. For example, "A1B2C3..." becomes "A1B2C300".
		String kcv = KCV_PIN_MASTER_KEY_FROM_SERVER.substring(0, 3*2)+"00"; 
		
		Utils.LOGD(TAG, "injectTMK: --->index="+KEY_PIN_IPEK_POSITION+" kcv="+kcv);
		
		selectKeyGroupInject(KEY_PIN_IPEK_POSITION);
		
		int returnCode = libP20L.getSmartPosApi().updateMainKey(PIN_MASTER_KEY_FROM_SERVER, kcv);
		showLogInfo("TMK result--> " + (returnCode == CODE_INJECT_SUCCESS? "Success" : "Fail " + returnCode));
		
		
		callbackResult(TYPE_KEY_TMK, returnCode, (returnCode == CODE_INJECT_SUCCESS? "Update TMK Success" : "Update TMK Fail (" + returnCode + ")"));
	}
	
	//#region Dspread inject key
	private void startInjectDspread(String kcv)
	{
		// Both updates are attempted whatever the first one returns. Each failure is reported as
		// code 1, and the master key uses the unpadded KCV.
		QPOSService pos = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH);
		boolean ipekOk = pos.updateIPEK(KSN_FROM_SERVER, IPEK_FROM_SERVER);
		callbackResult(TYPE_KEY_IPEK, ipekOk ? CODE_INJECT_SUCCESS : 1, ipekOk ? "Update IPEK Success" : "Update IPEK Fail");

		boolean tmkOk = pos.setMasterKey(PIN_MASTER_KEY_FROM_SERVER, kcv);
		callbackResult(TYPE_KEY_TMK, tmkOk ? CODE_INJECT_SUCCESS : 1, tmkOk ? "Update TMK Success" : "Update TMK Fail");

		showLoading(false);
	}
	//#endregion

	//#region handle interaction ui
	private void callbackResult(int typeKey, int resCode, String message)
	{
		showToast(message);
		if(mCallback != null)
		{
			mCallback.onResultInjectKey(typeKey, resCode, message);
		}
	}
	
	private void showToast(String message)
	{
		if(isShowToast)
		{
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	//#endregion
	
	//#endregion
}

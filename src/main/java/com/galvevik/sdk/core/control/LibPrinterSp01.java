/*
 * Drives the SP01 printer through ITYSmartPosApi. The constructor throws on any other device, then
 * gets the API, initialises the printer and registers the listener. Print calls return true only
 * on response code 0. The first printText applies a default format unless setTextFormat ran
 * earlier. disconnectPrinter releases the printer and clears the listener but keeps smartPosApi
 * set.
 */
package com.galvevik.sdk.core.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.galvevik.sdk.util.Utils;
import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi;
import com.cylalix.smartpos.tysmartposapi.printer.PrinterListener;

public class LibPrinterSp01 {

    private static final String TAG = "LibPrinter";
    ITYSmartPosApi smartPosApi;

    int RESPONSE_CODE_SUCCESS = 0;

    boolean initTextFormat = false;

    /**
     * The result of initPrinter is ignored, so construction succeeds even if printer
     * initialisation fails.
     */
    public LibPrinterSp01(Context context, PrinterListener printerListen) throws Exception {
        if(!LibP20L.isP20L())
        {
            throw new Exception("Library is only use for reader SP01.");
        }
        initSmartPos(context);
        initPrinter(printerListen);
    }

    //khoi tao thien vien kiem tra thiet bi
    private void initSmartPos(Context context)
    {
        // Uses the application context, so the API does not hold the caller's context.
        smartPosApi = ITYSmartPosApi.get(context.getApplicationContext());
    }

    private boolean initPrinter(PrinterListener printerListen)
    {
        boolean res = smartPosApi.initPrinter();
        smartPosApi.setPrinterListener(printerListen);

        Utils.LOGD(TAG, "initPrinter: res="+res);

        return res;
    }

    public boolean printText(String text)
    {
        if(TextUtils.isEmpty(text) || smartPosApi == null)
        {
            return false;
        }

        // The default is size 3, align 1. Calling setTextFormat first sets the flag, so this
        // default is never applied over it.
        if(!initTextFormat)
        {
            setTextFormat(3, 1);
        }
        int res = smartPosApi.printText(text);

        return res == RESPONSE_CODE_SUCCESS;
    }

    static final int NUM_CHAR_SIZE_HUGE = 16;
    static final int NUM_CHAR_SIZE_LARGE = 24;
    static final int NUM_CHAR_SIZE_MIDDLE = 32;
    static final int NUM_CHAR_SIZE_SMALL = 48;
    
    public boolean printBitmap(Bitmap bitmap)
    {
        if(smartPosApi == null)return false;
        int res = smartPosApi.printBitmap(bitmap);
        Utils.LOGD(TAG, "printBitmap: res="+res);
        return res == RESPONSE_CODE_SUCCESS;
    }

    /**
     * Run feed paper
     */
    public void pushPage(int numPage)
    {
        if(smartPosApi == null)return;
        // A zero or negative numPage feeds nothing. Each page makes one feedPaper(5000) call.
        for(int i=0;i<numPage;i++)
        {
            smartPosApi.feedPaper(5000);
        }
    }
    
    /**
     *
     * @param numCharSize see SDK
     * @param align
     */
    public void setTextFormat(int numCharSize, int align){
        if(smartPosApi == null)return;
        Bundle bundle = new Bundle();
        bundle.putInt("size", numCharSize);
        bundle.putInt("align", align);
        bundle.putInt("cnFont", 2);
        // The parameters are applied inside this log call. Their result is only logged, never
        // checked.
        Log.d(TAG, "setTextFormat() called with: size = [" + numCharSize + "], align = [" + align + "]"+" res=" + smartPosApi.setPrintParameters(bundle));

        // The flag is set even when setPrintParameters reports failure.
        initTextFormat = true;
    }
    
    public void disconnectPrinter()
    {
        if(smartPosApi != null){
            smartPosApi.releasePrinter();
            smartPosApi.setPrinterListener(null);
        }
    }

}

/*
 * Wraps one Epson ePOS2 Printer object. A caller sets a listener, connects to a target, and queues
 * text, images, barcodes, raw commands and cuts into the printer's command buffer, then sends that
 * buffer with printData. Connection results go to the OnPrinterEpsonListener, while failures
 * inside the add methods are only printed and swallowed. disconnectPrinter closes the link, and
 * finalizeObject clears the buffer and drops the Printer, after which the add methods cannot be
 * used. The private status helpers turn a PrinterStatusInfo into a printable flag, a warning log
 * or an error text.
 */
package vn.valbetia.shopadmin.task.print.printer.epson_printer_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;

public class PrintEpson {

    /**
     * startConnectPrinter raises onConnectError and onConnectionSuccessful; the two print
     * callbacks are declared for callers but are not raised in this class.
     */
    public interface OnPrinterEpsonListener{

        public void onConnectError();
        public void onPrintFailure();
        public void onPrintSuccessful();

        public void onConnectionSuccessful();

    }



    /**
     * Shared by every method; it is null after finalizeObject, which makes startConnectPrinter
     * report a connection error.
     */
    private  Printer mPrinter = null;

    private String TAG = "Epson";

    private Context mContext;

    private OnPrinterEpsonListener mListener ;


    /**
     * Builds the Printer at once, so creating this object throws Epos2Exception when the SDK
     * refuses to build one.
     */
    public PrintEpson() throws Epos2Exception {

            mPrinter = new Printer(10, 6, mContext);

    }




    /**
     * Returns true only when initializeObject managed to build a new Printer.
     */
    private boolean startPrinter(){

        if(!initializeObject()){
            return false;
        }


        return true;
    }

    /**
     * When the Printer constructor throws, the assignment never happens, so the previous Printer
     * stays in mPrinter and false is returned.
     */
    private boolean initializeObject(){





        try{
            mPrinter = new Printer(10, 6, mContext);
        }
        catch (Exception e){

            return false;

        }


        return true;
    }

    /**
     * setListener must be called first, since every outcome calls mListener without a null check.
     * A null printer or a failed connectPrinter gives onConnectError; otherwise
     * onConnectionSuccessful is called.
     */
    public void startConnectPrinter(String target){



        if(mPrinter == null){
            mListener.onConnectError();
            return;
        }


        if(!connectPrinter(target)){
            mListener.onConnectError();
        }else {
            mListener.onConnectionSuccessful();

        }



    }
    /**
     * Unlike connectPrinter, this neither checks for a null printer nor catches errors, so an
     * Epos2Exception reaches the caller.
     */
    public void connect(String target) throws Epos2Exception {


        // The target is sent with a TCP: prefix, so a target X becomes TCP:X.
        mPrinter.connect("TCP:"+target, -2);

    }



    // Kết nối máy in
    private boolean connectPrinter(String target){



        if(mPrinter == null){
            return false;
        }



        try{
            mPrinter.connect("TCP:"+target, -2);

        }catch (Epos2Exception e){

                int errorStatus = e.getErrorStatus();

                // An ERR_ILLEGAL status counts as connected and returns true; any other error
                // status returns false.
                if(Epos2Exception.ERR_ILLEGAL == errorStatus){
                    return true;
                }
            return false;
        }




        return true;
    }

    public void setListener(OnPrinterEpsonListener listener){
        mListener = listener;
    }

    public Printer getPrinter(){
        return mPrinter;
    }

    /**
     * Synchronized, so concurrent calls on one instance send the buffer one at a time; errors are
     * thrown to the caller.
     */
    public synchronized void printData() throws Epos2Exception {

        mPrinter.sendData(-2);

    }


    /**
     * Clears queued commands and detaches the receive listener before dropping the reference, so
     * the add methods must not be called afterwards.
     */
    public void finalizeObject() {
        if (mPrinter == null) {
            return;
        }


        mPrinter.clearCommandBuffer();

        mPrinter.setReceiveEventListener(null);

        mPrinter = null;
    }


    /**
     * Each add method appends to the Printer's command buffer, and nothing prints until printData.
     * An Epos2Exception is printed and swallowed, so the caller cannot tell that a command was not
     * queued.
     */
    public void addText(String text){

        try {
            mPrinter.addText(text);
        } catch (Epos2Exception e) {

            e.printStackTrace();
        }

    }


    public void setTextAlign(int location){

        try {
            mPrinter.addTextAlign(location);
        } catch (Epos2Exception e) {

            e.printStackTrace();
        }

    }

    public void addFeedLine(int line){
        try {
            mPrinter.addFeedLine(line);
        } catch (Epos2Exception e) {

            e.printStackTrace();
        }
    }

    public void setTextSize(int width , int height){

        try {
            mPrinter.addTextSize(width,height);
        } catch (Epos2Exception e) {

            e.printStackTrace();
        }

    }


    /**
     * Only data, width and height vary; the other barcode arguments are fixed.
     */
    public void addBarcode(String data ,int width , int height){

        try {
            mPrinter.addBarcode(data,6,2,0,width,height);
        } catch (Epos2Exception e) {

            e.printStackTrace();
        }

    }




    public void addImage(Bitmap bitmap){

        try {


            int bitWidth = bitmap.getWidth();
            int bitHeight = bitmap.getHeight();

            int width = bitWidth;
            final int PRINT_WIDTH = 576;

            // The region starts at the top-left corner and is at most 576 wide, so an 800-wide
            // bitmap prints its left 576 columns while a 500-wide one prints whole; the full
            // height is always used.
            if(bitWidth > PRINT_WIDTH){
                width = PRINT_WIDTH;
            }


            mPrinter.addImage(bitmap,0,0,width,bitHeight,1,0,0,-2.0,1);
        } catch (Epos2Exception e) {

            e.printStackTrace();
        }


    }

    public void addCut(){
        try {
            mPrinter.addCut(1);
        } catch (Epos2Exception e) {

            e.printStackTrace();
        }
    }

    public void setFont(int param){

        try {
            mPrinter.addTextFont(param);
        } catch (Epos2Exception e) {

            e.printStackTrace();
        }

    }

    public void setTextStyle(int reverse,int underline , int bold){


        try {


            mPrinter.addTextStyle(reverse,underline,bold,0);


        } catch (Epos2Exception e) {
            e.printStackTrace();
        }


    }

    public void setLanguage(int lang){

        try {
            mPrinter.addTextLang(lang);
        } catch (Epos2Exception e) {

            e.printStackTrace();
        }


    }

    /**
     * Drops queued commands without sending them.
     */
    public void clearCache(){
        mPrinter.clearCommandBuffer();
    }



    /**
     * Returns quietly when there is no printer; a disconnect error is only logged, with its status
     * name from getEposExceptionText.
     */
    public void disconnectPrinter(){
        if(mPrinter == null){
            return;
        }





        try{
            mPrinter.disconnect();
        }
        catch (Epos2Exception e){
            Log.d(TAG, "Disconnect error " +getEposExceptionText(e.getErrorStatus()));
        }
    }

    /**
     * Queues the bytes unchanged, for commands the wrapper methods do not cover.
     */
    public void addRaw(byte[] data) {
        try {
            mPrinter.addCommand(data);
        } catch (Epos2Exception e) {
            e.printStackTrace();
        }
    }


    public void addLinePage(int line){
        try {
            mPrinter.addLineSpace(line);
        } catch (Epos2Exception e) {
            e.printStackTrace();
        }
    }

    public void setPageLayout(int x , int y , int width, int height){
        try {
            mPrinter.addPageArea(x,y,width,height);
        } catch (Epos2Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Returns at once on a null status; otherwise writes the collected warning text to the log
     * under TAG.
     */
    private void dispPrinterWarnings(PrinterStatusInfo status) {



        if (status == null) {
            return;
        }

        String warningsMsg = "";

        if (status.getPaper() == 1)
        {
            warningsMsg += "";
        }


        if (status.getBatteryLevel() == 1) {
            warningsMsg += "";
        }
        Log.d(TAG,warningsMsg);
    }

    /**
     * Requires a status that is present, connected and online; any other case is not printable.
     */
    private boolean isPrintable(PrinterStatusInfo status) {
        if (status == null) {
            return false;
        }

        if (status.getConnection() == 0) {
            return false;
        }
        else if (status.getOnline() == 0) {
            return false;
        }

        return true;
    }




    /**
     * Unlike the other status helpers it has no null check, so status must not be null. Every
     * matching condition appends its own lines, so several printer problems give one combined
     * text. Most lines end with the two characters backslash and n rather than a line break.
     */
    private String makeErrorMessage(PrinterStatusInfo status) {

        String msg = "";

        if (status.getOnline() == 0) {
            msg += "";
        }
        if (status.getConnection() == 0) {
            msg += "Please check the connection of the printer and the mobile terminal." + "\\n";
            msg += "Connection get lost." + "\\n";
        }
        if (status.getCoverOpen() == 1) {
            msg += "Please close roll paper cover." + "\\n";
        }
        if (status.getPaper() == 2) {
            msg += "Please check roll paper." + "\\n";
        }
        if (status.getPaperFeed() == 1 || status.getPanelSwitch() == 1) {
            msg += "Please release a paper feed switch." + "\\n";
        }
        // Error statuses 1 and 2 share the same jammed-paper text.
        if (status.getErrorStatus() == 1 || status.getErrorStatus() == 2) {
            msg += "Please remove jammed paper and close roll paper cover." + "\\n";
            msg += "Remove any jammed paper or foreign substances in the printer, and then turn the printer off and turn the printer on again." + "\\n";
            msg += "Then, If the printer doesn\\'t recover from error, please cycle the power switch." + "\\n";
        }
        if (status.getErrorStatus() == 3) {
            msg += "Please cycle the power switch of the printer." + "\\n";
            msg += "If same errors occurred even power cycled, the printer may out of order.";
        }
        if (status.getErrorStatus() == 4) {
            // Status 4 is split further by getAutoRecoverError, and each value adds its own cause.
            if (status.getAutoRecoverError() == 0) {
                msg += "Please wait until error LED of the printer turns off." + " \\n";
                msg += "Print head of printer is hot." + "\n";
            }
            if (status.getAutoRecoverError() == 1) {
                msg += "Please wait until error LED of the printer turns off." + " \\n";
                msg += "Motor Driver IC of printer is hot." + "\\n";
            }
            if (status.getAutoRecoverError() == 2) {
                msg += "Please wait until error LED of the printer turns off." + " \\n";
                msg += "Battery of printer is hot." + "\\n";
            }
            if (status.getAutoRecoverError() == 3) {
                msg += "Please set correct roll paper." + "\\n";
            }
        }
        if (status.getBatteryLevel() == 0) {
            msg += "Please connect AC adapter or change the battery." + "\\n";
            msg += "Battery of printer is almost empty." + "\\n";
        }

        return msg;
    }

    /**
     * Maps an ePOS error status code to the name of its Epos2Exception constant for logging; codes
     * not listed fall to the default branch.
     */
    private String getEposExceptionText(int state){
        String return_text = "";
        switch(state) {
            case 1:
                return_text = "ERR_PARAM";
                break;
            case 2:
                return_text = "ERR_CONNECT";
                break;
            case 3:
                return_text = "ERR_TIMEOUT";
                break;
            case 4:
                return_text = "ERR_MEMORY";
                break;
            case 5:
                return_text = "ERR_ILLEGAL";
                break;
            case 6:
                return_text = "ERR_PROCESSING";
                break;
            case 7:
                return_text = "ERR_NOT_FOUND";
                break;
            case 8:
                return_text = "ERR_IN_USE";
                break;
            case 9:
                return_text = "ERR_TYPE_INVALID";
                break;
            case 10:
                return_text = "ERR_DISCONNECT";
                break;
            case 11:
                return_text = "ERR_ALREADY_OPENED";
                break;
            case 12:
                return_text = "ERR_ALREADY_USED";
                break;
            case 13:
                return_text = "ERR_BOX_COUNT_OVER";
                break;
            case 14:
                return_text = "ERR_BOX_CLIENT_OVER";
                break;
            case 15:
                return_text = "ERR_UNSUPPORTED";
                break;
            case 255:
                return_text = "ERR_FAILURE";
                break;
            default:
                return_text = String.format("", state);
                break;
        }
        return return_text;
    }




}

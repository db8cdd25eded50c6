/*
 * Pairs a printer model name with its connection target string, both kept as mutable fields.
 */
package vn.valbetia.shopadmin.task.print.printer.epson_printer_sdk;

public class EpsonDeviceModel {

    /**
     * Starts empty, but the constructor always overwrites both fields with its arguments.
     */
    private String mModelName = "";

    private String mIPAdress = "";



    public EpsonDeviceModel(String deviceName, String target) {
        mModelName = deviceName;
        mIPAdress = target;
    }

    public String getmModelName() {
        return mModelName;
    }

    public void setmModelName(String mModelName) {
        this.mModelName = mModelName;
    }

    public String getmIPAdress() {
        return mIPAdress;
    }

    public void setmIPAdress(String mIPAdress) {
        this.mIPAdress = mIPAdress;
    }
}

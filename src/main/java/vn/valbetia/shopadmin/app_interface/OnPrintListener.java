package vn.valbetia.shopadmin.app_interface;

/**
 * Callbacks that report how a print attempt ended.
 */
public interface OnPrintListener {
    //In thành công
    void onPrintSuccess();
    //Không có kết nội máy in
    void onNoConnectPrinter();
    //In thất bại
    void onPrintFailed();
}

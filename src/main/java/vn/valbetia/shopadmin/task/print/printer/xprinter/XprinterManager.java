/*
 * Drives a label printer through the posprinter SDK. It binds PosprinterService, connects a USB or
 * network port through the returned binder, and sends TSC command lists built from text or a
 * bitmap. Calls must go in order: startPrintService, then a connect call after onBindSuccess, then
 * a print call after onConnectSuccess, because binder is only set in onServiceConnected. Bind and
 * connect results go to the OnBindServicePrintStickerListener, while printBitmap reports to the
 * OnPrintListener. disConnectPrinter closes the port and unbinds.
 */
package vn.valbetia.shopadmin.task.print.printer.xprinter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.UiExecute;
import net.posprinter.service.PosprinterService;
import net.posprinter.utils.BitmapToByteData;
import net.posprinter.utils.DataForSendToPrinterTSC;
import net.posprinter.utils.PosPrinterDev;

import vn.valbetia.shopadmin.app_interface.OnPrintListener;
import vn.valbetia.shopadmin.task.print.printer.usb_printer.UsbUtils;

public class XprinterManager {
    /**
     * Null until onServiceConnected runs.
     */
    private IMyBinder binder;
    private Intent intent = null;
    private Context mContext;
    OnPrintListener listener;
    private OnBindServicePrintStickerListener serviceListener;

    /**
     * Callbacks for the bind and port-connect steps, reported apart from print results.
     */
    public interface OnBindServicePrintStickerListener{
        void onBindSuccess();
        void onConnectSuccess();
        void onConnectFailure();
    }

    ServiceConnection conn =new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; binder and both listeners are left unchanged.
            Log.d("vip","Failure");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (IMyBinder) service;
            // serviceListener must already be set, which startPrintService does before binding.
            serviceListener.onBindSuccess();
        }
    };

    public XprinterManager(Context mContext, OnPrintListener listener){
        this.mContext = mContext;
        this.listener = listener;
    }

    /**
     * Sends one text label. Neither callback reports to a listener and binder is used without a
     * null check, so it needs a connected service and gives no result back.
     */
    public void printText(final String data){
        binder.writeDataByYouself(new UiExecute() {
            @Override
            public void onsucess() {
            }
            @Override
            public void onfailed() {

            }
        }, new ProcessData() {
            @Override
            public List<byte[]> processDataBeforeSend() {
                List<byte[]> list = new ArrayList<>();
                //设置打印区域大小
                byte[] size = DataForSendToPrinterTSC.sizeBydot(400, 250);
                /**
                 * 清除打印缓冲区
                 * 清除打印机内存里所有的数据内容，但不包含已经下载的软字体和图形
                 */
                byte[] cls = DataForSendToPrinterTSC.cls();
                /**
                 * ASCII码字符打印命令
                 * 打印机根据命令设置，将单个或多个ASCII字符（含内码字符）组合成更大的倍宽倍高字符，打印在标签的相应位置上
                 */
                byte[] text = DataForSendToPrinterTSC.text(10, 10, "4", 1, 1, 1, data);
                /** TSC标签打印命令
                 *打印缓冲区内所有内容，并输出指定打印数量的标签，并依据标签纸的行距走纸
                 */
                byte[] print = DataForSendToPrinterTSC.print(1);
                byte[] direction = DataForSendToPrinterTSC.direction(1);

                // Commands go in list order, not declaration order: size, clear buffer, direction,
                // then the text. print comes last so the label is output only after its content is
                // in the buffer.
                list.add(size);
                list.add(cls);
                list.add(direction);
                list.add(text);
                list.add(print);
                return list;
            }
        });
    }

    /**
     * With isDisConnect true, the port is closed and the service unbound before the listener hears
     * the result, whether on success, on failure, or because bitmap or binder is null.
     */
    public void printBitmap(final Bitmap bitmap, boolean isDisConnect){
        if(bitmap!=null && binder!=null){
            binder.writeDataByYouself(new UiExecute() {
                @Override
                public void onsucess() {
                    if(isDisConnect) disConnectPrinter();
                    listener.onPrintSuccess();
                }
                @Override
                public void onfailed() {
                    if(isDisConnect) disConnectPrinter();
                    listener.onPrintFailed();
                }
            }, new ProcessData() {
                @Override
                public List<byte[]> processDataBeforeSend() {
                    List<byte[]> list = new ArrayList<>();

                    /*****SIZE * GAP:**SET LABEL SIZE AND THE GAP BETWEEN TWO LABELS********/
                    byte[] size = DataForSendToPrinterTSC.sizeBydot(400, 240);
                    byte[] gap = DataForSendToPrinterTSC.gapBymm(2, 0);

                    /**
                     * Clear the print buffer
                     * Clear all data in the printer memory without downloaded soft fonts and graphics
                     */
                    byte[] cls = DataForSendToPrinterTSC.cls();

                    /**
                     * Printing and outputting the contents of the buffer to the designated number of labels can be printed and fed in accordance
                     * with the labels distance
                     */
                    //Print one copies
                    byte[] print = DataForSendToPrinterTSC.print(1);

                    byte[] direction = DataForSendToPrinterTSC.direction(1);

                    // Setup commands come first, and cls empties the buffer before the bitmap is
                    // drawn at 0,0 with dithering. print(1) then outputs one label last.
                    list.add(size);
                    list.add(gap);
                    list.add(cls);
                    list.add(direction);
                    list.add(DataForSendToPrinterTSC.bitmap(0, 0, 0, bitmap, BitmapToByteData.BmpType.Dithering));
                    list.add(print);
                    return list;
                }
            });
        }else{
            if(isDisConnect) disConnectPrinter();
            listener.onPrintFailed();
        }
    }

    /**
     * Binding happens only on the first call, since intent is never reset. Later calls just
     * replace the listener, and no onBindSuccess follows for them.
     */
    public void startPrintService(OnBindServicePrintStickerListener listener){
        this.serviceListener = listener;
        if (intent == null) {
            intent = new Intent(mContext, PosprinterService.class);
            mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Hold the ids from the latest connectUsbPrinter call.
     */
    int productId, vendorId;

    /**
     * With both ids zero, the first USB path from the SDK is used. No matching device, like a null
     * binder (which throws and is caught), is reported as a connect failure.
     */
    public void connectUsbPrinter(int productId, int vendorId){
        this.productId = productId;
        this.vendorId = vendorId;
        try{
            String usbAddress = getUsbPrintSticker(vendorId, productId);
            // Empty when ids were given and no device matched, or when both ids were zero and the
            // SDK returned a null list. An empty SDK list instead throws in getUsbPrintSticker and
            // lands in the catch.
            if(TextUtils.isEmpty(usbAddress)){ serviceListener.onConnectFailure(); return; }
            binder.connectUsbPort(mContext, usbAddress, new UiExecute() {
                @Override
                public void onsucess() {
                    serviceListener.onConnectSuccess();
                }
                @Override
                public void onfailed() {
                    serviceListener.onConnectFailure();
                }
            });
        } catch(Exception ex){
            serviceListener.onConnectFailure();
        }
    }

    public void connectLanPrinter(String address){
        if(TextUtils.isEmpty(address)){
            serviceListener.onConnectFailure();
            return;
        }
        try{
            // Connects over TCP to the fixed port 9100. Only an empty or null address is rejected
            // before the SDK call.
            binder.connectNetPort(address, 9100, new UiExecute() {
                @Override
                public void onsucess() {
                    serviceListener.onConnectSuccess();
                }
                @Override
                public void onfailed() {
                    serviceListener.onConnectFailure();
                }
            });
        } catch(Exception ex){
            serviceListener.onConnectFailure();
        }
    }

    /**
     * Returns a USB device path for the SDK. When ids are given, UsbUtils.getUsbDefine picks the
     * first device matching vendor or product id, starts a permission request if needed, and its
     * device name is returned even while that request is pending.
     */
    private String getUsbPrintSticker(int vendorId, int productId){
        String usbPath = "";
        List<String> usbDevices = PosPrinterDev.GetUsbPathNames(mContext);
        if(vendorId==0 && productId==0){
            // get default
            if(usbDevices!=null){
                usbPath = usbDevices.get(0);
            }
        }else{
            UsbDevice device = UsbUtils.getUsbDefine(mContext, vendorId, productId);
            if(device!=null){
                usbPath = device.getDeviceName();
            }
        }
        return usbPath;
    }

    /**
     * The disconnect result is only logged, and the service is unbound right away without waiting
     * for it. Before the service has connected there is no port to close, so it is only unbound.
     */
    public void disConnectPrinter(){
        if(binder!=null) binder.disconnectCurrentPort(new UiExecute() {
            @Override
            public void onsucess() {
                Log.d("vip","Ngắt kết nối thành công");
            }

            @Override
            public void onfailed() {
                Log.d("vip","Ngắt kết nối thất bại");
            }
        });
        unbindService();
    }

    /**
     * unbindService throws IllegalArgumentException when conn is not bound, for example on a
     * second disConnectPrinter. The exception is caught and only printed.
     */
    private void unbindService(){
        try{
            mContext.unbindService(conn);
        } catch(IllegalArgumentException argEx){
            argEx.printStackTrace();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
}

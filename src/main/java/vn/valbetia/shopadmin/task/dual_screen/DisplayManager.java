/*
 * Shows one shared payment presentation on the secondary display, built on first use and refreshed
 * with new data on later calls. The static paymentDisplay lives between calls until
 * dismissPaymentDisplay clears it, after which the next call builds a fresh one. A null pack,
 * empty print-model JSON or a failed conversion leaves the screen as it is.
 */
package vn.valbetia.shopadmin.task.dual_screen;

import android.content.Context;
import android.text.TextUtils;

import vn.valbetia.shopadmin.data.CommonFunction;
import vn.valbetia.shopadmin.data.DataPrintModel;
import vn.valbetia.shopadmin.data.ScreenDataPack;
import vn.valbetia.shopadmin.task.dual_screen.display.PaymentDisplay;

public class DisplayManager {
    static PaymentDisplay paymentDisplay;

    public static void showPaymentDisplay(Context context, ScreenDataPack data) {
        if(data!= null && !TextUtils.isEmpty(data.getDataPrintModel())){
            final DataPrintModel model = CommonFunction.INSTANCE.convertJsonToDataPrintModel(data.getDataPrintModel());
            if(model != null) {
                if (paymentDisplay == null) {
                    ManagerDualScreen managerDualScreen = new ManagerDualScreen(context);
                    paymentDisplay = new PaymentDisplay(context, managerDualScreen.getDisplay());
                    // PaymentDisplay.onCreate reads the order and item list set by importData, so
                    // the data is imported before showing.
                    paymentDisplay.importData(model);
                    paymentDisplay.show();
                } else {
                    paymentDisplay.changeData(model);
                    if (!paymentDisplay.isShowing())
                        paymentDisplay.show();
                }
            }
        }
    }

    public static void dismissPaymentDisplay(){
        if(paymentDisplay!= null){
            if(paymentDisplay.isShowing())
                paymentDisplay.dismiss();
            // Clearing the reference makes the next showPaymentDisplay build a new presentation
            // and look up the display again.
            paymentDisplay = null;
        }
    }

}

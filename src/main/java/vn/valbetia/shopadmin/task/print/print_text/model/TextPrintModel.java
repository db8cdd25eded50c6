/*
 * Holds the text of one printed bill as public strings that callers fill and read directly: times,
 * bill and table details, column titles, tax, discount, surcharge and totals, shop and customer
 * details, and payment amounts.
 */
package vn.valbetia.shopadmin.task.print.print_text.model;

public class TextPrintModel {

    public String timeIn;
    public String timeOut;
    public String timeUse;
    public String timeAll;

    public String idBill;
    public String date;
    public String date_convert;
    public String nameTable;
    public String cashier;
    public String servants;
    public String noteBill;
    public String nameBill;

    public String titleNameFood;
    public String titleAmount;
    public String titleUnitPrice;
    public String titlePrice;

    public String taxPrint;
    public String discountPrint;
    public String discoutReasonPrint;


    public String surchargePrint;
    public String reasenSurcharge;

    public String totalPrint;
    public String moneyRefundPrint;


    public String nameShope;
    public String addressShope;
    public String phoneShop;

    public String printTime;

    public String customerName;
    public String customerPhone;

    public String shop_id;

    public String cash;

    public String debt;


    public String moneyGive;

    public String totalPay;

    public TextPrintModel(){

        // Only titleUnitPrice gets a value here, the empty string; every other field stays null
        // until a caller sets it, so readers must handle null.
        this.titleUnitPrice = "";

    }
}

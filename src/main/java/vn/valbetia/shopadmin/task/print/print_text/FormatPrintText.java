/*
 * Builds Epson receipt print jobs for an order. startPrintEpson parses the order's item list, then
 * on a worker thread connects to the printer at the model's IP address and hands off to printBill
 * (types 0 and 1) or printKitchen (type 2), then clears, disconnects and reports the outcome
 * through the UI handler. Both layout methods read the per-job fields that startPrintEpson assigns
 * and write into the printEpson connection it creates, so they depend on that setup having run.
 * Layouts are built from fixed-width text cells on a 48-character line, and long values wrap
 * across rows through queues drained side by side.
 */
package vn.valbetia.shopadmin.task.print.print_text;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.epson.epos2.Epos2Exception;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import vn.valbetia.shopadmin.app_interface.OnPrintListener;
import vn.valbetia.shopadmin.data.CommonFunction;
import vn.valbetia.shopadmin.data.DataItemModel;
import vn.valbetia.shopadmin.data.DataPrintModel;
import vn.valbetia.shopadmin.data.PrintModelDb;
import vn.valbetia.shopadmin.data.PrinterConfig;
import vn.valbetia.shopadmin.task.print.print_text.model.TextPrintModel;
import vn.valbetia.shopadmin.task.print.print_text.tools.AndroidUtilities;
import vn.valbetia.shopadmin.task.print.print_text.tools.PrintTextControl;
import vn.valbetia.shopadmin.task.print.print_text.tools.PrintTextEpsonControl;
import vn.valbetia.shopadmin.task.print.printer.epson_printer_sdk.PrintEpson;

public class FormatPrintText {
    /**
     * Per-job inputs assigned by startPrintEpson and read by printBill and printKitchen instead of
     * being passed as parameters; each new call on the same instance overwrites them.
     */
    DataPrintModel dataPrint;
    List<DataItemModel> listOrderItems;
    PrintModelDb printModel;
    PrinterConfig config;
    OnPrintListener listener;
    private Context context;
    /**
     * Used for every padding, column-width, splitting and text-conversion call; it is declared as
     * the base type but cast to PrintTextEpsonControl for spacing rows and safe-area text, which
     * works because the constructor always assigns that subclass.
     */
    private PrintTextControl printTextControl;
    /**
     * One scratch model that the layout methods fill with formatted rows and then print from; the
     * same object is reused by later jobs on this instance.
     */
    private TextPrintModel textPrintModel;
    /**
     * Left indent applied to most rows; width checks subtract it, so with the value 2 a wrapped
     * address or note gets 48 - 2 = 46 columns per piece, while the shop name and large kitchen
     * names use one less.
     */
    private int paddingValue;
    /**
     * Created fresh inside each worker run of startPrintEpson; printBill and printKitchen only
     * write commands into it, so they need it set first.
     */
    private PrintEpson printEpson;
    DecimalFormat priceFormat;
    /**
     * Passed to every changeTextSuportUnicode call and never reassigned in this class, so all
     * converted text takes the same path.
     */
    private boolean printUnicode = true;

    /**
     * Only sets up formatting state (indent 2, price format, Epson text helper); no printer
     * connection is opened until startPrintEpson runs.
     */
    public FormatPrintText(Context context) {
        this.context = context;
        this.textPrintModel = new TextPrintModel();
        this.paddingValue = 2;
        this.priceFormat = getPriceFormat();

        printTextControl = new PrintTextEpsonControl();
    }

    /**
     * Comma grouping with no fraction digits, so 1234567 prints as "1,234,567" and 1999.6 rounds
     * to "2,000".
     */
    private DecimalFormat getPriceFormat() {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        return new DecimalFormat("#,###", symbols);
    }

    // Hàm in của Epson
    public void startPrintEpson(final DataPrintModel dataPrint, final PrintModelDb printModel, final PrinterConfig config, final OnPrintListener listener) {
        // The inputs are stored in fields before anything else because the layout methods read
        // them from there.
        this.dataPrint = dataPrint;
        this.printModel = printModel;
        this.config = config;
        this.listener = listener;
        // The item list arrives as JSON text; a null or empty parse result fails the job at once
        // on the caller's thread, without creating a connection.
        listOrderItems = CommonFunction.INSTANCE.convertJsonToListDataItem(dataPrint.getListItems());
        if (listOrderItems == null || listOrderItems.isEmpty()) {
            listener.onPrintFailed();
            return;
        }

        // Captured before the thread starts so the runnable uses this call's printer address.
        final String ipConnect = printModel.getIpAddress();

        // All connecting and printing happens on this thread; both outcomes are posted back
        // through the UI handler so the listener runs there.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (String.valueOf(ipConnect)) {
                    try {
                        printEpson = new PrintEpson();

                        // Any exception from connecting or laying out jumps to the catch below,
                        // which skips the remaining steps and reports failure.
                        printEpson.connect(ipConnect);

                        // Fallback job that only feeds blank lines, cuts and sends, without any
                        // order content.
                        if (dataPrint == null || printModel == null) {
                            printEpson.setTextAlign(1); // center
                            printEpson.setFont(0);
                            printEpson.addText("");
                            printEpson.addFeedLine(4);
                            printEpson.addCut();
                            printEpson.printData();
                        } else {
                            // Language and font are set once before the layout method; the layout
                            // methods then change only alignment and text size.
                            printEpson.setLanguage(6);
                            printEpson.setTextAlign(1); // center
                            printEpson.setFont(0);

                            // 0 and 1: bill, 2: kitchen ticket
                            if (dataPrint.getTypePrint() == 0 || dataPrint.getTypePrint() == 1) {
                                printBill();
                            }
                            if (dataPrint.getTypePrint() == 2) {
                                printKitchen();
                            }

                        }
                        // Reached for every type value, including ones neither branch above
                        // matched, so such a job prints nothing yet still reports success.
                        printEpson.clearCache();
                        printEpson.disconnectPrinter();
                        // Runs after disconnecting, so it only delays the success callback by one
                        // second.
                        SystemClock.sleep(1000);

                        AndroidUtilities.getsUIHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onPrintSuccess();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The connection is released before failure is posted, so a failed job
                        // does not leave it open.
                        if (printEpson != null) {
                            printEpson.disconnectPrinter();
                        }
                        AndroidUtilities.getsUIHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onPrintFailed();
                                }
                            }
                        });
                    }
                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    public void printBill() throws Epos2Exception {
        // Lays out a bill: header rows, a three-column item table (quantity, unit price, line
        // total), then total, discount, surcharge, tax, amount to pay and note, ending with feed,
        // cut, send and buffer clear.
        if (!TextUtils.isEmpty(dataPrint.getShopName())) {
            // The shop name is indented one column less than other rows and is printed at size 2,1
            // below.
            textPrintModel.nameShope = printTextControl.setPadding(paddingValue - 1) + dataPrint.getShopName() + '\n';
        }
        if (!TextUtils.isEmpty(dataPrint.getShopAddress())) {
            textPrintModel.addressShope = dataPrint.getShopAddress();
        }
        if (!TextUtils.isEmpty(dataPrint.getShopPhone())) {
            textPrintModel.phoneShop = printTextControl.setPadding(paddingValue) + dataPrint.getShopPhone() + '\n' + '\n';
        }
        // Always assigned; a null bill name becomes the text "null" followed by a newline through
        // string concatenation.
        textPrintModel.nameBill = dataPrint.getNameBill() + '\n';
        // idBill is null without a code so the code block is skipped below; the two trailing
        // newlines leave a blank line after the code.
        if (!TextUtils.isEmpty(dataPrint.getBillCode())) {
            textPrintModel.idBill = "" + dataPrint.getBillCode() + '\n' + '\n';
        } else {
            textPrintModel.idBill = null;
        }
        // Each info row is a right-aligned value built by getRowNormal; an empty source value
        // yields "" and that row is skipped when printing. With a 2-character indent, a place name
        // is given width 46.
        textPrintModel.nameTable = getRowNormal(dataPrint.getPlaceName(), "", 48, 0);
        textPrintModel.date = getRowNormal(dataPrint.getTimeCreated(), "", 48, 0);
        textPrintModel.printTime = getRowNormal(dataPrint.getTimePrinted(), "", 48, 0);
        textPrintModel.servants = getRowNormal(dataPrint.getStaftName(), "", 48, 0);
        textPrintModel.cashier = getRowNormal(dataPrint.getCashierName(), "", 48, 0);
        // The customer label is part of the prefix, so the value's width shrinks by the label's
        // length.
        textPrintModel.customerName = getRowNormal(dataPrint.getCustomerName(), "Khách hàng", 48, 0);
        textPrintModel.customerPhone = getRowNormal(dataPrint.getCustomerPhone(), "", 48, 0);

        printEpson.setTextAlign(0); // left
        if (textPrintModel.nameShope != null && !TextUtils.isEmpty(textPrintModel.nameShope.trim())) {
            printEpson.setTextSize(2, 1);
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.nameShope, printUnicode));
        }
        // Size is reset here so the address and phone print at normal size whether or not the shop
        // name was printed.
        printEpson.setTextSize(1, 1);
        if (textPrintModel.addressShope != null && !TextUtils.isEmpty(textPrintModel.addressShope.trim())) {
            // The address fits on one row when its length plus the indent is at most 48; otherwise
            // it is split with a limit of 46 and each piece gets its own indented row.
            if (textPrintModel.addressShope.length() + paddingValue <= 48) {
                printEpson.addText(printTextControl.changeTextSuportUnicode(printTextControl.setPadding(paddingValue) + textPrintModel.addressShope + '\n', printUnicode));
            } else {
                List<String> listString = printTextControl.splitString(textPrintModel.addressShope, 48 - paddingValue);
                for (String s : listString) {
                    printEpson.addText(printTextControl.changeTextSuportUnicode(printTextControl.setPadding(paddingValue) + s + '\n', printUnicode));
                }
            }
        }

        if (textPrintModel.phoneShop != null && !TextUtils.isEmpty(textPrintModel.phoneShop.trim())) {
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.phoneShop, printUnicode));
        }

        printEpson.setTextAlign(1); // center
        printEpson.setTextSize(2, 1);
        // The bill title is centered at size 2,1; the raw row after it comes from
        // sendSpaceRowEpson with 20, which this method uses after each header row.
        printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.nameBill, printUnicode));
        printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 20)));
        printEpson.setTextSize(1, 1);
        // The bill code is followed by an extra feed line only when a code exists.
        if (!TextUtils.isEmpty(textPrintModel.idBill)) {
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.idBill, printUnicode));
            printEpson.addFeedLine(1);
        }
        printEpson.setTextAlign(0); // left
        if (!TextUtils.isEmpty(textPrintModel.date)) {
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.date, printUnicode));
            printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 20)));
        }
        if (!TextUtils.isEmpty(textPrintModel.printTime)) {
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.printTime, printUnicode));
            printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 20)));
        }
        if (!TextUtils.isEmpty(textPrintModel.nameTable)) {
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.nameTable, printUnicode));
            printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 20)));
        }
        if (!TextUtils.isEmpty(textPrintModel.servants)) {
            // The staff row goes through printSafeAreaWithSize with width 48 rather than
            // changeTextSuportUnicode like the other rows.
            printEpson.addText(((PrintTextEpsonControl) printTextControl).printSafeAreaWithSize(textPrintModel.servants, 48, 0, (byte) 0x00, printUnicode));
            printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 20)));
        }
        if (!TextUtils.isEmpty(textPrintModel.cashier)) {
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.cashier, printUnicode));
            printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 20)));
        }
        if (!TextUtils.isEmpty(textPrintModel.customerName)) {
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.customerName, printUnicode));
            printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 20)));
        }
        if (!TextUtils.isEmpty(textPrintModel.customerPhone)) {
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.customerPhone, printUnicode));
            printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 20)));
        }

        // Title
        textPrintModel.titleAmount = printTextControl.setPadding(paddingValue) + "";
        // Heading cells use widths 9, 19 and 19 to line up with the item columns below; their
        // texts carry no words, so the heading row is only spacing.
        textPrintModel.titlePrice = "" + "";
        textPrintModel.titleUnitPrice = "";
        textPrintModel.titleAmount = " " + printTextControl.addSpaceRight(textPrintModel.titleAmount, 9);
        textPrintModel.titlePrice = printTextControl.addSpaceLeft(textPrintModel.titlePrice, 19);
        textPrintModel.titleUnitPrice = printTextControl.addSpaceLeft(textPrintModel.titleUnitPrice, 19);
        // The underscore run is cut to 48 minus the indent so indent plus rule fill one row; an
        // indent above 48 or below 0 would make substring throw.
        printEpson.addText(printTextControl.setPadding(paddingValue) + "________________________________________________".substring(0, 48 - paddingValue) + '\n');
        printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 20)));
        printEpson.addRaw(new byte[]{});
        String titleFood = textPrintModel.titleAmount + textPrintModel.titlePrice + textPrintModel.titleUnitPrice + '\n';
        printEpson.addText(titleFood);
        printEpson.addText("");

        // Content
        for (int i = 0; i < listOrderItems.size(); i++) {
            DataItemModel dataItem = listOrderItems.get(i);
            // One queue per column holds that column's cells for this item; a value wider than its
            // column becomes several cells.
            Queue<String> queueQuantity = new LinkedList<>();
            Queue<String> queuePrice = new LinkedList<>();
            Queue<String> queueTotal = new LinkedList<>();

            String nameFood = dataItem.getItemName();
            String itemTotal = priceFormat.format(dataItem.getTotalPrice());
            // Quantity is rounded to a whole number, so 2.5 prints as 3 and 1.2 as 1.
            String itemQuantity = "" + Math.round(dataItem.getItemQuantity());
            String itemPrice = priceFormat.format(dataItem.getItemPrice());
            // The quantity fits when digits plus indent are at most 9, e.g. "12" with indent 2
            // uses 4 of 9 columns; otherwise it is split with a limit of 7.
            if (itemQuantity.length() + paddingValue <= 9) {
                itemQuantity = itemQuantity.replace('\n', ' ');
                queueQuantity.add(printTextControl.addSpaceRight(printTextControl.setPadding(paddingValue) + itemQuantity, 9));
            } else {
                List<String> listString = printTextControl.splitString(itemQuantity, 9 - paddingValue);
                for (String s : listString) {
                    queueQuantity.add(printTextControl.addSpaceRight(printTextControl.setPadding(paddingValue) + s, 9));
                }
            }
            // Price and total cells are 19 wide with no indent; "1,234,567" is 9 characters and
            // takes one cell.
            if (itemPrice.length() <= 19) {
                itemPrice = itemPrice.replace('\n', ' ');
                queuePrice.add(printTextControl.addSpaceLeft(itemPrice, 19));
            } else {
                List<String> listString = printTextControl.splitString(itemPrice, 19);
                for (String s : listString) {
                    queuePrice.add(printTextControl.addSpaceLeft(s, 19));
                }
            }

            if (itemTotal.length() <= 19) {
                itemTotal = itemTotal.replace('\n', ' ');
                queueTotal.add(printTextControl.addSpaceLeft(itemTotal, 19));
            } else {
                List<String> listString = printTextControl.splitString(itemTotal, 19);
                for (String s : listString) {
                    queueTotal.add(printTextControl.addSpaceLeft(s, 19));
                }
            }

            printLineDirect(nameFood, 48, 0);
            printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 10)));

            try {
                // Each pass takes the next cell of every column and uses a blank cell for a column
                // that has run out, so wrapped values continue on extra rows. Example: one
                // quantity cell, two price cells and one total cell give two rows, the second
                // blank except for price. An exception here is caught and dropped, losing that
                // item's remaining rows while the bill continues.
                while (!queueQuantity.isEmpty() || !queuePrice.isEmpty() || !queueTotal.isEmpty()) {
                    String line = "";
                    if (!queueQuantity.isEmpty()) {
                        line += queueQuantity.poll();
                    } else {
                        line += printTextControl.addSpaceRight("", 9);
                    }
                    if (!queuePrice.isEmpty()) {
                        line += queuePrice.poll();
                    } else {
                        line += printTextControl.addSpaceRight("", 19);
                    }
                    if (!queueTotal.isEmpty()) {
                        line += queueTotal.poll();
                    } else {
                        line += printTextControl.addSpaceRight("", 19);
                    }
                    line += '\n';
                    printEpson.addText(printTextControl.changeTextSuportUnicode(line, printUnicode));
                }
            } catch (Exception e) {
            }
            // The spacing row is added only between items, not after the last one, so the footer
            // rule follows the final item directly.
            if (i != listOrderItems.size() - 1) {

                printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 20)));
            }
        }
        // Footer
        textPrintModel.totalPrint = getRowNormal(priceFormat.format(dataPrint.getTotalPrice()), "", 48, 0);
        // The discount row appears only for a nonzero discount amount, with a percent prefix only
        // when the percent is positive. Example: 10 and 50000 give "10%: 50,000" right-aligned in
        // 48 minus the indent length.
        if (dataPrint.getDiscountPrice() != 0) {
            textPrintModel.discountPrint = printTextControl.setPadding(paddingValue) + "";
            String discountText = "";
            if (dataPrint.getDiscountPercent() > 0) {
                discountText = dataPrint.getDiscountPercent() + "%: ";
            }
            discountText += priceFormat.format(dataPrint.getDiscountPrice());
            // The width is 48 minus the current prefix length, so the amount ends at column 48.
            textPrintModel.discountPrint += printTextControl.addSpaceLeft(discountText, 48 - textPrintModel.discountPrint.length()) + '\n';
        }
        // Unlike discount, the surcharge always carries its percent prefix, so a zero percent
        // prints as "0%: " before the amount.
        if (dataPrint.getSurchargePrice() != 0) {
            textPrintModel.surchargePrint = printTextControl.setPadding(paddingValue) + "";
            String surchargeText = "";
            surchargeText += dataPrint.getSurchargePercent() + "%: ";
            surchargeText += priceFormat.format(dataPrint.getSurchargePrice());
            textPrintModel.surchargePrint += printTextControl.addSpaceLeft(surchargeText, 48 - textPrintModel.surchargePrint.length()) + '\n';
        }
        // Tax appears only when positive; a percent of 8 and amount 12000 give "(8%)12,000" with
        // no space between.
        if (dataPrint.getTaxPrice() > 0) {
            textPrintModel.taxPrint = printTextControl.setPadding(paddingValue) + "";
            String taxText = "";
            if (dataPrint.getTaxPercent() > 0) {
                taxText = "(" + dataPrint.getTaxPercent() + "%)";
            }
            taxText += priceFormat.format(dataPrint.getTaxPrice());
            textPrintModel.taxPrint += printTextControl.addSpaceLeft(taxText, 48 - textPrintModel.taxPrint.length()) + '\n';
        }
        // The amount to pay carries a label in its prefix and is right-aligned after it like the
        // other info rows.
        textPrintModel.totalPay = getRowNormal(priceFormat.format(dataPrint.getTotalPay()), "Tổng thanh toán", 48, 0);
        textPrintModel.noteBill = dataPrint.getNoteBill();
        // The footer rule is followed by a blank line before the totals.
        printEpson.addText(printTextControl.setPadding(paddingValue) + "________________________________________________".substring(0, 48 - paddingValue) + '\n' + '\n');
        printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.totalPrint, printUnicode));
        printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 20)));
        if (!TextUtils.isEmpty(textPrintModel.discountPrint)) {
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.discountPrint, printUnicode));
            printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 20)));
        }
        if (!TextUtils.isEmpty(textPrintModel.surchargePrint)) {
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.surchargePrint, printUnicode));
            printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 20)));
        }
        if (!TextUtils.isEmpty(textPrintModel.taxPrint)) {
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.taxPrint, printUnicode));
            printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 20)));
        }
        if (!TextUtils.isEmpty(textPrintModel.totalPay)) {
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.totalPay, printUnicode));
            printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 20)));
        }

        // The indent alone is added first with no newline, then the note rows, each indented and
        // wrapped at 46 columns when too long.
        if (!TextUtils.isEmpty(textPrintModel.noteBill)) {
            printEpson.addText(printTextControl.changeTextSuportUnicode(printTextControl.setPadding(paddingValue) + "", printUnicode));
            if (textPrintModel.noteBill.length() + paddingValue <= 48) {
                printEpson.addText(printTextControl.changeTextSuportUnicode(printTextControl.setPadding(paddingValue) + textPrintModel.noteBill + '\n', printUnicode));
            } else {
                List<String> listString = printTextControl.splitString(textPrintModel.noteBill, 48 - paddingValue);
                for (String s : listString) {
                    printEpson.addText(printTextControl.changeTextSuportUnicode(printTextControl.setPadding(paddingValue) + s + '\n', printUnicode));
                }
            }
            printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 20)));
        }

        printEpson.addFeedLine(1); // đẩy giấy lên
        printEpson.addCut(); // cắt giấy
        // printData sends the buffered commands; the clear after it runs here and again in
        // startPrintEpson before disconnecting.
        printEpson.printData();
        printEpson.clearCache(); // xoá buffer máy in
    }

    public void printKitchen() throws Epos2Exception {
        // Lays out a kitchen ticket: title, bill code, info rows, then a table of name, quantity
        // and optional unit price, ending with feed, cut and send; it prints no totals.
        boolean largeText = false;
        boolean printPrice = false;
        // Without a config the ticket uses normal size and hides prices.
        if (config != null) {
            largeText = config.getTextLargeForKitchen();
            printPrice = config.getShowPriceKitchen();
        }
        // Large text is allowed only on 80 mm paper; on other paper it is forced off whatever the
        // config says.
        if (!printModel.isPaperSize80()) {
            largeText = false;
        }
        textPrintModel.nameBill = dataPrint.getNameBill() + '\n';
        textPrintModel.idBill = TextUtils.isEmpty(dataPrint.getBillCode()) ? null : "" + dataPrint.getBillCode() + '\n' + '\n';
        if (!TextUtils.isEmpty(dataPrint.getPlaceName())) {
            // In large mode nameTable holds only the indent, and the place name itself is printed
            // separately, right-aligned at a larger size.
            if (largeText) {
                textPrintModel.nameTable = printTextControl.setPadding(paddingValue) + "";
            } else {
                textPrintModel.nameTable = getRowNormal(dataPrint.getPlaceName(), "", 48, 0);
            }
        }
        textPrintModel.date = getRowNormal(dataPrint.getTimeCreated(), "", 48, 0);
        textPrintModel.printTime = getRowNormal(dataPrint.getTimePrinted(), "", 48, 0);
        textPrintModel.servants = getRowNormal(dataPrint.getStaftName(), "", 48, 0);
        // The ticket has no cashier or customer phone rows, unlike the bill.
        textPrintModel.customerName = getRowNormal(dataPrint.getCustomerName(), "Khách hàng", 48, 0);

        printEpson.setTextAlign(1); // center
        // The title is printed at size 3,1 in large mode and 2,1 otherwise.
        if (largeText) {
            printEpson.setTextSize(3, 1);
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.nameBill, printUnicode));
        } else {
            printEpson.setTextSize(2, 1);
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.nameBill, printUnicode));
        }
        // Spacing rows on the ticket are built with 16 rather than the bill's 20.
        printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 16)));
        // In large mode the bill code is printed at 2,1 and the size restored afterwards;
        // otherwise it prints at normal size.
        if (largeText) {
            printEpson.setTextSize(2, 1);
            if (!TextUtils.isEmpty(textPrintModel.idBill)) {
                printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.idBill, printUnicode));
            }
            printEpson.setTextSize(1, 1);
        } else {
            printEpson.setTextSize(1, 1);
            if (!TextUtils.isEmpty(textPrintModel.idBill)) {
                printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.idBill, printUnicode));
            }
        }

        printEpson.addFeedLine(1);
        printEpson.setTextAlign(0); // left
        if (!TextUtils.isEmpty(textPrintModel.date)) {
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.date, printUnicode));
            printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 16)));
        }
        if (!TextUtils.isEmpty(textPrintModel.printTime)) {
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.printTime, printUnicode));
            printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 16)));
        }
        if (!TextUtils.isEmpty(textPrintModel.nameTable)) {
            // The indent is printed at normal size, then the place name at 2,1 right-aligned, then
            // size and alignment are restored so later rows start left at normal size.
            if (largeText) {
                if (!TextUtils.isEmpty(dataPrint.getPlaceName())) {
                    printEpson.addText(textPrintModel.nameTable);
                    printEpson.setTextSize(2, 1);
                    printEpson.setTextAlign(2); // right
                    printEpson.addText(dataPrint.getPlaceName() + '\n');
                    printEpson.setTextSize(1, 1);
                    printEpson.setTextAlign(0); // left
                }
            } else {
                printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.nameTable, printUnicode));
            }
            printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 16)));
        }
        if (!TextUtils.isEmpty(textPrintModel.servants)) {
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.servants, printUnicode));
            printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 16)));
        }
        if (!TextUtils.isEmpty(textPrintModel.customerName)) {
            printEpson.addText(printTextControl.changeTextSuportUnicode(textPrintModel.customerName, printUnicode));
            printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 16)));
        }
        // Column widths for name, quantity and price; the quantity cell always gets one extra
        // leading space.
        int nameLength = 11, qtyLength = 5, priceLength = 9;

        // Both paper branches assign the same widths. Row sums: no prices, normal 42+1+5=48; no
        // prices, large 20+1+3=24; prices, normal 26+1+5+16=48; prices, large 11+1+3+9=24. Large
        // rows total 24, half of the 48 used at normal size, and they are printed at size 2,1.
        if (printModel.isPaperSize80()) {
            if (!printPrice) {
                priceLength = 0;
                if (!largeText) {
                    nameLength = 42;
                } else {
                    qtyLength = 3;
                    nameLength = 20;
                }
            } else if (!largeText) {
                priceLength = 16;
                // 26 + 16 - 16 = 26, so the name width shrinks as the price width grows and the
                // row stays at 48.
                nameLength = 26 + 16 - priceLength;
            } else {
                qtyLength = 3;
            }
        } else {
            if (!printPrice) {
                priceLength = 0;
                if (!largeText) {
                    nameLength = 42;
                } else {
                    qtyLength = 3;
                    nameLength = 20;
                }
            } else if (!largeText) {
                priceLength = 16;
                nameLength = 26 + 16 - priceLength;
            } else {
                qtyLength = 3;
            }

        }
        if (largeText) {
            // Large mode indents one column less, matching the item-name cells built with
            // paddingValue - 1.
            textPrintModel.titleNameFood = printTextControl.setPadding(paddingValue - 1) + "";
        } else {
            textPrintModel.titleNameFood = printTextControl.setPadding(paddingValue) + "";
        }
        textPrintModel.titleAmount = "";
        textPrintModel.titleUnitPrice = "";
        textPrintModel.titleNameFood = printTextControl.addSpaceRight(textPrintModel.titleNameFood, nameLength);
        textPrintModel.titleAmount = " " + printTextControl.addSpaceRight(textPrintModel.titleAmount, qtyLength);
        if (printPrice) {
            textPrintModel.titleUnitPrice = printTextControl.addSpaceLeft(textPrintModel.titleUnitPrice, priceLength);
        }
        // Both paper branches print the same rule and blank line.
        if (printModel.isPaperSize80()) {
            printEpson.addText(printTextControl.setPadding(paddingValue) + "________________________________________________".substring(0, 48 - paddingValue) + '\n');
            printEpson.addRaw(new byte[]{});
            printEpson.addText("\n");
        } else {
            printEpson.addText(printTextControl.setPadding(paddingValue) + "________________________________________________".substring(0, 48 - paddingValue) + '\n');
            printEpson.addRaw(new byte[]{});
            printEpson.addText("\n");
        }
        String titleFood = "";
        // The heading omits the price cell when prices are hidden, matching the item rows.
        if (printPrice) {
            titleFood = textPrintModel.titleNameFood + textPrintModel.titleAmount + textPrintModel.titleUnitPrice + '\n';
        } else {
            titleFood = textPrintModel.titleNameFood + textPrintModel.titleAmount + '\n';
        }
        if (largeText) {
            printEpson.setTextSize(2, 1);
            printEpson.addText(titleFood);
            printEpson.setTextSize(1, 1);
        } else {
            printEpson.addText(titleFood);
        }

        printEpson.addText(printTextControl.setPadding(paddingValue) + "________________________________________________".substring(0, 48 - paddingValue) + '\n' + '\n');
        for (int i = 0; i < listOrderItems.size(); i++) {
            DataItemModel dataItem = listOrderItems.get(i);

            Queue<String> queueName = new LinkedList<>();
            Queue<String> queueQuantity = new LinkedList<>();
            Queue<String> queuePrice = new LinkedList<>();
            String itemQuantity = "" + Math.round(dataItem.getItemQuantity());
            String itemPrice = priceFormat.format(dataItem.getItemPrice());
            String nameFood = dataItem.getItemName();

            if (largeText) {
                // The large-mode fit test counts the reduced indent; longer names go to
                // splitStringFontLarge with width nameLength minus that indent, e.g. 20 - 1 = 19.
                if (nameFood.length() + (paddingValue - 1) <= nameLength) {
                    nameFood = nameFood.replace('\n', ' ');
                    queueName.add(
                            printTextControl.addSpaceRight(
                                    printTextControl.setPadding(paddingValue - 1) + nameFood, nameLength));
                } else {
                    List<String> arrayString = printTextControl.splitStringFontLarge(nameFood, nameLength - (paddingValue - 1), 3);

                    for (String s : arrayString) {
                        queueName.add(printTextControl.addSpaceRight(printTextControl.setPadding(paddingValue - 1) + s, nameLength));
                    }
                }
            } else {
                if (nameFood.length() + paddingValue <= nameLength) {
                    nameFood = nameFood.replace('\n', ' ');
                    queueName.add(printTextControl.addSpaceRight(printTextControl.setPadding(paddingValue) + nameFood, nameLength));
                } else {
                    // In normal mode names wrap at nameLength minus the indent, e.g. 42 - 2 = 40
                    // when prices are hidden.
                    List<String> listString = printTextControl.splitString(nameFood, nameLength - paddingValue);
                    for (String s : listString) {
                        queueName.add(printTextControl.addSpaceRight(printTextControl.setPadding(paddingValue) + s, nameLength));
                    }
                }
            }

            // The quantity cell is a leading space plus qtyLength columns; in large mode a 4-digit
            // quantity exceeds 3 and is split into several cells.
            if (itemQuantity.length() <= qtyLength) {
                itemQuantity = itemQuantity.replace('\n', ' ');
                queueQuantity.add(" " + printTextControl.addSpaceRight(itemQuantity, qtyLength));
            } else {
                List<String> listString = printTextControl.splitString(itemQuantity, qtyLength);
                for (String s : listString) {
                    queueQuantity.add(" " + printTextControl.addSpaceRight(s, qtyLength));
                }
            }
            // Price cells are built only when prices are shown; otherwise the queue stays empty
            // and the row loop never reads it.
            if (printPrice) {
                if (itemPrice.length() <= priceLength) {
                    itemPrice = itemPrice.replace('\n', ' ');
                    queuePrice.add(printTextControl.addSpaceLeft(itemPrice, priceLength));
                } else {
                    List<String> listString = printTextControl.splitString(itemPrice, priceLength);
                    for (String s : listString) {
                        queuePrice.add(printTextControl.addSpaceLeft(s, priceLength));
                    }
                }
            }

            try {
                // Blank fillers match each column: nameLength for names, qtyLength + 1 for
                // quantity to cover the leading space, priceLength for price. In large mode size
                // is set to 2,1 around each row and restored after, and an exception is dropped as
                // in printBill.
                while (!queueName.isEmpty() || !queueQuantity.isEmpty() || !queuePrice.isEmpty()) {
                    String line = "";
                    if (!queueName.isEmpty()) {
                        line += queueName.poll();
                    } else {
                        line += printTextControl.addSpaceRight("", nameLength);
                    }
                    if (!queueQuantity.isEmpty()) {
                        line += queueQuantity.poll();
                    } else {
                        line += printTextControl.addSpaceRight("", qtyLength + 1);
                    }
                    if (printPrice) {
                        if (!queuePrice.isEmpty()) {
                            line += queuePrice.poll();
                        } else {
                            line += printTextControl.addSpaceRight("", priceLength);
                        }
                    }
                    line += '\n';
                    if (largeText) {
                        printEpson.setTextSize(2, 1);

                        printEpson.addText(printTextControl.changeTextSuportUnicode(line, printUnicode));
                        printEpson.setTextSize(1, 1);
                    } else {
                        printEpson.addText(printTextControl.changeTextSuportUnicode(line, printUnicode));
                    }
                }
            } catch (Exception e) {
            }
            // Spacing rows go only between items, not after the last.
            if (i != listOrderItems.size() - 1) {
                printEpson.addRaw(printTextControl.convertListColectionToByte(((PrintTextEpsonControl) printTextControl).sendSpaceRowEpson("\n", (byte) 16)));

            }
        }
        // This method does not clear the buffer itself; startPrintEpson does so after it returns.
        printEpson.addText("");
        printEpson.addFeedLine(1); // đẩy giấy lên
        printEpson.addCut(); // cắt giấy
        printEpson.printData();
    }

    /**
     * Returns "" for a null or empty value so callers skip the row. Otherwise builds indent plus
     * title, then the value right-aligned via addSpaceLeft with width totalLength + subValue minus
     * that prefix length, ending with a newline. With a 2-character indent and a 10-character
     * title at 48 and 0, the value gets width 36.
     */
    private String getRowNormal(String value, String title, int totalLength, int subValue) {
        String result = "";
        if (!TextUtils.isEmpty(value)) {
            result = printTextControl.setPadding(paddingValue) + title;
            result += printTextControl.addSpaceLeft(value, totalLength + subValue - result.length()) + '\n';
        }
        return result;
    }

    /**
     * Prints an indented name row, splitting it when text plus indent exceeds the width; its only
     * caller passes 48 and 0, giving a 46-column split limit with indent 2.
     */
    private void printLineDirect(String lineText, int totalLength, int subValue) {
        // An empty name prints no row at all, leaving only the item's number rows.
        if (TextUtils.isEmpty(lineText)) return;
        if (lineText.length() + paddingValue <= totalLength + subValue) {
            printEpson.addText(printTextControl.changeTextSuportUnicode(printTextControl.setPadding(paddingValue) + lineText + '\n', printUnicode));
        } else {
            List<String> listString = printTextControl.splitString(lineText, totalLength + subValue - paddingValue);
            for (String s : listString) {
                printEpson.addText(printTextControl.changeTextSuportUnicode(printTextControl.setPadding(paddingValue) + s + '\n', printUnicode));
            }
        }
    }
}

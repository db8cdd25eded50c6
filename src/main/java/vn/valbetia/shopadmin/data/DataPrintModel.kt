/*
 * Holds one bill's print data as a Gson-mapped set of mutable properties: bill identifiers,
 * cashier, staff, delivery, place and customer details, discount, surcharge and tax amounts,
 * payment totals and shop header text. Gson fills it through the @SerializedName keys, and nothing
 * here validates the values or checks them against each other. The only logic is nameBill, which
 * turns typePrint into a receipt heading.
 */
package vn.valbetia.shopadmin.data

import com.google.gson.annotations.SerializedName

class DataPrintModel {
    @SerializedName("idObjectPrint")
    var idObjectPrint: String? = null
    @SerializedName("idLocalObjectPrint")
    var idLocalObjectPrint: String? = null
    @SerializedName("idServerObjectPrint")
    var idServerObjectPrint: String? = null
    /**
     * Nullable numbers start at 0, but an explicit JSON null replaces that default with null, so
     * callers must null-check them. The non-null Int and Double properties compile to primitives,
     * so they keep their default when the JSON holds null.
     */
    @SerializedName("typeService")
    var typeService: Int? = 0
    @SerializedName("numCustomer")
    var numCustomer: Int? = 0
    @SerializedName("shopId")
    var shopId: String? = null
    @SerializedName("accountId")
    var accountId: String? = null
    @SerializedName("cashierId")
    var cashierId: String? = null
    @SerializedName("cashierName")
    var cashierName: String? = null
    @SerializedName("workShiftId")
    var workShiftId: String? = null
    @SerializedName("workShiftName")
    var workShiftName: String? = null
    @SerializedName("typePrint")
    var typePrint: Int? = 0
    /**
     * indexOfBill and timesPrint stay at 0 when the JSON omits them, because the no-argument
     * constructor runs these initializers before Gson sets any fields.
     */
    @SerializedName("indexOfBill")
    var indexOfBill: Int = 0
    @SerializedName("nameOfBill")
    var nameOfBill: String? = null
    @SerializedName("billCode")
    var billCode: String? = null
    @SerializedName("accountName")
    var accountName: String? = null
    @SerializedName("accountFullName")
    var accountFullName: String? = null
    @SerializedName("staftId")
    var staftId: String? = null
    @SerializedName("staftName")
    var staftName: String? = null
    @SerializedName("deliveryManId")
    var deliveryManId: String? = null
    @SerializedName("deliveryManName")
    var deliveryManName: String? = null
    @SerializedName("placeId")
    var placeId: String? = null
    @SerializedName("placeName")
    var placeName: String? = null
    @SerializedName("placeNote")
    var placeNote: String? = null
    @SerializedName("timesPrint")
    var timesPrint: Int = 0
    @SerializedName("timePrinted")
    var timePrinted: String? = null
    @SerializedName("timeCreated")
    var timeCreated: String? = null
    @SerializedName("timeStartService")
    var timeStartService: String? = null
    @SerializedName("timeModified")
    var timeModified: String? = null
    @SerializedName("timeReturn")
    var timeReturn: String? = null
    @SerializedName("customerId")
    var customerId: String? = null
    @SerializedName("customerName")
    var customerName: String? = null
    @SerializedName("customerAddress")
    var customerAddress: String? = null
    @SerializedName("customerPhone")
    var customerPhone: String? = null
    @SerializedName("customerEmail")
    var customerEmail: String? = null
    @SerializedName("customerGroupId")
    var customerGroupId: String? = null
    @SerializedName("discountId")
    var discountId: String? = null
    @SerializedName("discountName")
    var discountName: String? = null
    @SerializedName("discountReason")
    var discountReason: String? = null
    var discountDetails: String? = null
    @SerializedName("surchargeId")
    var surchargeId: String? = null
    @SerializedName("surchargeName")
    var surchargeName: String? = null
    @SerializedName("surchargeReason")
    var surchargeReason: String? = null
    @SerializedName("taxId")
    var taxId: String? = null
    @SerializedName("taxName")
    var taxName: String? = null
    @SerializedName("noteBill")
    var noteBill: String? = null
    @SerializedName("discountPrice")
    var discountPrice: Double? = 0.0
    @SerializedName("discountPercent")
    var discountPercent: Double? = 0.0
    @SerializedName("surchargePrice")
    var surchargePrice: Double? = 0.0
    @SerializedName("surchargePercent")
    var surchargePercent: Double? = 0.0
    @SerializedName("taxPrice")
    var taxPrice: Double? = 0.0
    @SerializedName("taxPercent")
    var taxPercent: Double? = 0.0
    /**
     * Totals are stored exactly as given: totalPay, totalPaid, changeMoney and debt are not
     * recomputed here from the price, discount, surcharge or tax fields.
     */
    @SerializedName("totalPrice")
    var totalPrice: Double? = 0.0
    @SerializedName("totalPay")
    var totalPay: Double? = 0.0
    @SerializedName("totalPaid")
    var totalPaid: Double? = 0.0
    @SerializedName("changeMoney")
    var changeMoney: Double? = 0.0
    /**
     * tipList, multipayMethod, depositData and listItems are each kept as a single raw string, and
     * this class does not parse them.
     */
    @SerializedName("tipList")
    var tipList: String? = null
    @SerializedName("deposits")
    var deposits: Double? = 0.0
    @SerializedName("debt")
    var debt: Double? = 0.0
    @SerializedName("multipayMethod")
    var multipayMethod: String? = null
    @SerializedName("depositData")
    var depositData: String? = null
    @SerializedName("listItems")
    var listItems: String? = null
    @SerializedName("anotherBillId")
    var anotherBillId: String? = null
    @SerializedName("staftNamePrint")
    var staftNamePrint: String? = null
    @SerializedName("shopName")
    var shopName: String? = null
    @SerializedName("shopAddress")
    var shopAddress: String? = null
    @SerializedName("shopPhone")
    var shopPhone: String? = null
    @SerializedName("log")
    var log: String? = null
    @SerializedName("cancelReason")
    var cancelReason: String? = null
    @SerializedName("totalTaxPriceItem")
    var totalTaxPriceItem: Double? = 0.0
    @SerializedName("totalTaxPercentItem")
    var totalTaxPercentItem: Double? = 0.0
    @SerializedName("remainMoney")
    var remainMoney: Double = 0.0
    /**
     * nameBill is computed on every read from typePrint and has no backing field, so Gson neither
     * reads nor writes it. Values 0 to 4 each map to their own label, while a null typePrint or
     * any other value, such as 7, falls through to the else label.
     */
    val nameBill: String
        get() {
            return when (typePrint) {
                0 -> "Phiếu tạm tính"
                1 -> "Phiếu thanh toán"
                2 -> "Phiếu bếp"
                3 -> "Phiếu huỷ"
                4 -> "Phiếu trả món"
                else -> "Không xác định"
            }
        }
}

/*
 * Holds printer and receipt-layout settings that Gson reads and writes under the SerializedName
 * keys, which match the property names. The no-argument constructor runs the initializers, so a
 * key absent from the JSON keeps the default shown here, while an explicit JSON null leaves that
 * property null.
 */
package vn.valbetia.shopadmin.data

import com.google.gson.annotations.SerializedName

class PrinterConfig {
    @SerializedName("restTime")
    var restTime: Int? = 0

    @SerializedName("caching")
    var caching: Int? = 0

    @SerializedName("typePrint")
    var typePrint: Int? = 0

    @SerializedName("keepBluetoothConnect")
    var keepBluetoothConnect: Boolean? = false

    @SerializedName("showShopName")
    var showShopName: Boolean? = false

    /**
     * Table name, price, time, bill code and item notes default to shown; every other show flag
     * defaults to hidden.
     */
    @SerializedName("showNameTable")
    var showNameTable: Boolean? = true

    @SerializedName("showPrice")
    var showPrice: Boolean? = true

    @SerializedName("showTime")
    var showTime: Boolean? = true

    @SerializedName("showCodeOfBill")
    var showCodeOfBill: Boolean? = true

    @SerializedName("showShopPhone")
    var showShopPhone: Boolean? = false

    @SerializedName("showNoteItem")
    var showNoteItem: Boolean? = true

    @SerializedName("showToppingItems")
    var showToppingItems: Boolean? = false

    @SerializedName("showIndex")
    var showIndex: Boolean? = false

    @SerializedName("showPriceKitchen")
    var showPriceKitchen: Boolean? = false

    @SerializedName("textLargeForKitchen")
    var textLargeForKitchen: Boolean? = false

    @SerializedName("printUnicode")
    var printUnicode: Boolean? = false

    @SerializedName("langcode")
    var langcode = "vi"
}

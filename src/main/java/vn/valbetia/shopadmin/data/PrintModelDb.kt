/*
 * Holds one saved printer setting, mapped by Gson: an IP address and port, the blueId and blueName
 * fields, a mac string, vendor and product ids, status, printer type and name, advanced settings
 * text, and paper information. All of these are plain values; only isPaperSize80 derives anything.
 */
package vn.valbetia.shopadmin.data

import com.google.gson.annotations.SerializedName

class PrintModelDb {
    @SerializedName("idSetting")
    var idSetting: Int? = 0
    @SerializedName("ipAddress")
    var ipAddress: String? = null
    @SerializedName("port")
    var port: Int? = 0
    @SerializedName("blueId")
    var blueId: String? = null
    @SerializedName("blueName")
    var blueName: String? = null
    @SerializedName("mac")
    var mac: String? = null
    @SerializedName("vendorId")
    var vendorId: Int? = 0
    @SerializedName("productId")
    var productId: Int? = 0
    @SerializedName("status")
    var status: Int? = 0
    @SerializedName("typePrinter")
    var typePrinter: Int? = 0
    @SerializedName("namePrinter")
    var namePrinter: String? = null
    @SerializedName("advancedSettings")
    var advancedSettings: String? = null
    @SerializedName("typePaper")
    var typePaper: Int? = 0 // 1: giấy 80
    @SerializedName("timeCreate")
    var timeCreate: String? = null
    @SerializedName("paperSize")
    var paperSize: String? = null
    /**
     * This is true only when typePaper is exactly 1. A value of 0, null or any other number gives
     * false, and the paperSize string plays no part.
     */
    val isPaperSize80: Boolean
        get() = typePaper == 1
}

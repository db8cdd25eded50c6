/*
 * Carries a printer id and three strings; when the JSON omits them they default to -1 and empty
 * strings.
 */
package vn.valbetia.shopadmin.data

import com.google.gson.annotations.SerializedName

class PrintNativePackage {
    @SerializedName("idPrinter")
    var idPrinter: Int = -1
    @SerializedName("dataPrint")
    var dataPrint: String = ""
    @SerializedName("image")
    var image: String = ""
    @SerializedName("setting")
    var setting: String = ""
}

/*
 * Carries visibility, language, print-model, QR payment image, price-format and logo values, all
 * nullable and set directly or through the six-argument constructor.
 */
package vn.valbetia.shopadmin.data

class ScreenDataPack {
    var isShow: Boolean? = true
    var langcode: String? = "vi"
    var dataPrintModel: String? = null
    var imageQrPayment: String? = null
    var priceFormat: String? = null
    var imageLogo: String? = null

    constructor()

    /**
     * Assigns each argument as given, so a null argument replaces the true and "vi" defaults.
     */
    constructor(
        isShow: Boolean?,
        dataPrintModel: String?,
        imageQrPayment: String?,
        priceFormat: String?,
        langcode: String?,
        imageLogo: String?
    ) : super() {
        this.isShow = isShow
        this.dataPrintModel = dataPrintModel
        this.imageQrPayment = imageQrPayment
        this.priceFormat = priceFormat
        this.langcode = langcode
        this.imageLogo = imageLogo
    }
}

/*
 * Plain holder of a vendor id, product id and printer type.
 */
package vn.valbetia.shopadmin.data

class OpenCashPackage {
    var vendorId: Int? = 0
    var productId: Int? = 0
    var typePrinter: Int = 0
}

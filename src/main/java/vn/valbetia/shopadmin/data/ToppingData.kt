/*
 * Holds one topping line for Gson with an item name, quantity, unit price, total and discount, all
 * nullable.
 */
package vn.valbetia.shopadmin.data

import com.google.gson.annotations.SerializedName

class ToppingData(
    itemName: String?,
    quantity: Double?,
    price: Double?,
    totalPrice: Double?,
    discountPrice: Double?
) {
    @SerializedName("quantity")
    var quantity: Double? = 0.0

    @SerializedName("price")
    var price: Double? = 0.0

    @SerializedName("totalPrice")
    var totalPrice: Double? = 0.0

    @SerializedName("discountPrice")
    var discountPrice: Double? = 0.0

    @SerializedName("itemName")
    var itemName: String? = null

    /**
     * Runs after the property initializers, so the constructor arguments overwrite the 0.0 and
     * null defaults, even when an argument is null.
     */
    init {
        this.itemName = itemName
        this.quantity = quantity
        this.price = price
        this.totalPrice = totalPrice
        this.discountPrice = discountPrice
    }
}

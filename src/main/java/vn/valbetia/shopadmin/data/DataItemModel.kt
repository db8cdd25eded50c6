/*
 * Holds one sale line item as a flat record of ids, timestamps, quantity, price, discount,
 * surcharge, tax, return and topping values. Gson's SerializedName maps each field to a JSON key.
 * The constructor takes every value by position and copies it into a mutable, nullable property of
 * the same name, except toppingData, which is stored in toppingDatas. Nothing here computes one
 * field from others, so totalPrice and amountReturn are stored exactly as given.
 */
package vn.valbetia.shopadmin.data

import com.google.gson.annotations.SerializedName

/**
 * The constructor parameters are plain arguments, not properties, and serve only to seed the
 * initializers below. Callers must keep the order of all 38 values exactly, because many
 * neighbours share a type and a swapped pair still compiles.
 */
class DataItemModel(    itemId: String?,
                        itemServerId: String?,
                        itemLocalId: String?,
                        objectLocalId: String?,
                        objectServerId: String?,
                        parentId: String?,
                        timeCreated: String?,
                        timeModified: String?,
                        index: Int,
                        productId: String?,
                        productServiceId: String?,
                        itemName: String?,
                        itemQuantity: Double,
                        itemPrice: Double,
                        typeItem: Int,
                        discountPrice: Double,
                        discountPercent: Double,
                        discountReason: String?,
                        surchargePrice: Double,
                        surchargePercent: Double,
                        surchargeReason: String?,
                        taxPrice: Double,
                        taxPercent: Double,
                        cancelReason: String?,
                        note: String?,
                        extraName: String?,
                        extraPrice: Double,
                        amountReturn: Double,
                        totalPrice: Double,
                        extraInformation: String?,
                        staftSvName: String?,
                        quantityReturn: Double,
                        settingPrinter: String?,
                        timeStart: String?,
                        timeEnd: String?,
                        timeUse: String?,
                        toppingNote: String?,
                        toppingData: String?) {

    // Numeric arguments are non-null, but every property is nullable. An object built with this
    // constructor starts with values. Gson needs a no-argument constructor to run initializers,
    // and this class has none, so it can build an object from JSON without running this
    // constructor. Any key missing from the payload can then stay null, so readers should
    // null-check.
    @SerializedName("index")
    var index: Int? = index

    @SerializedName("itemQuantity")
    var itemQuantity: Double? = itemQuantity

    @SerializedName("itemPrice")
    var itemPrice: Double? = itemPrice

    @SerializedName("typeItem")
    var typeItem: Int? = typeItem

    @SerializedName("discountPrice")
    var discountPrice: Double? = discountPrice

    @SerializedName("discountPercent")
    var discountPercent: Double? = discountPercent

    @SerializedName("surchargePrice")
    var surchargePrice: Double? = surchargePrice

    @SerializedName("surchargePercent")
    var surchargePercent: Double? = surchargePercent

    @SerializedName("taxPrice")
    var taxPrice: Double? = taxPrice

    @SerializedName("taxPercent")
    var taxPercent: Double? = taxPercent

    @SerializedName("extraPrice")
    var extraPrice: Double? = extraPrice

    @SerializedName("amountReturn")
    var amountReturn: Double? = amountReturn

    @SerializedName("totalPrice")
    var totalPrice: Double? = totalPrice

    @SerializedName("quantityReturn")
    var quantityReturn: Double? = quantityReturn

    // String fields keep whatever the caller or the JSON supplies, null included. timeCreated,
    // timeModified, timeStart, timeEnd and timeUse are raw strings and are never parsed here.
    @SerializedName("itemId")
    var itemId: String? = itemId

    @SerializedName("itemServerId")
    var itemServerId: String? = itemServerId

    @SerializedName("itemLocalId")
    var itemLocalId: String? = itemLocalId

    @SerializedName("objectLocalId")
    var objectLocalId: String? = objectLocalId

    @SerializedName("objectServerId")
    var objectServerId: String? = objectServerId

    @SerializedName("parentId")
    var parentId: String? = parentId

    @SerializedName("timeCreated")
    var timeCreated: String? = timeCreated

    @SerializedName("timeModified")
    var timeModified: String? = timeModified

    @SerializedName("productId")
    var productId: String? = productId

    @SerializedName("productServiceId")
    var productServiceId: String? = productServiceId

    @SerializedName("itemName")
    var itemName: String? = itemName

    @SerializedName("discountReason")
    var discountReason: String? = discountReason

    @SerializedName("surchargeReason")
    var surchargeReason: String? = surchargeReason

    @SerializedName("cancelReason")
    var cancelReason: String? = cancelReason

    @SerializedName("note")
    var note: String? = note

    @SerializedName("extraName")
    var extraName: String? = extraName

    @SerializedName("extraInformation")
    var extraInformation: String? = extraInformation

    // The annotation fixes the JSON key, so renaming the property is harmless, but the key string
    // must match the payload's spelling exactly.
    @SerializedName("staftSvName")
    var staftSvName: String? = staftSvName

    @SerializedName("settingPrinter")
    var settingPrinter: String? = settingPrinter

    @SerializedName("timeStart")
    var timeStart: String? = timeStart

    @SerializedName("timeEnd")
    var timeEnd: String? = timeEnd

    @SerializedName("timeUse")
    var timeUse: String? = timeUse

    @SerializedName("toppingNote")
    var toppingNote: String? = toppingNote

    // The property and its JSON key are both toppingDatas, while the constructor argument is
    // toppingData. Code that uses named arguments writes the singular, and JSON payloads use the
    // plural.
    @SerializedName("toppingDatas")
    var toppingDatas: String? = toppingData
}

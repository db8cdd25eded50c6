package vn.valbetia.shopadmin.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Shared JSON helpers. Parameters are nullable because Java callers pass model getters that may
 * return null.
 */
object CommonFunction {

    /** Null for null, blank or unparsable JSON. */
    fun convertJsonToDataPrintModel(json: String?): DataPrintModel? {
        return try {
            Gson().fromJson(json, DataPrintModel::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * listItems holds a JSON array as a string. The result is always a mutable list, empty for
     * null, blank or unparsable input, because callers clear and refill it in place.
     */
    fun convertJsonToListDataItem(json: String?): ArrayList<DataItemModel> {
        return try {
            Gson().fromJson<ArrayList<DataItemModel>>(json, object : TypeToken<ArrayList<DataItemModel>>() {}.type)
                ?: ArrayList()
        } catch (e: Exception) {
            ArrayList()
        }
    }
}

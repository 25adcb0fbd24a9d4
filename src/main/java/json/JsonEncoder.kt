package json

import com.google.gson.Gson

/**
 * Encodes a value (a map, a list or an object's fields) as JSON text.
 */
class JsonEncoder {
    private val gson = Gson()

    /**
     * With Gson's default setup, fields holding null are left out of the text.
     */
    fun encode(value: Any): String = gson.toJson(value)
}

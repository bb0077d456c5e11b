package mx.syvibex.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array gives an empty list, and entries that are not objects are dropped.
 */
private fun JSONArray?.toObjectList(): List<JSONObject> = this?.let { array ->
    (0 until array.length()).mapNotNull { index -> array.optJSONObject(index) }
} ?: emptyList()

private fun JSONArray?.toStringList(): List<String> = this?.let { array ->
    (0 until array.length()).mapNotNull { index -> array.optString(index) }
} ?: emptyList()

package com.ixlatix.storagesmartentry.extensions

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The value under name (coerced as JSONObject.getX does), or null when missing, JSON null or not convertible. */
private fun <T> JSONObject.optional(name: String, read: JSONObject.(String) -> T): T? =
    if (isNull(name)) null else try { read(name) } catch (e: JSONException) { null }

fun JSONObject.getOptionalString(name: String): String? = optional(name, JSONObject::getString)

fun JSONObject.getOptionalBoolean(name: String): Boolean? = optional(name, JSONObject::getBoolean)

fun JSONObject.getOptionalInt(name: String): Int? = optional(name, JSONObject::getInt)

fun JSONObject.getOptionalJsonObject(name: String): JSONObject? = optJSONObject(name)

fun JSONObject.getOptionalJsonArray(name: String): JSONArray? = optJSONArray(name)

@JvmName("optionalString")
fun getOptionalString(json: JSONObject, name: String): String? = json.getOptionalString(name)

@JvmName("optionalBoolean")
fun getOptionalBoolean(json: JSONObject, name: String): Boolean? = json.getOptionalBoolean(name)

fun getOptionalDouble(json: JSONObject, name: String): Double? = json.optional(name, JSONObject::getDouble)

/** The "data" object of a server body `{"data": {...}}`; null when absent or not JSON. */
fun String.getDataJSONFromServerJSONString(): JSONObject? = try {
    JSONObject(this).optJSONObject("data")
} catch (e: Exception) {
    null
}

/** The value under key in each element object, e.g. `[{"mac": "A"}]`.map<String>("mac") == ["A"]. */
@Suppress("UNCHECKED_CAST")
fun <T> JSONArray.map(key: String): List<T> = (0 until length()).map { getJSONObject(it).get(key) as T }

fun JSONObject.putList(key: String, list: List<String>) {
    put(key, JSONArray(list))
}

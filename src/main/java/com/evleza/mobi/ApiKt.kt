@file:JvmName("ApiKt")

package com.evleza.mobi

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

fun jpegPart(field: String, name: String, bytes: ByteArray) =
    Part(field, name, bytes.toRequestBody("image/jpeg".toMediaType()))

/**
 * Missing keys and JSON null both give "", whereas optString alone would return "null".
 */
fun JSONObject.s(k: String) = if (has(k) && !isNull(k)) optString(k, "") else ""
fun JSONObject.n(k: String) = optInt(k, 0)
fun JSONObject.bool(k: String) = optBoolean(k, false)
/**
 * A null array gives an empty list; elements that are not objects are dropped.
 */
fun objs(a: JSONArray?): List<JSONObject> = if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }
fun strs(a: JSONArray?): List<String> = if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }
fun jo(vararg p: Pair<String, Any?>) = JSONObject().apply {
    // null maps to JSONObject.NULL, so the key is still written.
    for ((k, v) in p) put(k, when (v) { null -> JSONObject.NULL; is Map<*, *> -> JSONObject(v); is Collection<*> -> JSONArray(v); else -> v })
}

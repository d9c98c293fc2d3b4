/*
 * Posts named actions to the server's PHP endpoint through one shared OkHttp client with a
 * preference-backed cookie jar, and turns every reply into a JSONObject or an ApiError. init must
 * run before call, download or cookies, since all three read the lateinit client or jar. call
 * sends plain JSON, or multipart when file parts are given. The top-level helpers build JPEG parts
 * and read or build JSON with defaults instead of exceptions.
 */
package com.evleza.mobi

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object Api {
    // A setting: the system property evleza.base points the app at another server (the stub here).
    val BASE: String = System.getProperty("evleza.base", "https://app.repairco.example/")

    lateinit var client: OkHttpClient
    private lateinit var jar: PrefsCookieJar

    fun init(ctx: Context) {
        // Repeated init calls return here, so the first client and cookie jar stay in use for the
        // life of the process.
        if (::client.isInitialized) return
        // The application context keeps the jar from holding on to an Activity.
        jar = PrefsCookieJar(ctx.applicationContext)
        // The 600 s write timeout bounds how long one request body, such as a large upload, may
        // take to send.
        client = OkHttpClient.Builder()
            .cookieJar(jar)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(600, TimeUnit.SECONDS)
            .build()
    }

    suspend fun call(action: String, data: JSONObject = JSONObject(), parts: List<Part> = emptyList()): JSONObject =
        withContext(Dispatchers.IO) {
            // With no parts the JSON is the whole body; otherwise it travels as the form field
            // "json" next to each file field.
            val body = if (parts.isEmpty()) {
                data.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            } else {
                MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    addFormDataPart("json", data.toString())
                    parts.forEach { addFormDataPart(it.field, it.fileName, it.body) }
                }.build()
            }
            val req = Request.Builder()
                .url("${BASE}api/index.php?a=$action")
                .header("X-VF", "1")
                .post(body).build()
            // Any IOException, timeouts included, becomes the same no-internet message.
            val resp = try {
                client.newCall(req).execute()
            } catch (e: IOException) {
                throw ApiError("No internet connection. Check your network and try again.")
            }
            resp.use { r ->
                val text = r.body?.string().orEmpty()
                // A body that isn't JSON, such as an HTML error page, ends here; HTTP 413 gets its
                // own size message.
                val json = try {
                    JSONObject(text)
                } catch (e: Exception) {
                    throw ApiError(
                        if (r.code == 413) "The upload is too large for the server."
                        else "Server sent a broken reply (HTTP ${r.code})."
                    )
                }
                // An "error" key fails the call even on HTTP 200; a 500 reply with JSON but no
                // "error" key gives "Server error 500".
                if (!r.isSuccessful || json.has("error"))
                    throw ApiError(json.optString("error", "Server error ${r.code}"))
                json
            }
        }

    /**
     * Network failures here surface as IOException rather than ApiError.
     */
    suspend fun download(url: String): ByteArray = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url(url)).build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw ApiError("Download failed (${r.code})")
            r.body!!.bytes()
        }
    }

    /**
     * "/uploads/a.jpg" becomes BASE + "uploads/a.jpg"; any text starting with "http", "https"
     * included, passes unchanged.
     */
    fun url(p: String) = if (p.startsWith("http")) p else BASE + p.trimStart('/')

    /** Cookies stored for the base URL, as name/value pairs. */
    fun cookies(): List<Pair<String, String>> =
        jar.loadForRequest(BASE.toHttpUrl()).map { it.name to it.value }
}

fun jpegPart(field: String, name: String, bytes: ByteArray) =
    Part(field, name, bytes.toRequestBody("image/jpeg".toMediaType()))

/**
 * Missing keys and JSON null both give "".
 */
fun JSONObject.s(k: String) = if (has(k) && !isNull(k)) optString(k, "") else ""
fun JSONObject.n(k: String) = optInt(k, 0)
fun JSONObject.bool(k: String) = optBoolean(k, false)
/**
 * A null array gives an empty list, and elements that aren't objects are dropped.
 */
fun objs(a: JSONArray?): List<JSONObject> = if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }
fun strs(a: JSONArray?): List<String> = if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }
/**
 * Kotlin null becomes JSONObject.NULL so the key stays in the object; maps and collections are
 * wrapped as JSON.
 */
fun jo(vararg p: Pair<String, Any?>) = JSONObject().apply {
    for ((k, v) in p) put(k, when (v) { null -> JSONObject.NULL; is Map<*, *> -> JSONObject(v); is Collection<*> -> JSONArray(v); else -> v })
}

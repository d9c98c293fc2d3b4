/*
 * Uploads an inventory form as a multipart call, adding an item when x is null and otherwise
 * updating it. Photos are encoded on the IO dispatcher, an optional video joins them, and their
 * total size is checked before sending; on success admin and app state reload, a toast confirms,
 * and the screen closes.
 */
package com.evleza.mobi

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.max

suspend fun saveInventory(f: InvForm, id: String?, x: JSONObject?, ctx: Context) {
    val photos = withContext(Dispatchers.IO) { photoParts(f, ctx) }
    val parts = photos.toMutableList()
    var total = photos.sumOf { it.body.contentLength() }
    f.video?.let { u ->
        val mt = mimeOf(ctx, u, "video/mp4"); total += max(0L, fileSize(ctx, u))
        val ext = mt.substringAfter('/'); val name = "video." + if (ext == "quicktime") "mov" else ext
        parts += Part("video", name, UriBody(ctx, u, mt))
    }
    val limit = AdminData.limit()
    val mb = 1024L * 1024
    // Rejects uploads above 95% of a positive limit, so a 100 MB limit fails above 95 MB, and a
    // limit of 0 skips the check.
    if (limit > 0 && total > limit * 0.95) throw ApiError("Too big to upload (${total / mb} MB). The server allows ${limit / mb} MB. Use a shorter video.")
    val data = jo(
        "id" to id, "cat" to f.cat, "brand" to f.brand.trim(), "name" to f.name.trim(),
        "storage" to f.storage.trim(), "color" to f.color.trim(), "grade" to f.grade,
        "price" to (f.price.toIntOrNull() ?: 0), "mrp" to (f.mrp.toIntOrNull() ?: 0),
        "battery" to f.battery.trim(), "warranty" to f.warranty.trim(), "imei" to f.imei,
        "cost" to (f.cost.toIntOrNull() ?: 0), "description" to f.description, "age" to f.age.trim(),
        "price_mode" to f.priceMode, "includes" to f.kit.toList(), "removeVideo" to f.removeVideo)
    Api.call(if (x == null) "inv_add" else "inv_update", data, parts)
    AdminData.load(); AppState.boot()
    toast(ctx, if (x == null) "Added to store" else "Saved")
    f.dirty = false; Nav.forceBack()
}

/*
 * Builds JPEG parts under photos[] from the form's new photos; unreadable uris are skipped,
 * leaving gaps in the photoN names.
 */
package com.evleza.mobi

import android.content.Context

fun photoParts(f: InvForm, ctx: Context): List<Part> {
    val out = mutableListOf<Part>()
    f.newPhotos.forEachIndexed { i, uri ->
        val b = jpegBytes(ctx, uri) ?: return@forEachIndexed
        out += jpegPart("photos[]", "photo$i.jpg", b)
    }
    return out
}

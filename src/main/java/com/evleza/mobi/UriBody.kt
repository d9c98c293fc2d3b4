/*
 * Streams a content URI into an OkHttp request body, reading it through the content resolver.
 */
package com.evleza.mobi

import android.content.Context
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

class UriBody(private val ctx: Context, private val uri: Uri, private val type: String) : RequestBody() {
    override fun contentType() = type.toMediaType()
    /**
     * Returns -1, OkHttp's unknown-length value, when no descriptor opens or the lookup throws.
     */
    override fun contentLength(): Long = try {
        ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1
    } catch (e: Exception) {
        -1
    }

    override fun writeTo(sink: BufferedSink) {
        ctx.contentResolver.openInputStream(uri)!!.source().use { sink.writeAll(it) }
    }
}

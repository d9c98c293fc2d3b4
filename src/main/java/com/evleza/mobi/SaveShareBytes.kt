/*
 * Writes bytes to repairco-<id>.<ext> in the cache's share folder, replacing any same-named file,
 * and refuses names that resolve outside it.
 */
package com.evleza.mobi

import android.content.Context
import java.io.File
import java.io.IOException

suspend fun saveShareBytes(ctx: Context, id: String, ext: String, bytes: ByteArray): File {
    val d = File(ctx.cacheDir, "share").apply { mkdirs() }
    val f = File(d, "repairco-$id.$ext")
    if (f.canonicalFile.parentFile != d.canonicalFile) throw IOException("Invalid file name")
    return f.also { it.writeBytes(bytes) }
}

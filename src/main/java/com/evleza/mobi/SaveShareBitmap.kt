/*
 * Writes a bitmap as a quality-90 JPEG into the cache's share folder, adding "-sold" to the name
 * when sold, and returns that file.
 */
package com.evleza.mobi

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

suspend fun saveShareBitmap(ctx: Context, id: String, sold: Boolean, b: Bitmap): File {
    val d = File(ctx.cacheDir, "share").apply { mkdirs() }
    val f = File(d, "repairco-$id${if (sold) "-sold" else ""}.jpg")
    // An id containing a slash puts the file in a subfolder, so it is rejected.
    if (f.canonicalFile.parentFile != d.canonicalFile) throw IOException("Invalid file name")
    FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return f
}

/*
 * Helpers for content Uris. loadBitmap decodes a downsampled, EXIF-rotated bitmap, and jpegBytes
 * re-encodes that bitmap as JPEG. fileSize and mimeOf query the resolver and return -1 or the
 * fallback when it gives no answer. The two FileProvider helpers build Uris under the authority
 * packageName + ".files".
 */
package com.evleza.mobi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.min

/**
 * Decodes a content Uri downsampled so its longer side is at most [max] pixels, honouring
 * EXIF orientation. Returns null if the image cannot be read.
 */
fun loadBitmap(ctx: Context, uri: Uri, max: Int): Bitmap? {
    val resolver = ctx.contentResolver
    // This first pass reads only the width and height, not the pixels.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    try {
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    } catch (_: Exception) { return null }
    val bmp = try {
        var sample = 1
        // Doubles the sample while halving again would still leave the longer side at least max.
        // For 4000 px and max 1600, 4000/2 = 2000 ≥ 1600 gives 2, then 4000/4 = 1000 stops, so the
        // decode is about 2000 px.
        while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= max) sample *= 2
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    } catch (_: Exception) { return null }
    if (bmp == null) return null
    // Opens a fresh stream, because each earlier read used up its own. Orientations other than
    // these three rotations give 0.
    val rot = try {
        resolver.openInputStream(uri)?.use {
            when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f
    } catch (_: Exception) { 0f }
    return try {
        // Scales down whatever oversize the power-of-two sample left and never scales up: 2000 px
        // with max 1600 gives 0.8.
        val w = min(1f, max.toFloat() / maxOf(bmp.width, bmp.height))
        val mat = Matrix().apply { postScale(w, w); postRotate(rot) }
        Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, mat, true)
    } catch (_: Exception) { null }
}

fun jpegBytes(ctx: Context, uri: Uri, max: Int = 1600): ByteArray? {
    val bmp = loadBitmap(ctx, uri, max) ?: return null
    val out = ByteArrayOutputStream()
    bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return out.toByteArray()
}

fun fileSize(ctx: Context, uri: Uri): Long = try {
    // Also gives -1 when opening fails or no descriptor is returned.
    ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1
} catch (_: Exception) { -1 }

fun mimeOf(ctx: Context, uri: Uri, fallback: String): String = ctx.contentResolver.getType(uri) ?: fallback

/** A FileProvider Uri for a new camera photo file in the cache folder. */
fun newCameraUri(ctx: Context): Uri {
    val dir = File(ctx.cacheDir, "camera").apply { mkdirs() }
    // The millisecond timestamp gives each call a new name. The file itself is not created here.
    val file = File(dir, "cam_${System.currentTimeMillis()}.jpg")
    return FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
}

fun shareUri(ctx: Context, f: File): Uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)

/*
 * Collects signature strokes as Compose snapshot lists, so the drawing UI recomposes when points
 * are added. The caller sets w and h to the drawing area's size, and png() rasterises every stroke
 * onto a white bitmap as a PNG data URI.
 */
package com.evleza.mobi

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset

import java.io.ByteArrayOutputStream

import kotlin.math.max

class SigState {
    val strokes = mutableStateListOf<SnapshotStateList<Offset>>()
    var w = 0; var h = 0
    // Empty unless some stroke has at least one drawable segment.
    val empty get() = strokes.none { it.size > 1 }
    fun clear() = strokes.clear()
    fun png(): String {
        // The 10 px minimum keeps createBitmap from getting a zero size when w or h was never set.
        val bmp = Bitmap.createBitmap(max(w, 10), max(h, 10), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp); c.drawColor(Color.WHITE)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; strokeWidth = 5f; strokeCap = Paint.Cap.ROUND; style = Paint.Style.STROKE }
        // A stroke with one point draws nothing here, which matches the empty check.
        for (s in strokes) for (i in 1 until s.size) c.drawLine(s[i - 1].x, s[i - 1].y, s[i].x, s[i].y, p)
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        // NO_WRAP keeps line breaks out of the data URI.
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}

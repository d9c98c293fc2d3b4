/*
 * Renders a listing JSON into a 1080x1920 share bitmap and builds the matching text caption. make
 * paints layers in order onto one Canvas, and later layers cover earlier ones: gradient and glow,
 * the logo pill, the clipped photo slab, then either the sold stamp or the corner pills, then the
 * white body panel and the footer. It shares only the fixed size and the bold typeface. make is a
 * suspend function and fetches the first image through Api.download. caption reuses title,
 * priceLabel and the same optional fields, so the image and the text stay in step.
 */
package com.evleza.mobi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import androidx.compose.ui.graphics.toArgb
import org.json.JSONObject

import kotlin.math.max
import kotlin.math.min

// Branded 1080x1920 (9:16) share images drawn with Android Canvas: logo on top, big photo,
// a body panel, then title → detail chips → pill price → footer.

object ShareCard {
    /**
     * Every coordinate below is an absolute pixel offset tuned to this fixed size.
     */
    private const val WIDTH = 1080
    private const val HEIGHT = 1920

    private val bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    /**
     * Each call returns a fresh Paint, so callers can change textAlign or style without affecting
     * any other draw.
     */
    private fun paint(color: Int, size: Float = 40f, b: Boolean = true) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color; textSize = size; typeface = if (b) bold else Typeface.DEFAULT
    }

    private fun roundRect(c: Canvas, x: Float, y: Float, w: Float, h: Float, r: Float, p: Paint) =
        c.drawRoundRect(RectF(x, y, x + w, y + h), r, r, p)

    /**
     * Storage is appended after a middle dot only when it is non-blank; caption later turns that
     * separator into a plain space.
     */
    fun title(x: JSONObject) = itemTitle(x) + (if (x.s("storage").isNotBlank()) " · ${gb(x.s("storage"))}" else "")

    suspend fun make(ctx: Context, x: JSONObject, sold: Boolean): Bitmap {
        val W = WIDTH.toFloat(); val H = HEIGHT.toFloat()
        val bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        // Diagonal gradient backdrop with a soft glow circle.
        c.drawRect(0f, 0f, W, H, Paint().apply {
            shader = LinearGradient(0f, 0f, W, H,
                intArrayOf(Brand.Blue.toArgb(), Brand.Violet.toArgb(), Brand.Coral.toArgb()),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        })
        // The circle is centred 60 px inside the right edge with radius 260, so part of it falls
        // off the canvas.
        c.drawCircle(W - 60f, 140f, 260f, paint(0x2EFFB400))

        // Logo centred on a white pill.
        val pillW = 980f; val pillH = 150f; val pillX = (W - pillW) / 2f; val pillY = 40f
        roundRect(c, pillX, pillY, pillW, pillH, 32f, paint(Color.WHITE))
        BitmapFactory.decodeResource(ctx.resources, R.drawable.logo_full)?.let { logo ->
            var dw = 118f * logo.width / logo.height; var dh = 118f
            if (dw > pillW - 60f) { dw = pillW - 60f; dh = dw * logo.height / logo.width }
            c.drawBitmap(logo, null,
                RectF((W - dw) / 2, pillY + (pillH - dh) / 2, (W + dw) / 2, pillY + (pillH + dh) / 2),
                Paint(Paint.FILTER_BITMAP_FLAG))
        }

        // Photo slab: rounded, with a blurred cover fill behind the contained photo.
        val px = 50f; val py = 215f; val pw = W - 100f; val ph = 1250f
        // The save and clip keep the blurred fill, the photo and the sold dimming inside the
        // rounded slab; the restore below lifts the clip before the stamp, which overhangs it.
        c.save()
        val slab = Path().apply { addRoundRect(RectF(px, py, px + pw, py + ph), 40f, 40f, Path.Direction.CW) }
        c.clipPath(slab)
        c.drawRect(px, py, px + pw, py + ph, paint(0xFF1D2040.toInt()))
        // Only the first image is used, and a failed download or decode leaves bmpImg null, which
        // falls back to the brand name text.
        val first = strs(x.optJSONArray("images")).firstOrNull()
        val bmpImg = first?.let {
            try {
                Api.download(it).let { b -> BitmapFactory.decodeByteArray(b, 0, b.size) }
            } catch (e: Exception) {
                null
            }
        }
        if (bmpImg != null) {
            // The cover scale fills the whole slab; a 1000x1000 photo in the 980x1250 slab gets
            // 1.25, so it is 1330x1330 after the extra 80 px and is clipped on the sides.
            val coverScale = max(pw / bmpImg.width, ph / bmpImg.height)
            // Downscaled copy, stretched back up, serves as the blurred background.
            val small = Bitmap.createScaledBitmap(bmpImg,
                max(1, bmpImg.width / 24),
                max(1, bmpImg.height / 24), true)
            val bw = bmpImg.width * coverScale + 80; val bh = bmpImg.height * coverScale + 80
            c.drawBitmap(small, null, RectF(px + (pw - bw) / 2, py + (ph - bh) / 2, px + (pw + bw) / 2, py + (ph + bh) / 2),
                Paint(Paint.FILTER_BITMAP_FLAG))
            // The dark wash sets the contained photo apart from its blurred copy.
            c.drawRect(px, py, px + pw, py + ph, paint(0x40000000))
            // The contain scale keeps the whole photo visible, so the same 1000x1000 photo gets
            // 0.98 and is drawn at 980x980 with 135 px bars above and below.
            val fit = min(pw / bmpImg.width, ph / bmpImg.height)
            val fw = bmpImg.width * fit; val fh = bmpImg.height * fit
            c.drawBitmap(bmpImg, null, RectF(px + (pw - fw) / 2, py + (ph - fh) / 2, px + (pw + fw) / 2, py + (ph + fh) / 2),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        } else {
            c.drawText(x.s("brand"), W / 2f, py + ph / 2,
                paint(Color.WHITE, 70f).apply { textAlign = Paint.Align.CENTER })
        }
        // The dimming runs before the restore, so it stays inside the rounded corners.
        if (sold) c.drawRect(px, py, px + pw, py + ph, paint(0x73000000)) // dim in-slab
        c.restore()

        // SOLD OUT rubber stamp: tilted double-bordered block across the photo.
        if (sold) {
            // The canvas rotates about the slab centre, so the stamp stays centred while tilted.
            c.save(); c.rotate(-18f, W / 2f, py + ph / 2f)
            val stampW = 840f; val stampH = 240f
            val sx = W / 2f - stampW / 2f; val sy = py + ph / 2f - stampH / 2f
            roundRect(c, sx, sy, stampW, stampH, 30f, paint(0xEEE11D48.toInt()))
            c.drawRoundRect(RectF(sx + 22f, sy + 22f, sx + stampW - 22f, sy + stampH - 22f), 18f, 18f,
                paint(Color.WHITE).apply { style = Paint.Style.STROKE; strokeWidth = 12f })
            c.drawText("SOLD OUT", W / 2f, py + ph / 2f + 52f,
                paint(Color.WHITE, 150f).apply { textAlign = Paint.Align.CENTER })
            c.restore()
        }

        // Condition + video glass pills, overlaid on the photo's top corners.
        if (!sold) {
            val grade = x.s("grade")
            // Superb maps to mint and Fair to amber, and any other grade, blank included, maps to
            // blue.
            val gc = when (grade) { "Superb" -> Brand.Mint.toArgb(); "Fair" -> 0xFFE08A00.toInt(); else -> Brand.Blue.toArgb() }
            makePill(px, pw, c, py, "$grade condition", gc, true)
            // The video pill sits at the left corner and appears only when the video field is
            // non-empty.
            if (x.s("video").isNotEmpty()) makePill(px, pw, c, py, "▶  Video available", 0xB80A0C23.toInt(), false)
        }

        // ---- Body panel: title → detail chips → pill price ----
        val bx = 50f; val by = py + ph + 24f; val bw = W - 100f; val bhh = H - by - 140f
        roundRect(c, bx, by, bw, bhh, 36f, paint(Color.WHITE))
        var t = title(x)
        val tp = paint(Brand.Ink.toArgb(), 60f)
        var size = 60f
        // The font shrinks in 4 px steps from 60 to a floor of 40 before any truncation.
        while (size > 40f && tp.measureText(t) > bw - 100f) { size -= 4f; tp.textSize = size }
        // Each pass drops the ellipsis and one more character, and it stops at four characters
        // even if the text still overflows.
        while (tp.measureText(t) > bw - 100f && t.length > 4) t = t.dropLast(2).trimEnd() + "…"
        // The baseline sits size px below a 22 px top pad, so the glyphs start inside the panel.
        c.drawText(t, bx + 45f, by + 22f + size, tp)

        // mapNotNull drops blank optional fields, while the includes chip is always present.
        val chips = if (sold) mutableListOf("Sold to a happy customer · New phones every week") else mutableListOf(
            x.s("battery").takeIf { it.isNotBlank() }?.let { "Battery ${pct(it)}" },
            x.s("age").takeIf { it.isNotBlank() },
            strs(x.optJSONArray("includes")).let { if (it.isEmpty()) "Phone only" else it.joinToString(" + ") },
            x.s("warranty").takeIf { it.isNotBlank() }?.let { "$it warranty" },
        ).mapNotNull { it }.toMutableList()
        val cp = paint(Brand.Muted.toArgb(), 32f)
        var line = chips.joinToString("  ·  ")
        // Chips are removed from the end until the line fits, but the first chip stays even when
        // it alone is too wide.
        while (cp.measureText(line) > bw - 100f && chips.size > 1) { chips.removeAt(chips.size - 1); line = chips.joinToString("  ·  ") }
        c.drawText(line, bx + 45f, by + 22f + size + 52f, cp)

        if (sold) {
            c.drawText("SOLD OUT · Thank you!", bx + 45f, by + bhh - 40f, paint(Brand.Red.toArgb(), 60f))
        } else {
            val price = priceLabel(x)
            val pp = paint(Brand.GoldText.toArgb(), 64f)
            // The price pill adds 28 px of padding on each side, which is why the text starts at
            // bx + 68.
            val ppW = pp.measureText(price) + 56f; val ppH = 82f
            val priceTop = by + bhh - 100f
            roundRect(c, bx + 40f, priceTop, ppW, ppH, 24f, paint(Brand.Gold.toArgb()))
            c.drawText(price, bx + 68f, priceTop + 64f, pp)
            // MRP is drawn only when it is positive, 26 px to the right of the price pill.
            if (x.n("mrp") > 0) {
                val mp = paint(Brand.Muted.toArgb(), 34f)
                val mrpStr = "MRP ${rupee(x.n("mrp"))}"
                val mx = bx + 40f + ppW + 26f
                c.drawText(mrpStr, mx, priceTop + 54f, mp)
                // Strike-through line over the MRP.
                c.drawRect(mx, priceTop + 43f, mx + mp.measureText(mrpStr), priceTop + 46f, mp)
            }
        }

        // ---- Footer ----
        c.drawText("Call / WhatsApp 90000 00000", W / 2f, H - 78f,
            paint(Color.WHITE, 46f).apply { textAlign = Paint.Align.CENTER })
        // Both footer baselines fall inside the 140 px strip left below the panel.
        c.drawText("Market Road, Example City  ·  phones.example", W / 2f, H - 30f,
            paint(0xE6FFFFFF.toInt(), 30f).apply { textAlign = Paint.Align.CENTER })
        return bmp
    }

    /** Translucent glass pill (right = condition, left = video) on the photo's top corner. */
    private fun makePill(px: Float, pw: Float, c: Canvas, py: Float, text: String, color: Int, right: Boolean) {
        val p = paint(Color.WHITE, 36f)
        // The 26 px padding on each side sets both the inset from the slab edge and the text
        // start, and 47 places the baseline within the 68 px pill.
        val w = p.measureText(text) + 52f
        val rx = if (right) px + pw - w - 26f else px + 26f
        val ry = py + 26f
        roundRect(c, rx, ry, w, 68f, 34f, paint(color))
        c.drawText(text, rx + 26f, ry + 47f, p)
    }

    /** The share caption. */
    fun caption(x: JSONObject, sold: Boolean): String {
        // The sold caption is a fixed message with only the title substituted.
        val t = title(x).replace(" · ", " ")
        if (sold) return "✅ *SOLD OUT* — $t\n\nThank you for trusting Example Phones! New checked phones arrive every week.\n\n📞 Call or WhatsApp: 90000 00000\n📍 Market Road, Example City\n👉 See phones in stock: https://phones.example/#buy"
        val inc = strs(x.optJSONArray("includes"))
        // listOfNotNull skips the absent optional lines, and the empty string yields a blank line
        // before the contact block; the last line links to the item's id.
        return listOfNotNull(
            "📱 *$t*",
            "✅ Condition: ${x.s("grade")}",
            x.s("battery").takeIf { it.isNotBlank() }?.let { "🔋 Battery health: ${pct(it)}" },
            x.s("age").takeIf { it.isNotBlank() }?.let { "🗓 Age: $it" },
            "📦 Comes with: ${if (inc.isEmpty()) "Phone only" else inc.joinToString(", ")}",
            x.s("color").takeIf { it.isNotBlank() }?.let { "🎨 Colour: $it" },
            x.s("warranty").takeIf { it.isNotBlank() }?.let { "🛡 Warranty: $it" },
            "💰 *Price: ${priceLabel(x)}*" + (if (x.n("mrp") > 0) " (MRP ${rupee(x.n("mrp"))})" else ""),
            "",
            "📞 Call or WhatsApp: 90000 00000",
            "📍 Example Phones, Market Road, Example City",
            "👉 https://phones.example/#item/${x.s("id")}",
        ).joinToString("\n")
    }
}

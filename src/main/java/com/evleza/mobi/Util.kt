/*
 * Holds small helpers that start other apps through Android intents (dial, browser, chat, share),
 * format money and text, and check phone numbers and IMEIs. TYPEN and FLOW map request type codes
 * to names and to their status order. shoot sets the camera target state before it launches the
 * camera, and upd and delete_req run server changes through an Action and then reload AdminData.
 */
package com.evleza.mobi

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.MainScope
import org.json.JSONObject

fun toast(ctx: Context, text: String) = Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()

fun openUrl(ctx: Context, url: String) = ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

fun dial(ctx: Context, phone: String) = ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))

/** Opens a WhatsApp chat with an Indian mobile number and a drafted message. */
fun whatsapp(ctx: Context, phone: String, text: String) {
    val digits = phone.filter(Char::isDigit)
    // A 10-digit number gets the 91 country code in front, and any other length is sent as it is;
    // the message is URL-encoded.
    openUrl(ctx, "https://wa.me/${if (digits.length == 10) "91$digits" else digits}?text=${Uri.encode(text)}")
}

/**
 * trim() removes the trailing space when the pincode is empty.
 */
fun mapsLink(address: String, pin: String) = "https://www.google.com/maps/search/?api=1&query=" + Uri.encode("$address $pin".trim())

fun copyText(ctx: Context, text: String) =
    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("caption", text))

fun shareFile(ctx: Context, f: File, mime: String, caption: String, isVideo: Boolean) {
    // The read grant lets the receiving app open the shared file's URI.
    val send = Intent(Intent.ACTION_SEND).setType(mime)
        .putExtra(Intent.EXTRA_STREAM, shareUri(ctx, f)).putExtra(Intent.EXTRA_TEXT, caption)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    ctx.startActivity(Intent.createChooser(send, if (isVideo) "Share video" else "Share image"))
}

/** Whole rupees with Indian digit grouping, e.g. ₹1,25,000. */
fun rupee(amount: Int): String = "₹" + NumberFormat.getIntegerInstance(Locale("en", "IN")).format(amount)
/**
 * For example, 80 becomes 80%, and 80% stays as it is.
 */
fun pct(text: String) = if (text.endsWith("%")) text else "$text%"
/**
 * Only a bare number gets the unit: 128 becomes 128 GB, while 1 TB or an empty string stays
 * unchanged.
 */
fun gb(text: String) = if (text.isNotEmpty() && text.all(Char::isDigit)) "$text GB" else text
/**
 * trim() drops the leading space when the brand is empty.
 */
fun itemTitle(x: JSONObject) = "${x.s("brand")} ${x.s("name")}".trim()
/** The price, unless the item's price_mode hides it. */
fun priceLabel(x: JSONObject) = if (x.s("price_mode").ifEmpty { "show" } == "show") rupee(x.n("price")) else "Call for price"

/** A 10-digit Indian mobile number. */
fun validPhone(text: String) = Regex("^[6-9]\\d{9}$").matches(text)

/** The Luhn check digit test of a 15-digit IMEI. */
fun luhn(imei: String): Boolean {
    // Empty or non-digit input fails before any sum is made.
    if (imei.isEmpty() || !imei.all(Char::isDigit)) return false
    // Counting from the right, every second digit is doubled and 9 is taken off results above 9:
    // for 59, 9 + (10 - 9) = 10, which passes.
    val sum = imei.reversed().mapIndexed { i, c -> val d = (c - '0') * (if (i % 2 == 1) 2 else 1); if (d > 9) d - 9 else d }.sum()
    return sum % 10 == 0
}

val TYPEN = mapOf("sell" to "Sell", "buy" to "Buy", "repair" to "Repair", "warranty" to "Warranty", "trade" to "Trade-in")
/**
 * The status order for each type: buy has no Reached step, and warranty and trade have no entry.
 */
val FLOW = mapOf(
    "sell" to listOf("New", "Assigned", "Reached", "Paid"),
    "repair" to listOf("New", "Assigned", "Reached", "Completed"),
    "buy" to listOf("New", "Assigned", "Completed"),
)

/** Hands a new camera file to the camera, remembering which capture ([tag]) it is for. */
fun shoot(ctx: Context, camera: ManagedActivityResultLauncher<Uri, Boolean>, camFor: MutableState<String>, camUri: MutableState<Uri?>, tag: String) {
    val u = newCameraUri(ctx)
    // The target and the file URI are set before the launch, so the result callback knows where
    // the picture goes.
    camFor.value = tag; camUri.value = u
    camera.launch(u)
}

/** Updates one field of a request, reloads the admin data and toasts the message. */
fun upd(action: Action, id: String, ctx: Context, field: String, value: String, msg: String) = action.run {
    // The reload and the toast run only after the update call returns without throwing.
    Api.call("req_update", jo("id" to id, "field" to field, "value" to value))
    AdminData.load()
    toast(ctx, msg)
}

/** Deletes [request] after a confirmation, then leaves its screen. */
fun delete_req(ctx: Context, request: JSONObject?, tech: JSONObject?, title: String, message: String) {
    // A missing request returns before any dialog is shown.
    val id = request?.s("id") ?: return
    AlertDialog.Builder(ctx).setTitle(title)
        .setMessage(message + (tech?.let { "\n${it.s("name")} is assigned to it." } ?: ""))
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Delete") { _, _ ->
            Action(ctx, MainScope()).run {
                Api.call("delete_req", jo("id" to id))
                AdminData.load()
                toast(ctx, "Request deleted")
                // The screen is left only after the delete and the reload have run.
                Nav.back()
            }
        }.show()
}

/*
 * Renders the device-details card for TechJobScreen, covering the IMEI or serial field and up to
 * four device photos. The category string cat decides both how the identifier is cleaned and
 * whether its check runs. Photos come from the camera, using the same launcher and state as the ID
 * card, or from the gallery. All of them land in the shared photos list, which drives the
 * thumbnails and the button limits.
 */
package com.evleza.mobi

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Tech job submission photos + IMEI. Card content for TechJobScreen.
internal class TechJobScreenPhotos(private val cat: String, private val imei: MutableState<String>, private val photos: SnapshotStateList<Uri>, private val ctx: Context, private val camera: ManagedActivityResultLauncher<Uri, Boolean>, private val gallery: ManagedActivityResultLauncher<String, List<Uri>>, private val camFor: MutableState<String>, private val camUri: MutableState<Uri?>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        H2("2. Device details")
        // Only the exact category "mobile" counts as a phone; every other value is treated as a
        // serial-numbered device.
        val imeiType = if (cat == "mobile") "IMEI (dial *#06#)" else "Serial number"
        // Mobiles keep only the 15 IMEI digits; other devices take a serial of up to 30 characters
        Field(imeiType, imei.value, {
            // For example, pasting "35 209900 176148 1" on a mobile stores "352099001761481".
            imei.value = if (cat == "mobile") it.filter { c -> c.isDigit() }.take(15) else it.take(30)
        }, keyboardType = if (cat == "mobile") KeyboardType.Number else KeyboardType.Text)
        // The check runs only at exactly 15 digits, so a partly typed IMEI shows no message.
        if (cat == "mobile" && imei.value.length == 15) {
            val ok = luhn(imei.value)
            Text(if (ok) "Valid IMEI" else "IMEI not valid. Check again.", color = if (ok) Brand.Mint else Brand.Red, fontWeight = FontWeight.Bold)
        }
        Text("Photos of the device (up to 4)", fontWeight = FontWeight.Bold)
        // Removing a thumbnail frees a slot and turns the add buttons back on.
        Thumbs(photos, { u -> photos.remove(u) })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons turn off once four photos are in the list.
            GhostButton("Take photo", Modifier.weight(1f), photos.size < 4, { shoot(ctx, camera, camFor, camUri, "photo") })
            GhostButton("Gallery", Modifier.weight(1f), photos.size < 4, { gallery.launch("image/*") })
        }
    }
}

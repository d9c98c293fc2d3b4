/*
 * Holds the inventory add/edit form as Compose snapshot state, so screens reading a field
 * recompose when it changes. When x is given, the text fields start from its values and the
 * numbers become strings; with null, every field takes its empty or default value. The kit list is
 * prefilled from the "includes" array. The photos, video, removal and dirty state always start
 * empty or false.
 */
package com.evleza.mobi

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/** Form state of the inventory add/edit screen, optionally prefilled from an existing item. */
class InvForm(x: JSONObject?) {
    /**
     * An empty value falls back to "mobile", just as a missing one does.
     */
    var cat by mutableStateOf(x?.s("cat")?.takeIf { it.isNotEmpty() } ?: "mobile")
    var brand by mutableStateOf(x?.s("brand") ?: "")
    var name by mutableStateOf(x?.s("name") ?: "")
    var storage by mutableStateOf(x?.s("storage") ?: "")
    var color by mutableStateOf(x?.s("color") ?: "")
    var grade by mutableStateOf(x?.s("grade")?.takeIf { it.isNotEmpty() } ?: "Good")
    /**
     * Only a positive number is prefilled, as its toString text, so 0 or a negative price shows an
     * empty field rather than "0".
     */
    var price by mutableStateOf(x?.n("price")?.takeIf { it > 0 }?.toString() ?: "")
    var priceMode by mutableStateOf(
        x?.s("price_mode")?.takeIf { it.isNotEmpty() } ?: "show"
    )
    var mrp by mutableStateOf(x?.n("mrp")?.takeIf { it > 0 }?.toString() ?: "")
    var battery by mutableStateOf(x?.s("battery") ?: "")
    var warranty by mutableStateOf(
        x?.s("warranty")?.takeIf { it.isNotEmpty() } ?: "6 months"
    )
    var age by mutableStateOf(x?.s("age") ?: "")
    var imei by mutableStateOf(x?.s("imei") ?: "")
    var cost by mutableStateOf(x?.n("cost")?.takeIf { it > 0 }?.toString() ?: "")
    var description by mutableStateOf(x?.s("description") ?: "")
    val kit = mutableStateListOf<String>().apply { addAll(strs(x?.optJSONArray("includes"))) }
    /**
     * Holds only photos picked in this session and always starts empty, even when editing.
     */
    val newPhotos = mutableStateListOf<Uri>()
    var video by mutableStateOf<Uri?>(null)
    var removeVideo by mutableStateOf(false)
    /**
     * Starts false for both a new item and an edit.
     */
    var dirty by mutableStateOf(false)
}

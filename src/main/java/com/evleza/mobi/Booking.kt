/*
 * Holds the booking form fields as Compose state, prefills them from the customer in AppState.me,
 * checks them in error and sends them back as the profile. fill copies at most once per instance.
 * saveProfile trims each field before sending and replaces AppState.me with the reply.
 */
package com.evleza.mobi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Booking form state. */
class Booking {
    var mode by mutableStateOf("pickup")
    var date by mutableStateOf(nextDays()[0].first)
    var slot by mutableStateOf(SLOTS[1])
    var name by mutableStateOf("")
    var phone by mutableStateOf("")
    var address by mutableStateOf("")
    var landmark by mutableStateOf("")
    var pin by mutableStateOf("")
    var upi by mutableStateOf("")
    /**
     * Plain field, not Compose state, so changing it redraws nothing.
     */
    var filled = false

    /** Prefill from the logged-in customer once. */
    fun fill() {
        if (filled) return
        // With no logged-in customer it returns before setting filled, so a later call can still
        // prefill.
        val m = AppState.me ?: return
        name = m.s("name"); phone = m.s("phone")
        address = m.s("address"); landmark = m.s("landmark")
        pin = m.s("pin"); upi = m.s("upi")
        filled = true
    }

    fun error(): String? = when {
        name.trim().length < 2 -> "Enter your name."
        !validPhone(phone.trim()) -> "Enter a 10-digit mobile number."
        mode == "pickup" && address.trim().length < 8 -> "Enter the full address."
        // A pickup pin must be six digits starting with 53: "530017" passes, while "5300" and
        // "560001" fail. Store visits skip this check.
        mode == "pickup" && !"^53\\d{4}$".toRegex().matches(pin.trim()) ->
            "Free visits are for Visakhapatnam pincodes (53xxxx). Choose store visit instead."
        else -> null
    }

    suspend fun saveProfile() {
        val r = Api.call("profile_save", jo(
            "name" to name.trim(), "phone" to phone.trim(),
            "address" to address.trim(), "landmark" to landmark.trim(),
            "pin" to pin.trim(), "upi" to upi.trim(),
        ))
        AppState.me = r.optJSONObject("me")
    }
}

/*
 * Holds one shared set of Compose snapshot state: category (starting as "mobile"), brand, model,
 * an observable list of issue ints, notes, a Booking, an optional coupon JSON, doneId and est. As
 * an object, every reader sees the same values, and composables reading them recompose on change.
 */
package com.evleza.mobi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

// ============================================================================
// REPAIR FLOW
// ============================================================================
object RepairFlow {
    var cat by mutableStateOf("mobile")
    var brand by mutableStateOf("")
    var model by mutableStateOf("")
    val issues = mutableStateListOf<Int>()
    var notes by mutableStateOf("")
    val booking = Booking()
    var coupon by mutableStateOf<JSONObject?>(null)
    var doneId by mutableStateOf("")
    var est by mutableStateOf(0)
}

package com.evleza.mobi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

/*
 * Sell-device flow state. `step` indexes the VISIBLE step list. `v` holds the
 * single-choice selections; `multi` holds the multi-select ones.
 */
object SellFlow {
    var step by mutableStateOf(0)
    var phase by mutableStateOf("q")                     // "q" | "book" | "done"
    val v: SnapshotStateMap<String, String> = mutableStateMapOf()
    val multi: SnapshotStateMap<String, List<String>> = mutableStateMapOf()
    val booking = Booking()
    var coupon: JSONObject? by mutableStateOf(null)
    var doneId by mutableStateOf("")

    // Question keys in fixed order; clearAfter drops everything after a key.
    val KEYS = listOf("cat","brand","model","storage","age","battery","acc","screen","body","issues")

    fun reset(cat: String = "") {
        step = 0; phase = "q"; v.clear(); multi.clear(); coupon = null; doneId = ""
        // Starts at step 1 with "cat" already chosen.
        if (cat.isNotEmpty()) { v["cat"] = cat; step = 1 }   // pre-select a category
    }

    fun get(k: String): String = v[k] ?: ""

    /** Clear the selection for every key after [k]. */
    fun clearAfter(k: String) {
        // A key not in KEYS gives indexOf -1, so drop(0) clears every answer, both single and
        // multi.
        KEYS.drop(KEYS.indexOf(k) + 1).forEach { v.remove(it); multi.remove(it) }
    }

    /** Steps whose show() gate currently passes. */
    fun visible(): List<Step> = STEPS.filter { it.show() }

    /**
     * The visible count is taken after the new answer is stored, so newly shown or hidden steps
     * count.
     */
    fun next() { step += 1; if (step >= visible().size) phase = "book" }

    // One-of-selection: re-picking a DIFFERENT option for [k] drops every
    // downstream answer. Same-value tap keeps them.
    fun pick(k: String, value: String) {
        if (get(k) != value) clearAfter(k)
        v[k] = value
        next()
    }

    // "Brand Model", unless the model already starts with the brand.
    fun devName(): String {
        val b = get("brand"); val m = get("model")
        // An empty brand always matches, so only the model is returned. "Apple" with "iPhone 12"
        // gives "Apple iPhone 12", but with "apple iPhone 12" it stays as is.
        return if (m.lowercase().startsWith(b.lowercase())) m else "$b $m".trim()
    }
}

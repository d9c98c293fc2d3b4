/*
 * Keeps the data from one boot request and the current app mode in Compose state, so assigning any
 * field redraws the screens that read it. boot fills every data field in one pass. restoreMode
 * then keeps a saved ADMIN or TECH mode only if the booted admin flag or tech object allows it, so
 * run before boot it gives CUSTOMER. setMode saves the mode under the same "mode" key and resets
 * navigation to homeFor's screen.
 */
package com.evleza.mobi

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/** Root data and the current app mode. */
object AppState {
    var models by mutableStateOf<List<JSONObject>>(emptyList())
    var inventory by mutableStateOf<List<JSONObject>>(emptyList())
    var repairs by mutableStateOf<List<JSONObject>>(emptyList())
    var reviews by mutableStateOf<JSONObject?>(null)
    var me by mutableStateOf<JSONObject?>(null)
    var admin by mutableStateOf(false)
    var tech by mutableStateOf<JSONObject?>(null)
    var loaded by mutableStateOf(false)
    var bootError by mutableStateOf<String?>(null)

    var mode by mutableStateOf(Mode.CUSTOMER)

    /**
     * If the call throws, nothing below is replaced and loaded keeps its old value.
     */
    suspend fun boot() {
        val r = Api.call("boot")
        models = objs(r.optJSONArray("models"))
        inventory = objs(r.optJSONArray("inventory"))
        repairs = objs(r.optJSONArray("repairs"))
        reviews = r.optJSONObject("reviews")
        me = r.optJSONObject("me")
        // optBoolean gives false when the key is absent, so a reply without it leaves admin mode
        // locked.
        admin = r.optBoolean("admin")
        tech = r.optJSONObject("tech")
        // These are set last, so loaded and the cleared bootError change only after every field
        // above was assigned.
        loaded = true
        bootError = null
    }

    /** Switches to another mode, remembers it and jumps to that mode's start screen. */
    fun setMode(ctx: Context, m: Mode) {
        mode = m
        ctx.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("mode", m.name).apply()
        Nav.root(homeFor(m))
    }

    fun restoreMode(ctx: Context) {
        val saved = ctx.getSharedPreferences("app", Context.MODE_PRIVATE).getString("mode", "CUSTOMER")
        mode = when {
            // Example: a saved "TECH" while tech is null falls through to CUSTOMER.
            saved == "ADMIN" && admin -> Mode.ADMIN
            saved == "TECH" && tech != null -> Mode.TECH
            else -> Mode.CUSTOMER
        }
    }

    fun homeFor(m: Mode): Scr = when (m) {
        Mode.CUSTOMER -> Scr.Home
        Mode.ADMIN -> Scr.ADash
        Mode.TECH -> Scr.TJobs
    }
}

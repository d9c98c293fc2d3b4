package com.evleza.mobi

import android.content.Context

// Staff login run from StaffLoginDialog: admin or technician, then switches the app mode.
suspend fun staffLogin(admin: Boolean, ctx: Context, user: String, pass: String) {
    if (admin) {
        Api.call("admin_login", jo("user" to user, "pass" to pass))
        // Runs only if Api.call returns, so a thrown error keeps the dialog open and the mode
        // unchanged.
        AppState.admin = true; Dialogs.staff = null; AppState.setMode(ctx, Mode.ADMIN)
    } else {
        val o = Api.call("tech_login", jo("phone" to user, "pin" to pass))
        // A missing "tech" leaves AppState.tech null, yet TECH mode is still set.
        AppState.tech = o.optJSONObject("tech"); Dialogs.staff = null; AppState.setMode(ctx, Mode.TECH)
    }
}

package com.evleza.mobi

import android.content.Context

/** Boots, restores the saved mode (it needs boot's roles) and opens that mode's start screen. */
suspend fun loadApp(ctx: Context) {
    AppState.boot()
    AppState.restoreMode(ctx)
    Nav.root(AppState.homeFor(AppState.mode))
}

suspend fun sendCode(email: String) {
    Api.call("send_code", jo("email" to email))
}

/** Logs the customer in; asks for details when they are missing, else goes on with Dialogs.after. */
suspend fun verifyCode(email: String, code: String) {
    val me = Api.call("verify_code", jo("email" to email, "code" to code)).optJSONObject("me")
    AppState.me = me
    Dialogs.login = false
    if (me == null || me.s("name").isEmpty() || !validPhone(me.s("phone")) ||
        (Dialogs.profileNeedsAddress && me.s("address").isEmpty())) Dialogs.profile = true
    else runAfter()
}

/** Posts profile_save the way Booking does, keeping the customer's other details. */
suspend fun saveProfile(name: String, phone: String, address: String) {
    Booking().apply { fill(); this.name = name; this.phone = phone; this.address = address }.saveProfile()
    Dialogs.profile = false
    runAfter()
}

private fun runAfter() {
    val next = Dialogs.after
    Dialogs.after = null
    next?.invoke()
}

suspend fun logOut(ctx: Context) {
    Api.call("logout")
    AppState.me = null
    Dialogs.account = false
    toast(ctx, "Logged out")
}

suspend fun adminLogOut(ctx: Context) {
    Api.call("admin_logout")
    AppState.admin = false; AdminData.d = null
    Dialogs.account = false
    if (AppState.mode == Mode.ADMIN) AppState.setMode(ctx, Mode.CUSTOMER)
}

suspend fun techLogOut(ctx: Context) {
    Api.call("tech_logout")
    AppState.tech = null; TechData.jobs = null
    Dialogs.account = false
    if (AppState.mode == Mode.TECH) AppState.setMode(ctx, Mode.CUSTOMER)
}

package com.evleza.mobi

import android.content.Context

/** Turns a request into a reserved stock item, reloads admin data and opens the new item for editing. */
class StockFromRequest(private val id: String, private val ctx: Context) {
    suspend operator fun invoke() {
        val o = Api.call("stock_from_request", jo("id" to id))
        // Reload first so the new item is in admin data before its edit screen opens.
        AdminData.load()
        toast(ctx, "Added as reserved. Set the price and photos, then mark available.")
        Nav.go(Scr.AInvEdit(o.s("id")))
    }
}

/*
 * Sends a buy_create request for the item, then reruns AppState.boot, confirms with a toast and
 * makes Orders the navigation root, in that order.
 */
package com.evleza.mobi

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun submitPurchase(
    id: String,
    ctx: Context,
    mode: MutableState<String>,
    exchange: MutableState<String>,
    coupon: MutableState<JSONObject?>,
) {
    // A null coupon is sent as an empty code.
    Api.call("buy_create", jo("itemId" to id, "mode" to mode.value, "exchangeId" to exchange.value, "coupon" to (coupon.value?.s("code") ?: "")))
    AppState.boot()
    toast(ctx, "Reserved. We will call you within 30 minutes.")
    Nav.root(Scr.Orders)
}

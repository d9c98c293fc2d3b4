/*
 * Navigation callback that opens Scr.Item for the captured JSON item.
 */
package com.evleza.mobi

import org.json.JSONObject

internal class BuyItemOpenAction(private val x: JSONObject) : () -> Unit {
    override fun invoke() {
        Nav.go(Scr.Item(x.s("id")))
    }
}

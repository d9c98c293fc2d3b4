/*
 * Builds a schedule or delivery line, an optional address line, a price line chosen by request
 * type and an optional final price, all read from the request JSON.
 */
package com.evleza.mobi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

/** Job details, address, and quote/price for a request. */
@Composable
fun ColumnScope.RequestDetailsSection(type: String, r: JSONObject) {
    // Only "buy" requests show a delivery line; every other type shows a visit line with date and
    // slot.
    if (type != "buy") {
        Text((if (r.s("mode") == "pickup") "Visit at customer's place" else "Store visit") +
            " · " + r.s("date") + ", " + r.s("slot"), fontWeight = FontWeight.Bold)
    } else {
        Text(if (r.s("mode") == "store") "Store pickup" else "Home delivery", fontWeight = FontWeight.Bold)
    }
    if (r.s("address").isNotEmpty())
        // For example, address "12 Main Rd", landmark "Park" and pin "560001" give "12 Main Rd,
        // near Park 560001".
        Muted(r.s("address") + (if (r.s("landmark").isNotEmpty()) ", near ${r.s("landmark")}" else "") + " " + r.s("pin"))
    // Any type other than "sell" or "repair" takes the price branch, where the exchange value
    // appears as a deduction only when positive and otherwise as pending inspection.
    when (type) {
        "sell" -> Muted("Price after inspection" +
            (if (r.n("bonus") > 0) " · coupon " + r.s("coupon") + " +" + rupee(r.n("bonus")) else "") +
            (if (r.s("upi").isNotEmpty()) " · UPI " + r.s("upi") else ""))
        "repair" -> Muted("Estimate from ${rupee(r.n("quote"))}" +
            (if (r.n("discount") > 0) " − coupon ${rupee(r.n("discount"))}" else ""))
        else -> Muted("Price ${rupee(r.n("price"))}" +
            (if (r.s("exchangeId").isNotEmpty()) " · exchange ${r.s("exchangeId")} " +
                (if (r.n("exchangeValue") > 0) "−${rupee(r.n("exchangeValue"))}" else "(value after inspection)") else "") +
            (if (r.n("discount") > 0) " · coupon −${rupee(r.n("discount"))}" else ""))
    }
    // Shown only when finalPrice is positive.
    if (r.n("finalPrice") > 0) Text("Final ${rupee(r.n("finalPrice"))}", fontWeight = FontWeight.ExtraBold)
}

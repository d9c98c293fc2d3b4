/*
 * Submits a sell request by saving the booking profile and turning SellFlow's selections into
 * readable answer lines. It then sends those lines with the device, booking and coupon fields, and
 * finally stores the returned id and sets SellFlow's phase to "done".
 */
package com.evleza.mobi

/** Saves the profile, then creates the sell request and marks the sell flow as done. */
suspend fun submitSellBook(b: Booking) {
    b.saveProfile()
    val g = SellFlow::get
    val acc = SellFlow.multi["acc"] ?: emptyList()
    // Empty optional answers are dropped, but the Has, Body and Issues lines are always sent; with
    // no accessories the Has line reads "Has: nothing".
    val answers = listOfNotNull(
        g("storage").takeIf { it.isNotEmpty() },
        g("age").takeIf { it.isNotEmpty() }?.let { "Age: $it" },
        g("battery").takeIf { it.isNotEmpty() }?.let { "Battery: $it" },
        "Has: ${acc.joinToString(", ").ifEmpty { "nothing" }}",
        g("screen").takeIf { it.isNotEmpty() }?.let { "Screen: $it" },
        "Body: ${g("body")}",
        "Issues: ${(SellFlow.multi["issues"] ?: emptyList()).joinToString(", ")}"
    )
    val r = Api.call("sell_create", jo(
        "cat" to g("cat"), "brand" to g("brand"),
        "model" to g("model"), "storage" to g("storage"),
        "answers" to answers, "mode" to b.mode, "date" to b.date, "slot" to b.slot,
        "coupon" to SellFlow.coupon?.s("code").orEmpty()))
    // These updates run only once Api.call has returned a result.
    SellFlow.doneId = r.s("id")
    SellFlow.phase = "done"
}

/*
 * Renders the payment fields for a sell or buy form and writes each edit straight into the
 * caller's state holders. The value of type decides the labels and which fields and payment
 * methods appear.
 */
package com.evleza.mobi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import org.json.JSONObject

@Composable
internal fun ColumnScope.PaymentSection(type: String, priceState: MutableState<String>, noteState: MutableState<String>, j: JSONObject, payState: MutableState<String>, refState: MutableState<String>) {
    H2(if (type == "sell") "4. Price and payment" else "Payment")
    // Non-digits are removed on every edit, so a pasted 1,500 is stored as 1500.
    Field(if (type == "sell") "Final price to pay the customer (₹)" else "Amount collected (₹)", priceState.value, { priceState.value = it.filter { c -> c.isDigit() } }, keyboardType = KeyboardType.Number)
    if (type == "sell") Field("Price notes (internal, optional)", noteState.value, { noteState.value = it }, placeholder = "e.g. back camera not working")
    Text("Payment method", fontWeight = FontWeight.Bold)
    // Card appears only for buy, and Exchange credit only for buy when j has a non-empty
    // exchangeId; sell gets the three base methods.
    val methods = listOf("UPI", "Cash", "Bank transfer") + (if (type == "buy") listOf("Card") else emptyList()) + (if (type == "buy" && j.s("exchangeId").isNotEmpty()) listOf("Exchange credit") else emptyList())
    Chips(methods, payState.value, onPick = { payState.value = it })
    // Input is cut to 60 characters.
    Field("Transaction ref (UPI/bank)", refState.value, { refState.value = it.take(60) })
    if (type == "sell" && j.s("upi").isNotEmpty()) Text("Customer UPI: ${j.s("upi")}", fontWeight = FontWeight.Bold)
}

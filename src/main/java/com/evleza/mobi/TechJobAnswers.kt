/*
 * Lays out what the customer said as a bold heading and bulleted lines inside the caller's column,
 * followed by a bold coupon line for qualifying sell jobs.
 */
package com.evleza.mobi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONObject

class TechJobAnswers(private val answers: List<String>, private val type: String, private val j: JSONObject) {
    @Composable
    fun ColumnScope.invoke() {
        Text("Customer said", fontWeight = FontWeight.Bold)
        answers.forEach { a -> Text("• $a", fontSize = 14.sp) }
        // The coupon line appears only when type is exactly "sell" and the "bonus" value is above
        // zero. A zero or negative bonus hides it.
        if (type == "sell" && j.n("bonus") > 0) {
            Text("Coupon ${j.s("coupon")}: add ${rupee(j.n("bonus"))} to your offer", fontWeight = FontWeight.Bold)
        }
    }
}

/*
 * Shows the customer name in extra-bold with the phone as muted text below it. A row of contact
 * buttons follows, wrapping as needed with 8 dp between them.
 */
package com.evleza.mobi

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import org.json.JSONObject

/** Customer name, phone, and the call/WhatsApp/map buttons. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.RequestContactSection(ctx: Context, r: JSONObject, status: String, mapsUrl: String) {
    Text(r.s("name"), fontWeight = FontWeight.ExtraBold)
    Muted(r.s("phone"))
    // FlowRow supplies the FlowRowScope receiver that ContactButtons requires, and status and
    // mapsUrl pass straight through to it.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { ContactButtons(ctx, r, status, mapsUrl) }
}

/*
 * Renders a Call button, a WhatsApp update button and, only when mapsUrl is non-empty, a Map
 * button. Each button's click lambda is remembered, so it is rebuilt only when ctx, the request
 * or, for WhatsApp, status changes.
 */
package com.evleza.mobi

import android.content.Context
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

/** Call + WhatsApp update (+ map) for a request. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.ContactButtons(ctx: Context, r: JSONObject, status:String, mapsUrl:String) {
    val call = remember(ctx, r) { { dial(ctx, r.s("phone")) } }
    GhostButton("Call", onClick = call)
    // The technician sentence is added only when the tech field is non-empty, and the message
    // always ends with a tracking link.
    val wa = remember(ctx, r, status) { { whatsapp(ctx, r.s("phone"),
        "Hi ${r.s("name")}, update on your RepairDesk request ${r.s("id")} " +
        "(${r.s("device")}): $status." +
        (if (r.s("tech").isNotEmpty()) " Technician: ${r.s("tech")}." else "") +
        " Track it: https://app.repairdesk.example/#orders") } }
    GhostButton("WhatsApp update", onClick = wa)
    // For an empty mapsUrl no Map button is drawn and no lambda is remembered.
    if (mapsUrl.isNotEmpty()) { val map = remember(ctx, mapsUrl) { { openUrl(ctx, mapsUrl) } }
        GhostButton("Map", onClick = map) }
}

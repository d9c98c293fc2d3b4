/*
 * Shows the technician and status choosers and an editable internal note for one request; every
 * choice or save calls upd with the request id and a field name.
 */
package com.evleza.mobi

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

/** Technician assignment, status choice and internal note of a request. */
private class TechnicianSection(
    private val techs: List<JSONObject>,
    private val record: JSONObject,
    private val action: Action,
    private val id: String,
    private val context: Context,
    private val type: String,
    private val status: String,
    private val note: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("Technician", fontWeight = FontWeight.Bold)
        if (techs.isEmpty()) Muted("Add technicians in the Team tab.")
        // The ids and the names both come from the same techs list, so they are in the same order
        // and of the same length.
        Chips(techs.map { it.s("id") }, record.s("techId"),
            techs.map { it.s("name") }) {
            upd(action, id, context, "tech", it, "Technician assigned")
        }
        Text("Status", fontWeight = FontWeight.Bold)
        // The options are the FLOW entry for this type, with "Cancelled" always appended; an
        // unknown type offers only Cancelled.
        val opts = (FLOW[type] ?: emptyList()) + "Cancelled"
        Chips(opts, status) {
            upd(action, id, context, "status", it, "Status updated and customer emailed")
        }
        Field("Internal note", note.value, { note.value = it }, singleLine = false)
        GhostButton("Save note") {
            upd(action, id, context, "notes", note.value, "Note saved")
        }
    }
}

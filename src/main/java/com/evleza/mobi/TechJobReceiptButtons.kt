/*
 * Shows three full-width buttons after a job: one opens the receipt screen, one shares a receipt
 * link over WhatsApp, and one returns to the job list for the current mode.
 */
package com.evleza.mobi

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.json.JSONObject

class TechJobReceiptButtons(private val id: String, private val ctx: Context, private val j: JSONObject) {
    @Composable
    operator fun invoke() {
        GhostButton("Open receipt", Modifier.fillMaxWidth()) { Nav.go(Scr.Receipt(id)) }
        GhostButton("Send receipt to customer on WhatsApp", Modifier.fillMaxWidth()) {
            // The receipt id is placed into both the message text and the link's query string.
            whatsapp(ctx, j.s("phone"), "Thank you for choosing RepairHub! Your receipt for $id: https://mobi.repairhub.example/api/receipt.php?id=$id")
        }
        // Nav.root takes admins back to their dashboard, and everyone else goes to the technician
        // job list.
        GhostButton("Back to jobs", Modifier.fillMaxWidth()) { Nav.root(if (AppState.mode == Mode.ADMIN) Scr.ADash else Scr.TJobs) }
    }
}

/*
 * Renders a request's stored inspection record as a read-only block: text lines for the fields
 * that are set, a wrapping row of photo tiles, then one colored line per checklist entry.
 */
package com.evleza.mobi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Read-only inspection record block of a request: IMEI, ID, payment, note, work done, photos (incl. ID file) and checklist. */
internal class InspectionRecordSection(private val record: JSONObject) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun ColumnScope.Content() {
        Text("Inspection record", fontWeight = FontWeight.Bold)
        if (record.s("imei").isNotEmpty()) Text("IMEI/serial: ${record.s("imei")}")
        // The ID and payment lines show only when their first field is non-empty; the second field
        // is appended as is, so it may be blank.
        if (record.s("idType").isNotEmpty())
            Text("ID: ${record.s("idType")} ${record.s("idNumber")}")
        if (record.s("payMethod").isNotEmpty())
            Text("Payment: ${record.s("payMethod")} ${record.s("payRef")}")
        if (record.s("priceNote").isNotEmpty())
            Text("Note: ${record.s("priceNote")}")
        if (record.s("workDone").isNotEmpty())
            Text("Work done: ${record.s("workDone")}")

        // The ID file, when set, comes first, followed by the photos array entries in order; for
        // example, idFile "a" and photos ["b","c"] give tiles a, b, c.
        val photos = listOfNotNull(record.s("idFile").takeIf { it.isNotEmpty() }) +
            strs(record.optJSONArray("photos"))
        if (photos.isNotEmpty()) {
            FlowRow(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { photos.forEach { photoTiles(it) } }
        }

        val cl = record.optJSONObject("checklist")
        if (cl != null && cl.length() > 0) {
            val keys = cl.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // Any value other than the string "ok", including an empty one, counts as not
                // working and is drawn in Brand.Red.
                val ok = cl.optString(k) == "ok"
                Text("$k: ${if (ok) "OK" else "Not working"}",
                    color = if (ok) Brand.Ink else Brand.Red, fontSize = 13.sp)
            }
        }
    }
}

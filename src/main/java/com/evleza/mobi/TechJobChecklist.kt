/*
 * Draws a per-question checklist where each row offers mutually exclusive OK and Issue chips.
 * Every choice is written into a snapshot map owned by the caller, so taps recompose the rows and
 * the caller can read the results afterwards.
 */
package com.evleza.mobi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * chk is keyed by the question text. A value of "ok" or "fail" records the choice, and a missing
 * key means the question is still unanswered. Duplicate questions in the list therefore share one
 * entry.
 */
class TechJobChecklist(private val list: List<String>, private val chk: SnapshotStateMap<String, String>) {
    @Composable
    operator fun ColumnScope.invoke() {
        H2("1. Check every function")
        list.forEach { q ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the question text take the remaining width, which keeps both
                // chips pinned to the right edge of the row.
                Text(q, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // A tap overwrites whatever value was there before. Selection is then derived from
                // that single value, so at most one chip per row appears selected. No chip clears
                // an entry back to unanswered.
                FilterChip(selected = chk[q] == "ok", onClick = { chk[q] = "ok" },
                    label = { Text("OK") },
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Brand.Mint, selectedLabelColor = Color.White))
                Spacer(Modifier.width(6.dp))
                FilterChip(selected = chk[q] == "fail", onClick = { chk[q] = "fail" },
                    label = { Text("Issue") },
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Brand.Red, selectedLabelColor = Color.White))
            }
        }
        // Only unanswered questions are filled in. For example, with questions A set to "fail", B
        // unset and C set to "ok", only B becomes "ok" and A keeps its issue.
        TextButton(onClick = { list.forEach { q -> if (chk[q] == null) chk[q] = "ok" } }) { Text("Mark all OK") }
    }
}

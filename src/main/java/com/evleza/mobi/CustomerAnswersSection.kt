/*
 * Shows a bold heading, then one bulleted 14 sp line per answer in list order, so an empty list
 * leaves only the heading.
 */
package com.evleza.mobi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The customer's answers, listed one per line. */
@Composable
fun ColumnScope.CustomerAnswersSection(answers: List<String>) {
    Text("Customer answers", fontWeight = FontWeight.Bold)
    for (a in answers) Text("• $a", fontSize = 14.sp)
}

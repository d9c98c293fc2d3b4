/*
 * Renders the work-done card for TechJobScreen, a free-text field bound straight to the shared
 * work state.
 */
package com.evleza.mobi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Tech job submission work-done field. Card content for TechJobScreen.
internal class TechJobScreenWorkDone(private val work: MutableState<String>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        H2("Work done")
        // Unlike the other card fields, this text is stored unchanged, with no length cap.
        Field("What did you repair or replace?", work.value, { work.value = it }, singleLine = false, minLines = 3)
    }
}

/*
 * Renders the buy grid's header item: a title, a note on condition grades and two chip rows whose
 * choices are written into category and sort state held by the caller.
 */
package com.evleza.mobi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

internal class BuyFilters(
    private val cat: MutableState<String>,
    private val sort: MutableState<String>,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            H1("Buy a checked device")
            Muted("Superb looks almost new, Good has light marks, Fair has visible wear. All work perfectly.")
            // Keys and labels pair by position, so the stored value is a key such as "mobile",
            // never its label.
            Chips(listOf("all", "mobile", "watch", "buds"), cat.value, listOf("All", "Mobiles", "Watches", "Earbuds")) { cat.value = it }
            Chips(listOf("new", "lo", "hi"), sort.value, listOf("Newest", "Price: low", "Price: high")) { sort.value = it }
        }
    }
}

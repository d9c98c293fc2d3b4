/*
 * Draws the card for items[index] in a lazy grid, remembering the open action per item so
 * recompositions reuse it.
 */
package com.evleza.mobi

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class BuyItemContent(private val items: List<JSONObject>) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        val item = items[index]
        val it = remember(item) { BuyItemOpenAction(item) }
        ItemCard(item, onOpen = it)
    }
}

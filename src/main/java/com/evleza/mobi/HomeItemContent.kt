/*
 * Draws one card of a lazy row for items[index] at a fixed 180 dp width, so every card is the same
 * width; the remembered open action is rebuilt only when the item changes.
 */
package com.evleza.mobi

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class HomeItemContent(private val items: List<JSONObject>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        val modifier = Modifier.width(180.dp)
        val it = remember(item) { HomeItemOpenAction(item) }
        ItemCard(item, modifier = modifier, onOpen = it)
    }
}

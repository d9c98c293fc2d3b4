/*
 * Maps an index to a RequestRow for that request; an index past the end of the list throws.
 */
package com.evleza.mobi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

/** Item content of the admin request list: one row per request. */
internal class RequestItemContent(private val items: List<JSONObject>) {
    @Composable
    fun LazyItemScope.Content(index: Int) = RequestRow(items[index])
}

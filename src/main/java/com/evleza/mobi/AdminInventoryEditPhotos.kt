package com.evleza.mobi

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/* Each existing photo has its own delete and "set cover" button; after either
   request the admin data and app state are reloaded. */
class AdminInventoryEditPhotos(
    private val existing: List<String>,
    private val id: String,
    private val act: Action,
) {
    /**
     * Content is an extension on FlowRowScope, so it can only be called inside a FlowRow's content
     * lambda, where each photo becomes one wrapping item.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        // The index only marks the first photo apart; an empty list draws nothing.
        existing.forEachIndexed { index, file ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Images are fetched by file name under the uploads path and cropped to fill a 90
                // dp rounded square.
                AsyncImage(Api.url("uploads/p/$file"), null,
                    modifier = Modifier.size(90.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop)
                Row(verticalAlignment = Alignment.Top) {
                    // The first photo shows no cover button, so with three photos only the second
                    // and third offer it.
                    if (index > 0)
                        // This sends the file under the key "cover" rather than "file" to the same
                        // endpoint as Delete, and passes the request and both reloads, in that
                        // order, as one block to act.run.
                        TextButton({ act.run { Api.call("inv_photo_del", jo("id" to id, "cover" to file)); AdminData.load(); AppState.boot() } }) { Text("Set cover", fontSize = 11.sp) }
                    TextButton({ act.run { Api.call("inv_photo_del", jo("id" to id, "file" to file)); AdminData.load(); AppState.boot() } }) { Text("Delete", fontSize = 11.sp) }
                }
            }
        }
    }
}

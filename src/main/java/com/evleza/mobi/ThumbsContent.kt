/*
 * Shows the picked image URIs in a wrapping row of cropped, rounded 84dp thumbnails, each with a
 * Remove button below it. Thumbs supplies the FlowRow with 8dp spacing, and ThumbsContent adds one
 * column per URI inside that row's scope. A remove tap is only reported through onRemove; the list
 * is never changed here, so the caller must drop the URI to make the thumbnail disappear.
 */
package com.evleza.mobi

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.ThumbsContent(list: List<Uri>, onRemove: (Uri) -> Unit) {
    for (u in list) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            AsyncImage(
                model = u, contentDescription = null,
                modifier = Modifier.size(84.dp).clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
            // The lambda captures this loop's URI, so each button reports its own image.
            TextButton(onClick = { onRemove(u) }) {
                Txt("Remove", color = Brand.Muted, size = 12, top = 0, bot = 0)
            }
        }
    }
}

/** The wrapping row that holds the thumbnails. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Thumbs(list: List<Uri>, onRemove: (Uri) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { ThumbsContent(list, onRemove) }
}

/*
 * Shows each file as a 96 dp thumbnail with 12 dp rounded corners, cropped to fill. Every image
 * loads from the file endpoint URL that Api.url builds from the name, and none has a content
 * description.
 */
package com.evleza.mobi

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** Files attached to the request, shown as thumbnails. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.RequestFiles(files: List<String>) {
    for (f in files) AsyncImage(model = Api.url("api/file.php?f=$f"), contentDescription = null,
        modifier = Modifier.size(96.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
}

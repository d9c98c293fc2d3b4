/*
 * Shows each newly picked photo of an inventory form as a 90 dp rounded, cropped thumbnail with a
 * remove button beneath it.
 */
package com.evleza.mobi

import androidx.compose.foundation.layout.Column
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

@Composable
fun NewPhotoItems(f: InvForm) {
    f.newPhotos.forEach { uri ->
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            AsyncImage(
                uri, null,
                modifier = Modifier.size(90.dp).clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
            // Removes the uri from f.newPhotos, which photoParts also reads, so a removed photo is
            // no longer uploaded.
            TextButton(onClick = { f.newPhotos.remove(uri) }) { Text("✕ Remove", color = Brand.Red, fontSize = 12.5.sp) }
        }
    }
}

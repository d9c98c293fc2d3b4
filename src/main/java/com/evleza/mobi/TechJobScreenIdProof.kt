/*
 * Renders the seller ID-proof card for TechJobScreen by reading and writing the ID type, number
 * and photo states handed in by that screen. The camera launcher, camFor and camUri are shared
 * with the device-photo card, so a capture started here must be told apart from one started there.
 */
package com.evleza.mobi

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

// Tech job submission ID proof. Card content for TechJobScreen.
internal class TechJobScreenIdProof(private val idType: MutableState<String>, private val idNo: MutableState<String>, private val ctx: Context, private val camera: ManagedActivityResultLauncher<Uri, Boolean>, private val idPhoto: MutableState<Uri?>, private val camFor: MutableState<String>, private val camUri: MutableState<Uri?>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        H2("3. Seller ID proof")
        // Tapping a chip stores that label as the chosen ID type.
        Chips(listOf("Aadhaar", "PAN", "Driving licence", "Voter ID", "Passport"), idType.value) { idType.value = it }
        // Input longer than 20 characters is cut to its first 20.
        Field("ID number", idNo.value, { idNo.value = it.take(20) })
        // The preview only appears once a photo Uri has been stored; until then only the button
        // shows.
        idPhoto.value?.let {
            AsyncImage(it, "ID photo", modifier = Modifier.size(120.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
        }
        // The "id" tag sets this capture apart from the "photo" capture in the device card, which
        // uses the same launcher and camera state.
        GhostButton(if (idPhoto.value == null) "Take photo of ID" else "Retake ID photo", Modifier.fillMaxWidth()) { shoot(ctx, camera, camFor, camUri, "id") }
    }
}

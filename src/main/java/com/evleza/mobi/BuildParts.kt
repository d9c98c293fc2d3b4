/*
 * Turns the chosen photos and the optional ID photo into JPEG upload parts.
 */
package com.evleza.mobi

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun loadPhotoParts(photos: SnapshotStateList<Uri>, ctx: Context, idPhoto: MutableState<Uri?>): List<Part> {
    // A photo whose jpegBytes result is null is dropped, but file names keep the original index,
    // so names can skip numbers, for example photo0.jpg and photo2.jpg.
    val parts = photos.mapIndexed { i, uri -> jpegBytes(ctx, uri, 1400)?.let { jpegPart("photos[]", "photo$i.jpg", it) } }.filterNotNull().toMutableList()
    idPhoto.value?.let { uri -> jpegBytes(ctx, uri, 1600)?.let { parts.add(jpegPart("id_photo", "id.jpg", it)) } }
    return parts
}

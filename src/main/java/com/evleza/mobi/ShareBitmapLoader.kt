/*
 * load suspends while ShareCard.make builds the bitmap from the context, item and sold flag given
 * at construction.
 */
package com.evleza.mobi

import android.content.Context
import android.graphics.Bitmap
import org.json.JSONObject

/** Builds the share card bitmap for an item. */
class ShareBitmapLoader(
    private val context: Context,
    private val item: JSONObject,
    private val sold: Boolean,
) {
    suspend fun load(): Bitmap = ShareCard.make(context, item, sold)
}

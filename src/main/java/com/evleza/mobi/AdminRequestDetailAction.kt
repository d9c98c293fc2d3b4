package com.evleza.mobi

import android.content.Context
import org.json.JSONObject

/**
 * Holds the arguments so that delete_req runs only when this is invoked.
 */
class AdminRequestDetailAction(
    private val context: Context,
    private val first: JSONObject?,
    private val second: JSONObject?,
    private val firstText: String,
    private val secondText: String
) : () -> Unit {
    override fun invoke() {
        delete_req(context, first, second, firstText, secondText)
    }
}

/*
 * Packages a delete_req call as a no-argument function, so invoking it passes along the captured
 * request, tech, title and message.
 */
package com.evleza.mobi

import android.content.Context
import org.json.JSONObject

class AdminRequestDetailAction(
    private val context: Context,
    private val request: JSONObject?,
    private val tech: JSONObject?,
    private val title: String,
    private val message: String
) : () -> Unit {
    override fun invoke() {
        delete_req(context, request, tech, title, message)
    }
}

package com.evleza.mobi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

// Shared cache of the admin dataset.
object AdminData {
    var d by mutableStateOf<JSONObject?>(null)

    suspend fun load() {
        // A failed call throws before d changes.
        d = Api.call("admin_data")
    }

    fun reqs(): List<JSONObject> = objs(d?.optJSONArray("requests"))
    fun inv(): List<JSONObject> = objs(d?.optJSONArray("inventory"))
    fun techs(): List<JSONObject> = objs(d?.optJSONArray("techs"))
    /**
     * Gives 0 when nothing is loaded or the key is absent.
     */
    fun limit(): Long = d?.optLong("uploadLimit", 0) ?: 0
}

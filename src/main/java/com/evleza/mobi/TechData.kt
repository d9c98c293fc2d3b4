/*
 * Caches the tech_jobs response in Compose state so readers recompose after load(); list() and
 * checklist() read that cached object.
 */
package com.evleza.mobi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

object TechData {
    var jobs by mutableStateOf<JSONObject?>(null)
    suspend fun load() { jobs = Api.call("tech_jobs") }

    fun list(): List<JSONObject> = objs(jobs?.optJSONArray("jobs"))

    fun checklist(cat: String): List<String> {
        // Null when jobs is not loaded or cat is absent.
        val arr = jobs?.optJSONObject("checklist")?.optJSONArray(cat)
        return strs(arr)
    }
}

/*
 * Completes a job by reading the photo parts, building a JSON body from the form's state holders
 * and posting it as "job_complete". It then refreshes job data, and admin data when AppState.admin
 * is set. Because each step waits for the last, receipt turns true only after the call and the
 * reloads have returned.
 */
package com.evleza.mobi

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun techJobComplete(
    id: String,
    sig: SigState,
    type: String,
    photos: SnapshotStateList<Uri>,
    ctx: Context,
    idPhoto: MutableState<Uri?>,
    chk: SnapshotStateMap<String, String>,
    imei: MutableState<String>,
    idType: MutableState<String>,
    idNo: MutableState<String>,
    decl: MutableState<Boolean>,
    price: MutableState<String>,
    note: MutableState<String>,
    pay: MutableState<String>,
    ref: MutableState<String>,
    work: MutableState<String>,
    receipt: MutableState<Boolean>,
) {
    // The photos are read on the IO dispatcher, so the content access stays off the caller's
    // dispatcher.
    val parts = withContext(Dispatchers.IO) { loadPhotoParts(photos, ctx, idPhoto) }
    val body = jo(
        "id" to id,
        "imei" to imei.value,
        "checklist" to JSONObject().apply {
            // Each checklist entry is copied key for key into a nested object, so an empty map
            // sends {}.
            chk.forEach { (key, value) -> put(key, value) }
        },
        "id_type" to idType.value,
        "id_number" to idNo.value,
        "declaration" to decl.value,
        "final_price" to price.value,
        "price_note" to note.value,
        "pay_method" to pay.value,
        "pay_ref" to ref.value,
        "work_done" to work.value,
        "signature" to sig.png(),
    )
    // Photo parts are uploaded only for sell jobs
    Api.call("job_complete", body, if (type == "sell") parts else emptyList())
    // The reload runs after the call, so lists reflect the completed job.
    TechData.load()
    if (AppState.admin) AdminData.load()
    receipt.value = true
}

/*
 * Gives the technician a job list and a per-job completion form, both read from TechData. The list
 * and the job screen each reload on entry and share one retry path, and an empty string in err
 * means no error. TechJobForm keeps every input as its own Compose state, sends camera and gallery
 * results into the photo or ID slots, and hands the whole set to techJobComplete. Once receipt
 * becomes true the form is replaced by the receipt buttons.
 */
package com.evleza.mobi

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** Technician start screen: the jobs assigned to this technician (an admin sees every assigned one). */
@Composable
fun TechJobs() {
    // An Action is remembered for the screen; its busy flag and error handler serve both the first
    // load and the retry.
    val act = rememberAction()
    // A MutableState object rather than a delegate, so the helper functions can set it.
    val err = remember { mutableStateOf("") }
    // Every visit reloads the list, so new assignments and completed jobs show up.
    LaunchedEffect(Unit) { techJobsAction(act, err) }
    // Read on every recomposition, so the list follows TechData as it changes.
    val jobs = TechData.list()
    // The order of the branches matters: an error wins over the loading state, and an empty list
    // is only reported once jobs is not null.
    when {
        err.value.isNotEmpty() -> EmptyBox("Couldn't load jobs: ${err.value}", "Try again") { retryJobs(act, err) }
        TechData.jobs == null -> Loading()
        jobs.isEmpty() -> EmptyBox("No jobs assigned to you yet.")
        else -> Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            H1("My jobs")
            jobs.forEach { j ->
                val status = j.s("status")
                // A tap opens the job screen by id, and that screen finds the job again in
                // TechData.
                Box(Modifier.clickable { Nav.go(Scr.TJob(j.s("id"))) }) {
                    CardBox {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                H2(j.s("name"))
                                // TYPEN turns the type code into a word; an unknown code shows as
                                // blank.
                                Muted("${TYPEN[j.s("type")] ?: ""} · ${j.s("device")}")
                            }
                            Tag(status, statusColor(status))
                        }
                        // Buy jobs carry no visit date.
                        if (j.s("date").isNotEmpty()) Muted("${j.s("date")}, ${j.s("slot")}")
                    }
                }
            }
        }
    }
}

/** Clears the error, so the loading state shows again, and reloads the jobs. */
private fun retryJobs(act: Action, err: MutableState<String>) {
    // The retry is the same for the list and for the job screen, since both read TechData.
    err.value = ""
    act.run({ err.value = it }) { techJobsRetry() }
}

/** One job, looked up in TechData; the admin arrives here with TechData.jobs cleared. */
@Composable
fun TechJobScreen(id: String) {
    val act = rememberAction()
    val err = remember { mutableStateOf("") }
    // TechJobLoad is built from the shared action and error state, then run in the effect's
    // coroutine scope.
    LaunchedEffect(Unit) { TechJobLoad(act, err)(this) }
    // A job found in the current data is shown even if a reload failed, because the j branch comes
    // first.
    val j = TechData.list().firstOrNull { it.s("id") == id }
    when {
        j != null -> TechJobForm(id, j)
        // The retry reloads the job list, which is where this screen looks the job up.
        err.value.isNotEmpty() -> EmptyBox("Couldn't load the job: ${err.value}", "Try again") { retryJobs(act, err) }
        TechData.jobs == null -> Loading()
        else -> EmptyBox("Job not found.")
    }
}

@Composable
private fun TechJobForm(id: String, j: JSONObject) {
    // Passed to the contact, receipt and completion helpers, which need it to open apps and read
    // files.
    val ctx = LocalContext.current
    val act = rememberAction()
    var err by remember { mutableStateOf<String?>(null) }
    val type = j.s("type")
    val cat = j.s("cat")
    // Photos, checklist answers and the signature are only kept in memory until completion.
    val photos = remember { mutableStateListOf<Uri>() }
    val chk = remember { mutableStateMapOf<String, String>() }
    val sig = remember { SigState() }
    // These fields are keyed on the job id, so a different job starts with empty values.
    val idPhoto = remember(id) { mutableStateOf<Uri?>(null) }
    val imei = remember(id) { mutableStateOf("") }
    val idType = remember(id) { mutableStateOf("Aadhaar") }
    val idNo = remember(id) { mutableStateOf("") }
    val decl = remember(id) { mutableStateOf(false) }
    val price = remember(id) {
        // The agreed price is preferred, then the quote: with price 0 and quote 5000 the field
        // starts at 5000, and with both at 0 it starts empty.
        val p = if (j.n("price") > 0) j.n("price") else j.n("quote")
        mutableStateOf(if (p > 0) p.toString() else "")
    }
    val note = remember(id) { mutableStateOf("") }
    val pay = remember(id) { mutableStateOf("UPI") }
    val ref = remember(id) { mutableStateOf("") }
    val work = remember(id) { mutableStateOf("") }
    val receipt = remember(id) { mutableStateOf(false) }
    // shoot() remembers which card asked for the picture and where it is written.
    val camFor = remember(id) { mutableStateOf("") }
    val camUri = remember(id) { mutableStateOf<Uri?>(null) }
    // Both photo cards share this launcher; camFor decides whether a taken picture becomes the ID
    // photo or another device photo.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val u = camUri.value
        if (ok && u != null) { if (camFor.value == "id") idPhoto.value = u else photos.add(u) }
    }
    // Gallery picks fill the device photos only up to four: with three already held, choosing five
    // adds just the first.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { photos.addAll(it.take(4 - photos.size)) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        H1("${TYPEN[type] ?: ""}: ${j.s("device")}")
        CardBox {
            RequestDetailsSection(type, j)
            // The maps link is built only when there is an address, so visits without one get an
            // empty link.
            RequestContactSection(ctx, j, j.s("status"), if (j.s("address").isNotEmpty()) mapsLink(j.s("address"), j.s("pin")) else "")
        }
        val answers = strs(j.optJSONArray("answers"))
        // The customer's wizard answers get a card only when there are any.
        if (answers.isNotEmpty()) CardBox { with(TechJobAnswers(answers, type, j)) { invoke() } }
        if (receipt.value) {
            CardBox {
                H2("Job completed")
                Muted("The record is saved. Share the receipt with the customer.")
                // After completion only the receipt actions remain, and the inputs below are no
                // longer drawn.
                TechJobReceiptButtons(id, ctx, j)()
            }
        } else {
            // Sell and repair jobs get the category checklist; buy jobs skip it.
            if (type == "sell" || type == "repair") CardBox { with(TechJobChecklist(TechData.checklist(cat), chk)) { invoke() } }
            if (type == "sell") {
                // Only sell jobs collect device photos, the IMEI and the ID proof.
                CardBox { TechJobScreenPhotos(cat, imei, photos, ctx, camera, gallery, camFor, camUri)(this) }
                CardBox { TechJobScreenIdProof(idType, idNo, ctx, camera, idPhoto, camFor, camUri)(this) }
            }
            // Repair jobs record the work done instead.
            if (type == "repair") CardBox { TechJobScreenWorkDone(work)(this) }
            CardBox { PaymentSection(type, price, note, j, pay, ref) }
            CardBox { SignatureSection(type, sig, decl) }
            ErrorText(err)
            BlueButton("Complete job", Modifier.fillMaxWidth(), busy = act.busy) {
                // The signature is checked before the declaration, and only the first failing rule
                // is shown.
                err = when {
                    sig.empty -> "Ask the customer to sign."
                    type == "sell" && !decl.value -> "The customer must accept the declaration."
                    else -> null
                }
                if (err == null) act.run({ err = it }) {
                    // Every input state is handed over, including receipt, so the completion call
                    // gets the full form.
                    techJobComplete(id, sig, type, photos, ctx, idPhoto, chk, imei, idType, idNo, decl, price, note, pay, ref, work, receipt)
                }
            }
        }
    }
}

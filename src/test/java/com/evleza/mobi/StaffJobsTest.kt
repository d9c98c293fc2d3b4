/*
 * Drives MainActivity for the admin's and the technician's jobs against the stub server. start
 * prepares server state through api before launching: a customer's sell request and an admin
 * log-in. For technician tests it adds an assignment to T1 and a technician log-in. It also saves
 * the mode preference the app opens in and returns the activity with the request's id. Tests then
 * drive screens by text or push screens with Nav.go, answer file pickers through pick, and check
 * the stub's requests, items and techs, looking requests up by id through req.
 */
package com.evleza.mobi

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.evleza.mobi.UiDriver.api
import com.evleza.mobi.UiDriver.click
import com.evleza.mobi.UiDriver.customer
import com.evleza.mobi.UiDriver.has
import com.evleza.mobi.UiDriver.launch
import com.evleza.mobi.UiDriver.stub
import com.evleza.mobi.UiDriver.type
import com.evleza.mobi.UiDriver.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The admin's and the technician's jobs, from MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class StaffJobsTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    /** A customer's sell request, then the staff log-ins in the same session; [mode] is the saved mode. */
    private fun start(mode: String, email: String, tech: Boolean = false, more: () -> Unit = {}): Pair<Activity, String> {
        // id is filled inside the setup lambda, which launch runs before the activity starts.
        var id = ""
        val a = launch {
            customer(email, "Client $email")
            // A pickup sell request with one answer; the detail screen is later checked for that
            // answer.
            id = api("sell_create", "cat" to "mobile", "brand" to "Apple", "model" to "iPhone 13", "answers" to listOf("Body: Light marks"),
                "mode" to "pickup", "date" to "2026-12-20", "slot" to "12 PM - 2 PM").s("id")
            api("admin_login", "user" to "admin", "pass" to "stub-admin-pass")
            // For technician tests the admin assigns the request to T1, then the admin session
            // ends and the technician with this phone and PIN logs in.
            if (tech) { api("req_assign", "id" to id, "techId" to "T1"); api("admin_logout"); api("tech_login", "phone" to "9876543210", "pin" to "4321") }
            // commit writes synchronously, so the mode is stored before the activity is built.
            ctx.getSharedPreferences("app", 0).edit().putString("mode", mode).commit()
            // more runs last in setup, with the log-ins already in place.
            more()
        }.get()
        return a to id
    }

    /**
     * first throws if the request is gone, so call this only while the request exists.
     */
    private fun req(id: String) = stub.requests.first { it.s("id") == id }

    /** Answers the activity's last request for content with a file made here. */
    private fun pick(a: Activity, name: String, bytes: ByteArray) {
        // Writes the bytes to a cache file and returns its file URI as the result of the intent
        // the activity last started for a result. idle then lets the app handle it.
        val f = File(ctx.cacheDir, name).apply { writeBytes(bytes) }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        UiDriver.idle()
    }

    /**
     * An 8×8 bitmap compressed as JPEG at quality 90, giving real image bytes for photo pickers.
     */
    private fun jpeg() = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    @Test fun dashboardCountsRequestsAndOpensThem() {
        start("ADMIN", "dash@gmail.com")
        waitFor { has("Dashboard") }
        // The count is read from the stub, so the label matches however many sell requests exist
        // when the dashboard loads.
        val sells = stub.requests.count { it.s("type") == "sell" }
        click("Sell requests: $sells")
        waitFor { Nav.top == Scr.AReqs("sell") && has("Sell: Apple iPhone 13") }
    }

    @Test fun requestListSwitchesTypeAndOpensADetail() {
        val (_, id) = start("ADMIN", "list@gmail.com")
        waitFor { has("Dashboard") }
        click("Requests"); waitFor { has("Requests") }
        // The type tabs change the screen argument of the request list.
        click("Repair"); assertEquals(Scr.AReqs("repair"), Nav.top)
        click("Sell"); waitFor { has(id) }
        click(id); waitFor { has("Admin notes") }
        assertEquals(Scr.AReq(id), Nav.top)
    }

    @Test fun requestDetailAssignsUpdatesAndDeletes() {
        val (_, id) = start("ADMIN", "detail@gmail.com")
        waitFor { has("Dashboard") }
        Nav.go(Scr.AReq(id)); waitFor { has("Admin notes") }
        assertTrue(has("WhatsApp update") && has("Body: Light marks"))
        // The technician is chosen from a dropdown. The request must then carry techId T1, and the
        // detail must offer the job message for that technician.
        click("On my own"); click("Ravi Kumar (MVP Colony)")
        waitFor { req(id).s("techId") == "T1" && has("Send job to Ravi Kumar on WhatsApp") }
        // A status button saves at once and confirms with a toast.
        click("Reached"); waitFor { ShadowToast.getTextOfLatestToast() == "Status updated" }
        assertEquals("Reached", req(id).s("status"))
        type("Admin notes", "Bring the box"); click("Save notes"); waitFor { req(id).s("notes") == "Bring the box" }
        click("Delete request")
        // Delete asks in an AlertDialog; only its positive button removes the request, after which
        // the screen returns to the dashboard.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { stub.requests.none { it.s("id") == id } && Nav.top == Scr.ADash }
    }

    @Test fun stockItemIsAddedWithPhotoAndVideoAfterTheUnsavedGuard() {
        val (a, _) = start("ADMIN", "stock@gmail.com")
        waitFor { has("Dashboard") }
        click("Stock"); waitFor { has("Add item") }
        click("Add item"); waitFor { has("Add to store") }
        type("Brand", "Google"); type("Name", "Pixel 7"); type("Price", "21999")
        // The edited fields make Back raise the discard guard, and Keep editing stays on the form.
        UiDriver.click("Back"); waitFor { has("Discard changes?") }
        click("Keep editing")
        // Each picker starts an activity for a result, which pick answers with a file made here.
        click("Add photos"); pick(a, "p.jpg", jpeg())
        // The video bytes only need to exist: 2048 bytes counting up.
        click("Pick video"); pick(a, "v.mp4", ByteArray(2048) { it.toByte() })
        click("Add to store"); waitFor { Nav.top == Scr.AInv && has("Google Pixel 7") }
        val x = stub.items.first { it.s("name") == "Pixel 7" }
        // The price is stored as a number, with one photo, and the stored video link ends in .mp4.
        assertEquals(21999, x.n("price")); assertEquals(1, x.getJSONArray("photos").length()); assertTrue(x.s("video").endsWith(".mp4"))
    }

    @Test fun shareScreenSharesTheCardAndTheVideo() {
        var id = ""
        val (a, _) = start("ADMIN", "share@gmail.com") {
            // Adds a stock item with a video part through a multipart Api.call inside setup,
            // before the activity starts.
            id = runBlocking {
                Api.call("inv_add", JSONObject().put("cat", "mobile").put("brand", "Nokia").put("name", "G42").put("price", 9999).put("price_mode", "show"),
                    listOf(Part("video", "video.mp4", ByteArray(1024).toRequestBody()))).s("id")
            }
            // The same item again, its video's link carrying a query string.
            val x = stub.items.first { it.s("id") == id }
            // Copies x by re-parsing its text, so changing the id and the video leaves the
            // original item as it was.
            stub.items += JSONObject(x.toString()).put("id", "Q$id").put("video", x.s("video") + "?v=2")
        }
        waitFor { has("Dashboard") }
        // The card image and the button both read "Share image" once the card is drawn.
        fun open(item: String) { Nav.go(Scr.AShare(item, false)); waitFor { UiDriver.texts().count { it == "Share image" } == 2 } }
        // Each video share must start a chooser whose inner intent has type video/mp4. The started
        // intent is then consumed, so the next check sees a fresh one.
        fun sharesMp4() {
            click("Share video")
            waitFor { shadowOf(a).peekNextStartedActivity()?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.type == "video/mp4" }
            shadowOf(a).nextStartedActivity
        }
        open(id)
        click("Share image")
        // Image sharing goes through a chooser wrapping a JPEG send intent.
        waitFor { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", send.type)
        // The caption is also put on the clipboard, starting with the bold device title.
        assertTrue((ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.startsWith("📱 *Nokia G42*"))
        sharesMp4()
        // The copy's link ends in a query string, yet the shared type must still be video/mp4.
        open("Q$id"); sharesMp4()
    }

    @Test fun teamAddsATechnicianWhoCanLogIn() {
        start("ADMIN", "team@gmail.com")
        waitFor { has("Dashboard") }
        click("Team"); waitFor { has("Add a technician") }
        // Fills every field of the technician form before adding.
        type("Name", "Sita Devi"); type("Mobile number", "9000011111"); type("Area", "Gajuwaka"); type("PIN", "2468")
        click("Add technician"); waitFor { has("Sita Devi") }
        assertEquals("Gajuwaka", stub.techs.first { it.s("name") == "Sita Devi" }.s("area"))
        // The new technician's phone and PIN log in through the server.
        assertEquals("Sita Devi", api("tech_login", "phone" to "9000011111", "pin" to "2468").getJSONObject("tech").s("name"))
    }

    @Test fun technicianSeesAssignedJobs() {
        val (_, id) = start("TECH", "jobs@gmail.com", tech = true)
        // Technician mode opens on My jobs, which lists the assigned request under the customer
        // name set in start.
        waitFor { has("My jobs") && has("Client jobs@gmail.com") }
        // Opening the job shows its checklist, starting with the first check.
        click("Client jobs@gmail.com"); waitFor { Nav.top == Scr.TJob(id) && has("1. Check every function") }
    }

    @Test fun technicianCompletesASellJobWithChecklistPhotoAndSignature() {
        val (a, id) = start("TECH", "done@gmail.com", tech = true)
        waitFor { has("My jobs") }
        Nav.go(Scr.TJob(id)); waitFor { has("Complete job") }
        // Sets every checklist entry to ok; Cameras is checked below.
        click("Mark all OK")
        // The IMEI field shows a validity note as the number is typed; this number passes the Luhn
        // check tested in RulesTest.
        type("IMEI (dial *#06#)", "490154203237518"); assertTrue(has("Valid IMEI"))
        click("Gallery"); pick(a, "d.jpg", jpeg())
        // A 12-digit ID number and the final price.
        type("ID number", "1234 5678 9012"); type("Final price to pay the customer (₹)", "41000")
        // Completion checks come in order: the signature first, then the declaration.
        click("Complete job"); assertTrue(has("Ask the customer to sign."))
        // A drawn stroke fills the signature pad.
        UiDriver.swipe("Signature pad")
        click("Complete job"); assertTrue(has("The customer must accept the declaration."))
        // The declaration box is taken to be the last toggleable node and is clicked through its
        // semantics action.
        UiDriver.nodes().last { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!()
        click("Complete job"); waitFor { has("Job completed") }
        val r = req(id)
        // The job marks the request Paid, stores the final price as a string and sets the ID type
        // the test expects from a 12-digit number.
        assertEquals(listOf("Paid", "41000", "Aadhaar"), listOf(r.s("status"), r.s("finalPrice"), r.s("idType")))
        assertEquals("ok", r.getJSONObject("checklist").s("Cameras")); assertEquals(1, r.getJSONArray("photos").length())
        // The signature is sent as non-empty data.
        assertTrue(r.s("signature").isNotEmpty())
        // The completed job links to the receipt screen for this request.
        click("Open receipt"); assertEquals(Scr.Receipt(id), Nav.top)
    }
}

/*
 * Checks the rules beneath the screens without launching MainActivity: booking validation, phone
 * and IMEI checks, the sell wizard's answer state, navigation back handling, the one-at-a-time
 * Action runner, API error messages, the persisted cookie jar, share captions and share image
 * files. Tests call the app's objects directly. Robolectric supplies the application context and a
 * paused main looper, which the Action test idles by hand so queued coroutines run. Shared objects
 * such as SellFlow and Nav are set up at the start of the tests that use them, and the API test
 * restores the original client in finally.
 */
package com.evleza.mobi

import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The rules that the jobs rest on, tested below the screens. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test fun bookingErrorChecksInOrderAndOnlyPickupNeedsAddressAndPin() {
        val b = Booking()
        // Errors come one at a time in a fixed order: name, then a 10-digit phone, then address,
        // then the service area. Each step fills in just enough to reach the next error.
        assertEquals("Enter your name.", b.error())
        b.name = "Ravi"; b.phone = "12345"
        assertEquals("Enter a 10-digit mobile number.", b.error())
        b.phone = "9876543210"
        assertEquals("Enter the full address.", b.error())
        b.address = "12 Beach Road"; b.pin = "500001"
        // In the default mode a pin outside the served area fails. Store mode skips the address
        // and pin checks, and pickup passes with a served pin.
        assertTrue(b.error()!!.startsWith("Free visits are for Visakhapatnam"))
        b.mode = "store"; assertNull(b.error())
        b.mode = "pickup"; b.pin = "530017"; assertNull(b.error())
    }

    @Test fun phoneAndImeiChecks() {
        // A 10-digit number starting with 1 fails as well as a 9-digit one, so the check covers
        // more than length.
        assertTrue(validPhone("9876543210")); assertFalse(validPhone("1234567890")); assertFalse(validPhone("987654321"))
        // Luhn check on a 15-digit IMEI: changing only the check digit from 8 to 9 moves the digit
        // sum off a multiple of 10, so the check fails.
        assertTrue(luhn("490154203237518")); assertFalse(luhn("490154203237519"))
    }

    @Test fun sellFlowPickKeepsOrDropsLaterAnswers() {
        SellFlow.reset("mobile")
        // Seeds answers directly into v and multi, to see which of them pick keeps.
        SellFlow.v["brand"] = "Apple"; SellFlow.v["model"] = "iPhone 12"; SellFlow.multi["issues"] = listOf("None")
        // Picking the same brand again keeps the later answers, so the model stays.
        SellFlow.pick("brand", "Apple")
        assertEquals("iPhone 12", SellFlow.get("model"))
        assertEquals("Apple iPhone 12", SellFlow.devName())
        // A different brand drops the later answers: the model reads back as empty and the issues
        // list is removed.
        SellFlow.pick("brand", "Samsung")
        assertEquals("", SellFlow.get("model")); assertNull(SellFlow.multi["issues"])
        // An unknown key clears everything, even the category.
        SellFlow.clearAfter("nope")
        assertEquals("", SellFlow.get("cat"))
        SellFlow.reset()
        // Calling next once per visible step walks the whole wizard into the booking phase.
        repeat(SellFlow.visible().size) { SellFlow.next() }
        assertEquals("book", SellFlow.phase)
    }

    @Test fun navBackHonoursGuardAndRoot() {
        Nav.root(Scr.Home)
        // A stack holding only the root cannot go back, so back returns false.
        assertFalse(Nav.back())
        Nav.go(Scr.Buy); Nav.go(Scr.Item("I1"))
        var asked = 0
        // A guard that returns true is asked once; back reports true but the screen stays on the
        // item.
        Nav.guard = { asked++; true }
        assertTrue(Nav.back()); assertEquals(Scr.Item("I1"), Nav.top); assertEquals(1, asked)
        // forceBack pops without asking the guard.
        Nav.forceBack(); assertEquals(Scr.Buy, Nav.top)
        Nav.guard = { true }
        // replace swaps the top screen: Buy becomes Orders over Home.
        Nav.replace(Scr.Orders); assertEquals(listOf(Scr.Home, Scr.Orders), Nav.stack.toList())
        // root clears the stack down to one screen and drops the guard.
        Nav.root(Scr.ADash); assertNull(Nav.guard); assertEquals(listOf(Scr.ADash), Nav.stack.toList())
    }

    @Test fun actionDropsASecondCallWhileBusyAndReportsErrors() {
        val act = Action(ctx, MainScope())
        val gate = CompletableDeferred<Unit>()
        var runs = 0
        // The first run suspends on gate and keeps busy set; the second call arrives while busy
        // and never runs.
        act.run { runs++; gate.await() }
        act.run { runs++ }
        // The main looper is paused, so idle is needed for the launched coroutines to start.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, runs); assertTrue(act.busy)
        gate.complete(Unit); shadowOf(Looper.getMainLooper()).idle()
        assertFalse(act.busy)
        var err: String? = null
        // The first argument receives the message of an ApiError thrown inside the block.
        act.run({ err = it }) { throw ApiError("Coupon not valid.") }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Coupon not valid.", err)
    }

    @Test fun apiTurnsFailuresIntoReadableErrors() {
        Api.init(ctx)
        val real = Api.client
        // Swaps in a client whose interceptor answers every call with the given code and body, or
        // throws IOException when body is null. It returns the ApiError message from Api.call, or
        // null when the call succeeds.
        fun reply(code: Int, body: String?): String? {
            Api.client = real.newBuilder().addInterceptor { chain ->
                if (body == null) throw IOException("down")
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("x")
                    .body(body.toResponseBody("application/json".toMediaType())).build()
            }.build()
            return try { runBlocking { Api.call("boot") }; null } catch (e: ApiError) { e.message }
        }
        try {
            // Cases in order: no connection, a non-JSON 200, a 413, a JSON error field, a 500
            // without one, and a plain ok reply.
            assertEquals("No internet connection. Check your network and try again.", reply(200, null))
            assertEquals("Server sent a broken reply (HTTP 200).", reply(200, "<html>"))
            assertEquals("The upload is too large for the server.", reply(413, "Too large"))
            assertEquals("Wrong code.", reply(200, """{"error":"Wrong code."}"""))
            assertEquals("Server error 500", reply(500, "{}"))
            assertNull(reply(200, """{"ok":true}"""))
        } finally { Api.client = real }
    }

    @Test fun cookiesOutliveARestartUnlessSessionOrExpired() {
        val url = "https://shop.example/".toHttpUrl()
        val now = System.currentTimeMillis()
        fun cookie(name: String, expires: Long?) = Cookie.Builder().name(name).value("v").domain("shop.example").path("/")
            .apply { if (expires != null) expiresAt(expires) }.build()
        // One jar saves and a new jar reads, as after a restart. Only the cookie with a future
        // expiry survives; the session cookie without expiry and the expired one are dropped.
        PrefsCookieJar(ctx).saveFromResponse(url, listOf(cookie("sid", now + 60_000), cookie("tmp", null), cookie("old", now - 1000)))
        assertEquals(listOf("sid"), PrefsCookieJar(ctx).loadForRequest(url).map { it.name })
    }

    @Test fun shareCardTitleAndCaption() {
        val x = JSONObject("""{"id":"I7","brand":"Apple","name":"iPhone 12","storage":"128","grade":"Superb","battery":"88",
            "includes":["Charger"],"price":30000,"price_mode":"show","mrp":45000}""")
        // The title joins brand and name with the storage plus " GB".
        assertEquals("Apple iPhone 12 · 128 GB", ShareCard.title(x))
        val c = ShareCard.caption(x, false)
        assertTrue(c.startsWith("📱 *Apple iPhone 12 128 GB*"))
        assertTrue(c.contains("🔋 Battery health: 88%") && c.contains("📦 Comes with: Charger"))
        assertTrue(c.contains("💰 *Price: ₹30,000* (MRP ₹45,000)"))
        // The sold flag puts a sold-out banner before the device name.
        assertTrue(ShareCard.caption(x, true).startsWith("✅ *SOLD OUT* — Apple iPhone 12 128 GB"))
    }

    @Test fun shareImagesStayInTheShareFolder() = runBlocking {
        val b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // The file name carries the item id and a sold suffix.
        assertEquals("repairco-I7-sold.jpg", saveShareBitmap(ctx, "I7", true, b).name)
        // An id containing path segments must fail with IOException, so no file is written outside
        // the share folder.
        assertTrue(runCatching { saveShareBitmap(ctx, "../../x", false, b) }.exceptionOrNull() is IOException)
    }
}

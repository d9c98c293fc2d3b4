/*
 * Drives MainActivity end to end through UiDriver for each customer job: browsing stock, filtering
 * and sorting the buy grid, reserving, the sell wizard, booking a repair, orders with a receipt,
 * email-code login and staff log-ins. Each test calls launch first, which resets the app's shared
 * objects and runs its setup lambda before the activity starts. Server calls made there, such as
 * log-ins and new requests, are therefore already in the session the screens see. Tests then click
 * and type by visible text and wait on text, Nav.top or AppState, and check results against
 * stub.requests, stub.items and stub.customers.
 */
package com.evleza.mobi

import android.webkit.CookieManager
import com.evleza.mobi.UiDriver.api
import com.evleza.mobi.UiDriver.click
import com.evleza.mobi.UiDriver.customer
import com.evleza.mobi.UiDriver.has
import com.evleza.mobi.UiDriver.launch
import com.evleza.mobi.UiDriver.stub
import com.evleza.mobi.UiDriver.type
import com.evleza.mobi.UiDriver.waitFor
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The customer's jobs, from MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class CustomerJobsTest {
    /**
     * Idles until the home screen's stock heading shows; every test uses this as the point where
     * boot has finished.
     */
    private fun home() = waitFor { has("Checked devices in stock") }

    @Test fun homeListsStockAndOpensAnItem() {
        launch(); home()
        // Takes the first item of AppState.inventory and builds its expected title and price label
        // with itemTitle and priceLabel, so the check follows whatever the stub serves.
        val x = AppState.inventory.first()
        assertTrue(has(itemTitle(x)) && has(priceLabel(x)) && has("★ 4.8 from 120 reviews"))
        // A product name the home grid is expected not to show.
        assertFalse(has("OnePlus Buds Pro"))
        click(itemTitle(x))
        // Opening the card must push Scr.Item with this item's id and render its detail section.
        waitFor { Nav.top == Scr.Item(x.s("id")) && has("Comes with") }
    }

    @Test fun buyFiltersAndSortsTheGrid() {
        launch(); home()
        click("Buy"); waitFor { has("Buy a checked device") }
        // The category chip narrows the grid: an item with a hidden price shows and a phone
        // disappears.
        click("Watches")
        assertTrue(has("Apple Watch Series 7") && has("Call for price")); assertFalse(has("Samsung Galaxy S21"))
        click("All"); click("Price: high")
        val t = UiDriver.texts()
        // indexOf is -1 for a missing title, so the range 0 until the second index checks that
        // both titles are shown and that the higher-priced one comes first after the "Price: high"
        // sort.
        assertTrue(t.indexOf("Apple iPhone 12") in 0 until t.indexOf("Samsung Galaxy S21"))
        click("Apple iPhone 12"); waitFor { has("No scratches, original display.") }
    }

    @Test fun reserveAnItemWithCouponForDelivery() {
        // The customer logs in through the server before the activity starts, so the reserve form
        // opens already logged in.
        launch { customer("buyer@gmail.com") }; home()
        click("Buy"); click("Price: high"); click("Apple iPhone 12"); waitFor { has("Reserve it") }
        click("Home delivery")
        // Waits for the applied coupon's line before reserving, so the discount is in place when
        // Reserve is pressed.
        type("Coupon code", "SAVE300"); click("Apply"); waitFor { has("SAVE300: ₹300 off") }
        click("Reserve"); waitFor { has("My orders") }
        // The last recorded request is the one this reserve created; its mode follows the Home
        // delivery choice and its discount follows the coupon.
        val r = stub.requests.last()
        assertEquals(listOf("buy", "I101", "delivery", 300), listOf(r.s("type"), r.s("itemId"), r.s("mode"), r.n("discount")))
        // Reserving also marks the stock item as reserved on the stub.
        assertEquals("reserved", stub.items.first { it.s("id") == "I101" }.s("status"))
    }

    @Test fun sellWizardBooksAnInspection() {
        launch { customer("seller@gmail.com") }; home()
        // Sell is pressed twice, each time on the last clickable node showing "Sell"; the wizard's
        // first question appears only after both presses.
        click("Sell"); click("Sell")
        waitFor { has("What do you want to sell?") }
        // Answers the first page in wizard order: category, brand, model, storage, age, battery
        // and accessories. Each click must find its option already on screen.
        for (o in listOf("Mobile phone", "Apple", "iPhone 13", "128 GB", "1 to 2 years", "90% or more", "Charger")) click(o)
        // The second page's condition answers for screen, body and issues, then on to booking.
        click("Next"); click("Flawless"); click("Light marks"); click("No problems"); click("Next")
        waitFor { has("Book a free inspection") }
        type("Coupon code", "SELL500"); click("Apply"); waitFor { has("SELL500: ₹500 extra") }
        click("Book inspection"); waitFor { has("Inspection booked") }
        val r = stub.requests.last()
        assertTrue(has("Request id: ${r.s("id")}"))
        // The device name joins brand and model, and the bonus is the coupon's 500.
        assertEquals("Apple iPhone 13", r.s("device")); assertEquals(500, r.n("bonus"))
        // The answers keep wizard order: storage is sent bare, while every later answer carries a
        // label prefix such as "Age: " or "Has: ".
        assertEquals("[\"128 GB\",\"Age: 1 to 2 years\",\"Battery: 90% or more\",\"Has: Charger\",\"Screen: Flawless\",\"Body: Light marks\",\"Issues: No problems\"]",
            r.getJSONArray("answers").toString())
    }

    @Test fun repairIsBookedWithItsEstimate() {
        launch { customer("fixer@gmail.com") }; home()
        click("Repair"); click("Repair"); waitFor { has("Book a repair") }
        click("Choose brand"); click("Samsung"); click("Choose model"); click("Galaxy S22")
        click("Screen replacement"); click("Charging port")
        // The estimate for the two chosen repairs shows before booking and is sent as quote 3300.
        assertTrue(has("₹3,300"))
        click("Store visit"); click("Book repair"); waitFor { has("Repair booked") }
        val r = stub.requests.last()
        assertEquals(listOf("repair", "Samsung Galaxy S22", 3300, "store"), listOf(r.s("type"), r.s("device"), r.n("quote"), r.s("mode")))
    }

    @Test fun ordersShowTheCustomersRequestsAndAReceipt() {
        // The setup creates a store-visit sell request as the customer. It then logs in as admin
        // in the same session and sets that request's status to Paid, so Orders opens on an
        // existing, updated request.
        launch {
            customer("orders@gmail.com")
            val id = api("sell_create", "cat" to "mobile", "brand" to "OnePlus", "model" to "Nord CE 3", "mode" to "store", "date" to "2026-12-20", "slot" to "2 PM - 4 PM").s("id")
            api("admin_login", "user" to "admin", "pass" to "stub-admin-pass")
            api("req_update", "id" to id, "field" to "status", "value" to "Paid")
        }
        home(); click("Orders")
        waitFor { has("Sell: OnePlus Nord CE 3") }
        // Checks the status and the visit line as the orders card formats mode, date and slot.
        assertTrue(has("Paid") && has("Store visit · 2026-12-20, 2 PM - 4 PM"))
        click("Receipt")
        val web = findWebView()
        // The receipt opens in a WebView on the server's receipt page for an id starting with R.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith(stub.base + "api/receipt.php?id=R"))
        // The test expects the session cookie to be present in the WebView's CookieManager for the
        // server's base URL.
        assertTrue(CookieManager.getInstance().getCookie(stub.base).contains("sid="))
    }

    @Test fun gmailCodeLoginAsksForDetailsThenTheAccountLogsOut() {
        launch(); home()
        click("Account"); click("Log in with Gmail")
        // An address outside the required domain is rejected on the spot, before any code is sent.
        type("Gmail address", "meena@yahoo.com"); click("Send code")
        assertTrue(has("Use a valid Gmail address (ends with @gmail.com)."))
        type("Gmail address", "meena@gmail.com"); click("Send code")
        waitFor { has("Enter the code") }
        // stub.codeFor reads the code the stub issued for this address; the !! fails the test if
        // none was sent.
        type("6-digit code", stub.codeFor("meena@gmail.com")!!); click("Verify")
        waitFor { has("Used for visits, delivery and payment.") }
        // A new account is asked for details; saving must close that form and store the name in
        // the stub's customer record.
        type("Full name", "Meena"); type("Mobile number", "9988776655"); click("Save")
        waitFor { stub.customers["meena@gmail.com"]?.s("name") == "Meena" && !has("Used for visits, delivery and payment.") }
        click("Account"); assertTrue(has("Hi Meena"))
        // A fresh account has no requests.
        click("My orders"); waitFor { has("No orders yet.") }
        click("Account"); click("Log out")
        waitFor { has("Log in to see your orders.") }
    }

    @Test fun staffLogInToTheirModesAndOut() {
        launch(); home()
        click("Account"); click("Admin login")
        // A wrong password comes first, to see the error; the username stays typed for the retry.
        type("Username", "admin"); type("Password", "nope"); click("Log in")
        waitFor { has("Wrong user or password.") }
        type("Password", "stub-admin-pass"); click("Log in")
        waitFor { AppState.mode == Mode.ADMIN && has("Team") }
        click("Account"); click("Technician login")
        // The technician logs in while the admin session still holds, and the mode switches to
        // TECH.
        type("Mobile number", "9876543210"); type("PIN", "4321"); click("Log in")
        waitFor { AppState.mode == Mode.TECH && Nav.top == Scr.TJobs }
        // With both log-ins held, Account switches between the admin, customer and technician
        // views without logging out.
        click("Account"); click("Open admin"); assertEquals(Scr.ADash, Nav.top)
        click("Account"); click("Customer view"); assertEquals(Mode.CUSTOMER, AppState.mode)
        click("Account"); click("Open my jobs"); assertEquals(Mode.TECH, AppState.mode)
        // Each staff log-out is separate: the technician's returns to CUSTOMER mode and clears
        // AppState.tech, and the admin's clears AppState.admin.
        click("Account"); click("Technician log out"); waitFor { AppState.mode == Mode.CUSTOMER && AppState.tech == null }
        click("Account"); click("Admin log out"); waitFor { !AppState.admin }
        click("Account"); assertTrue(has("Admin login") && has("Technician login"))
    }

    /**
     * Searches every window's views until a WebView shows; waitFor returns only once found is set,
     * so the !! holds.
     */
    private fun findWebView(): WebView {
        var found: WebView? = null
        waitFor { found = UiDriver.views().filterIsInstance<WebView>().firstOrNull(); found != null }
        return found!!
    }
}

/*
 * Drives a sell flow in three phases kept in SellFlow: a question wizard, a booking form and a
 * done view. STEPS holds the questions, and each step builds its options when drawn from earlier
 * answers and AppState.models, so the brand list depends on the category and the model list on the
 * brand. SellWizard shows the step at SellFlow.step among the visible steps and stores answers
 * through SellFlow.pick or SellFlow.multi. SellBook then checks the shared Booking, asks for a
 * login if needed and submits it. BookingForm is also used for repair, and CouponBox takes its
 * request type as a parameter.
 */
package com.evleza.mobi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/** Visit slots; a new Booking picks SLOTS[1]. */
val SLOTS = listOf("10 AM - 12 PM", "12 PM - 2 PM", "2 PM - 4 PM", "4 PM - 6 PM", "6 PM - 8 PM")

/** The next seven days from today: the "yyyy-MM-dd" value the booking sends, and its label. */
fun nextDays(): List<Pair<String, String>> {
    // A single Calendar is advanced one day per item, so each day follows the one before it.
    val c = Calendar.getInstance()
    // Locale.US keeps the sent value in a fixed form and the labels in English, whatever the
    // device locale.
    val value = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val label = SimpleDateFormat("EEE d MMM", Locale.US)
    return (0 until 7).map { i ->
        val d = c.time
        c.add(Calendar.DAY_OF_MONTH, 1)
        // Only the first two entries get the words Today and Tomorrow; the rest use the weekday,
        // day and month pattern of label.
        value.format(d) to when (i) { 0 -> "Today"; 1 -> "Tomorrow"; else -> label.format(d) }
    }
}

// Boot's models of the chosen category, and the storages of the chosen model.
private fun catModels() = AppState.models.filter { it.s("cat") == SellFlow.get("cat") }
/**
 * Finds the first model whose category, brand and model all match the answers so far, and reads
 * its storage list.
 */
private fun storages() = strs(catModels().firstOrNull { it.s("brand") == SellFlow.get("brand") && it.s("model") == SellFlow.get("model") }?.optJSONArray("storage"))
/**
 * Earbuds skip the battery and screen steps, because both of those steps use this as their show
 * test.
 */
private fun hasScreen() = SellFlow.get("cat") == "mobile" || SellFlow.get("cat") == "watch"

/** The sell wizard's questions, one per key of SellFlow.KEYS. */
val STEPS = listOf(
    Step("cat", "What do you want to sell?", null, "one") {
        // These values are the category codes that hasScreen and the issues step compare against.
        listOf(Opt("mobile", "Mobile phone"), Opt("watch", "Smartwatch"), Opt("buds", "Earbuds"))
    },
    Step("brand", "Which brand?", "Pick it, or type it if it isn't listed.", "text", ph = "e.g. Samsung") {
        // distinct() lists a brand once even when it has several models in the category.
        catModels().map { it.s("brand") }.distinct().map { Opt(it) }
    },
    Step("model", "Which model?", "Pick it, or type it if it isn't listed.", "text", ph = "e.g. Galaxy S22") {
        // Depends on the brand answer, so a typed brand that no model carries gives no buttons and
        // leaves only the text field.
        catModels().filter { it.s("brand") == SellFlow.get("brand") }.map { Opt(it.s("model")) }
    },
    Step("storage", "How much storage?", null, "one", show = { storages().isNotEmpty() }) { storages().map { Opt(it) } },
    Step("age", "How old is it?", null, "one") {
        // The value and the label are the same string, so the stored answer is the text shown.
        listOf("Under 6 months", "6 to 12 months", "1 to 2 years", "Over 2 years").map { Opt(it) }
    },
    Step("battery", "Battery health?", "Settings > Battery shows it.", "one", show = ::hasScreen) {
        listOf("90% or more", "80 to 89%", "Below 80%", "Don't know").map { Opt(it) }
    },
    Step("acc", "What do you still have?", "Pick all that apply.", "multi") { listOf(Opt("Box"), Opt("Charger"), Opt("Bill")) },
    Step("screen", "Screen condition?", null, "one", show = ::hasScreen) {
        listOf(Opt("Flawless", s = "No scratches"), Opt("Minor scratches"), Opt("Cracked"))
    },
    Step("body", "Body condition?", null, "one") {
        listOf(Opt("Like new", s = "No marks"), Opt("Light marks"), Opt("Dents or cracks"))
    },
    Step("issues", "Any problems?", "Pick all that apply.", "multi") {
        // The issue list follows the category; any category other than buds or watch gets the
        // phone list.
        when (SellFlow.get("cat")) {
            "buds" -> listOf("One side silent", "Case not charging", "Mic")
            "watch" -> listOf("Touch", "Sensors", "Charging", "Buttons")
            else -> listOf("Touch", "Camera", "Speaker or mic", "Charging", "Buttons", "Face or fingerprint unlock")
        }.map { Opt(it) } + Opt("No problems", none = true)
    },
)

/**
 * The Column scrolls, so long option lists and the booking form fit on small screens.
 */
@Composable
fun SellScreen() {
    // Back steps through the wizard (and from the form to its last question) before it leaves.
    BackHandler(SellFlow.phase == "book" || (SellFlow.phase == "q" && SellFlow.step > 0)) {
        if (SellFlow.phase == "book") SellFlow.phase = "q"
        SellFlow.step -= 1
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Any phase other than q or book shows the done view, and its button calls
        // SellFlow.reset() to start over.
        when (SellFlow.phase) {
            "q" -> SellWizard()
            "book" -> SellBook()
            else -> DoneBox("Inspection booked", SellFlow.doneId, "Sell another device") { SellFlow.reset() }
        }
    }
}

@Composable
private fun SellWizard() {
    // SellFlow.step indexes this visible list, not STEPS, so hidden steps are left out of both the
    // position and the total in the step counter.
    val vis = SellFlow.visible()
    // If the step points past the visible list, nothing is drawn.
    val st = vis.getOrNull(SellFlow.step) ?: return
    val opts = st.opts()
    val sel = SellFlow.multi[st.key] ?: emptyList()
    // Keyed on the step key, so the typed text starts again from the stored answer each time the
    // step changes.
    var typed by remember(st.key) { mutableStateOf(SellFlow.get(st.key)) }
    var err by remember(st.key) { mutableStateOf<String?>(null) }
    Muted("Step ${SellFlow.step + 1} of ${vis.size}")
    H1(st.title)
    st.hint?.let { Muted(it) }
    for (o in opts) {
        // For a multi step the button is on when its value is in the saved list; otherwise it must
        // equal the single stored answer.
        val on = if (st.type == "multi") o.v in sel else SellFlow.get(st.key) == o.v
        OutlinedButton(
            onClick = {
                if (st.type != "multi") SellFlow.pick(st.key, o.v)
                // A "none" option stands alone; any other pick drops it.
                else SellFlow.multi[st.key] = when {
                    // Tapping a selected option removes it, e.g. with Touch and Camera picked,
                    // tapping Camera leaves only Touch.
                    o.v in sel -> sel - o.v
                    // With Touch picked, tapping No problems gives just No problems; tapping Touch
                    // again then removes No problems and gives Touch.
                    o.none -> listOf(o.v)
                    else -> sel - opts.filter { it.none }.map { it.v }.toSet() + o.v
                }
            },
            modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(if (on) 2.dp else 1.dp, if (on) Brand.Blue else Brand.Line),
        ) {
            SellWizardOutlinedLabel(o)
            // The weighted Spacer pushes the subtitle to the right edge of the button.
            o.s?.let { Spacer(Modifier.weight(1f)); Muted(it, 13) }
        }
    }
    if (st.type == "text") {
        Field("Or type it", typed, { typed = it }, placeholder = st.ph)
        ErrorText(err)
        BlueButton("Next", Modifier.fillMaxWidth()) {
            // The text is trimmed before it is counted, so spaces cannot make up the minimum
            // length.
            if (typed.trim().length < st.min) err = "Type at least ${st.min} letters."
            else SellFlow.pick(st.key, typed.trim())
        }
    }
    // Multi answers are saved on every tap, so Next only calls SellFlow.next(), even when nothing
    // is picked.
    if (st.type == "multi") BlueButton("Next", Modifier.fillMaxWidth()) { SellFlow.next() }
    // This matches the system back gesture, which also steps back only after the first step.
    if (SellFlow.step > 0) GhostButton("Back", Modifier.fillMaxWidth()) { SellFlow.step -= 1 }
}

@Composable
private fun SellBook() {
    val b = SellFlow.booking
    val act = rememberAction()
    var err by remember { mutableStateOf<String?>(null) }
    // Needs a logged-in customer; the login dialog goes on with this same submit.
    fun submit() {
        // The booking's own check runs first, and its message becomes the visible error.
        err = b.error()
        if (err != null) return
        // When the login finishes and calls submit again, the booking is checked once more before
        // anything is sent.
        if (AppState.me == null) { Dialogs.after = { submit() }; Dialogs.login = true; return }
        // A failed submit puts its message in err through the handler given to act.run.
        act.run({ err = it }) { submitSellBook(b) }
    }
    H1("Book a free inspection")
    Muted(SellFlow.devName())
    BookingForm(b, upi = true)
    // The coupon is held in SellFlow, so it stays applied while the user moves between the form
    // and the wizard.
    CouponBox("sell", SellFlow.coupon) { SellFlow.coupon = it }
    ErrorText(err)
    BlueButton("Book inspection", Modifier.fillMaxWidth(), busy = act.busy) { submit() }
}

/** The visit booking form of sell and repair: mode, date, slot and contact details. */
@Composable
fun BookingForm(b: Booking, upi: Boolean = false) {
    // LaunchedEffect(Unit) runs fill once when the form enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { b.fill() }
    // The days are worked out once, so the list does not shift while the form stays on screen.
    val days = remember { nextDays() }
    CardBox {
        Label("Where")
        Chips(listOf("pickup", "store"), b.mode, listOf("Free visit at my place", "Store visit")) { b.mode = it }
        Label("When")
        // Chips compare and store the yyyy-MM-dd value, and show the friendly label.
        Chips(days.map { it.first }, b.date, days.map { it.second }) { b.date = it }
        Chips(SLOTS, b.slot) { b.slot = it }
        Label("Your details")
        Field("Full name", b.name, { b.name = it })
        // Non-digits are dropped as they are typed and the number stops at 10 digits.
        Field("Mobile number", b.phone, { b.phone = it.filter(Char::isDigit).take(10) }, keyboardType = KeyboardType.Phone)
        // Only a visit needs the address.
        if (b.mode == "pickup") {
            Field("Address", b.address, { b.address = it }, singleLine = false, minLines = 2)
            Field("Landmark (optional)", b.landmark, { b.landmark = it })
            // The pincode keeps digits only, up to six.
            Field("Pincode", b.pin, { b.pin = it.filter(Char::isDigit).take(6) }, keyboardType = KeyboardType.Number)
        }
        // The UPI ID is trimmed on each change, so spaces cannot be entered.
        if (upi) Field("UPI ID for payment (optional)", b.upi, { b.upi = it.trim() })
    }
}

/** A coupon code checked by the server for [type]; the applied coupon goes to [onChange]. */
@Composable
fun CouponBox(type: String, coupon: JSONObject?, onChange: (JSONObject?) -> Unit) {
    // The code is local to this box and is trimmed on each keystroke.
    var code by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    val act = rememberAction()
    CardBox {
        Label("Coupon")
        if (coupon != null) {
            // A sell coupon is shown as extra money for the seller; any other type is shown as
            // money off.
            Txt("${coupon.s("code")}: ${rupee(coupon.n("amount"))} ${if (type == "sell") "extra" else "off"}")
            // Passing null removes the coupon, which brings the entry row back.
            GhostButton("Remove") { onChange(null) }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field("Coupon code", code, { code = it.trim() }, Modifier.weight(1f))
                // Apply is disabled while the code is empty or a check is running, so one request
                // runs at a time.
                GhostButton("Apply", enabled = code.isNotEmpty() && !act.busy) {
                    err = null
                    // The old error is cleared first. If the reply has no coupon object,
                    // optJSONObject gives null and onChange receives null.
                    act.run({ err = it }) { onChange(Api.call("coupon", jo("code" to code, "type" to type)).optJSONObject("coupon")) }
                }
            }
            ErrorText(err)
        }
    }
}

/** The done view of a booked request. */
@Composable
fun DoneBox(title: String, id: String, again: String, onAgain: () -> Unit) {
    // The request id is shown so the customer can refer to it.
    CardBox {
        H2(title)
        Txt("Request id: $id")
        Muted("We will call you to confirm the time.")
    }
    // Nav.root opens the orders screen via Nav.root rather than Nav.go.
    BlueButton("See my orders", Modifier.fillMaxWidth()) { Nav.root(Scr.Orders) }
    GhostButton(again, Modifier.fillMaxWidth(), onClick = onAgain)
}

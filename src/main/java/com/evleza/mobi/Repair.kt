package com.evleza.mobi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RepairScreen() {
    val f = RepairFlow
    val act = rememberAction()
    var err by remember { mutableStateOf<String?>(null) }
    // RepairFlow.issues holds the ids of the chosen repairs of AppState.repairs.
    fun toggle(id: Int) {
        if (id in f.issues) f.issues.remove(id) else f.issues.add(id)
        f.est = AppState.repairs.filter { it.n("id") in f.issues }.sumOf { it.n("price") }
    }
    // Needs a logged-in customer; the login dialog goes on with this same submit.
    fun submit() {
        err = when {
            f.model.isEmpty() -> "Choose your device."
            f.issues.isEmpty() -> "Pick what needs fixing."
            else -> f.booking.error()
        }
        if (err != null) return
        if (AppState.me == null) { Dialogs.after = { submit() }; Dialogs.login = true; return }
        act.run({ err = it }) {
            val b = f.booking
            b.saveProfile()
            val r = Api.call("repair_create", jo(
                "cat" to f.cat, "brand" to f.brand, "model" to f.model, "issues" to f.issues.toList(),
                "notes" to f.notes.trim(), "mode" to b.mode, "date" to b.date, "slot" to b.slot,
                "coupon" to f.coupon?.s("code").orEmpty()))
            f.doneId = r.s("id")
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (f.doneId.isNotEmpty()) {
            DoneBox("Repair booked", f.doneId, "Book another repair") {
                f.doneId = ""; f.issues.clear(); f.est = 0; f.notes = ""; f.coupon = null
            }
        } else {
            H1("Book a repair")
            CardBox {
                Label("Device")
                Chips(listOf("mobile", "watch", "buds"), f.cat, listOf("Mobile", "Watch", "Earbuds")) {
                    if (it != f.cat) { f.cat = it; f.brand = ""; f.model = ""; f.issues.clear(); f.est = 0 }
                }
                val models = AppState.models.filter { it.s("cat") == f.cat }
                SelectField("Brand", f.brand, models.map { it.s("brand") }.distinct().map { LabeledValue(it, it) }, "Choose brand") {
                    f.brand = it; f.model = ""
                }
                if (f.brand.isNotEmpty())
                    SelectField("Model", f.model, models.filter { it.s("brand") == f.brand }.map { LabeledValue(it.s("model"), it.s("model")) }, "Choose model") {
                        f.model = it
                    }
            }
            CardBox {
                Label("What needs fixing?")
                for (r in AppState.repairs.filter { it.s("cat") == f.cat }) {
                    val id = r.n("id")
                    Row(Modifier.fillMaxWidth().toggleable(id in f.issues, role = Role.Checkbox) { toggle(id) }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(id in f.issues, null)
                        Text(r.s("name"), Modifier.weight(1f), color = Brand.Ink)
                        Text(rupee(r.n("price")), fontWeight = FontWeight.Bold, color = Brand.Ink)
                    }
                }
                Field("Notes (optional)", f.notes, { f.notes = it }, singleLine = false, minLines = 2)
                KV("Estimate", rupee(f.est), last = true)
            }
            BookingForm(f.booking)
            CouponBox("repair", f.coupon) { f.coupon = it }
            ErrorText(err)
            BlueButton("Book repair", Modifier.fillMaxWidth(), busy = act.busy) { submit() }
        }
    }
}

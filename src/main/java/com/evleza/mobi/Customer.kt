package com.evleza.mobi

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.json.JSONObject

@Composable
fun HomeScreen() {
    val inv = AppState.inventory
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        H1("Sell, buy or repair your device")
        Muted("Free checks at your place or at our store.")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BlueButton("Sell", Modifier.weight(1f)) { SellFlow.reset(); Nav.root(Scr.Sell) }
            BlueButton("Buy", Modifier.weight(1f)) { Nav.root(Scr.Buy) }
            BlueButton("Repair", Modifier.weight(1f)) { Nav.root(Scr.Repair) }
        }
        H2("Checked devices in stock")
        if (inv.isEmpty()) Muted("New devices arrive every week.")
        else LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(inv.size, key = HomeItemKey({ it.s("id") }, inv), contentType = HomeItemsNullKey) {
                with(HomeItemContent(inv)) { Content(it) }
            }
        }
        AppState.reviews?.let { rv ->
            CardBox {
                H2("★ ${rv.optDouble("rating", 0.0)} from ${rv.n("count")} reviews")
                for (x in objs(rv.optJSONArray("items"))) {
                    Txt("${"★".repeat(x.n("stars"))} ${x.s("text")}")
                    Muted("- ${x.s("name")}", 13)
                }
            }
        }
    }
}

@Composable
fun BuyScreen() {
    val cat = remember { mutableStateOf("all") }
    val sort = remember { mutableStateOf("new") }
    val shown = AppState.inventory.filter { cat.value == "all" || it.s("cat") == cat.value }
    val list = when (sort.value) {
        "lo" -> shown.sortedBy { it.n("price") }
        "hi" -> shown.sortedByDescending { it.n("price") }
        else -> shown.sortedByDescending { it.s("created") }
    }
    LazyVerticalGrid(
        GridCells.Fixed(2), Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) { with(BuyFilters(cat, sort)) { Content() } }
        items(list.size, key = BuyItemKey({ it.s("id") }, list), contentType = BuyItemsNullKey) {
            with(BuyItemContent(list)) { Content(it) }
        }
        if (list.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { Muted("Nothing here right now. New devices arrive every week.") }
    }
}

@Composable
fun ItemScreen(id: String) {
    val ctx = LocalContext.current
    val act = rememberAction()
    val load = rememberAction()
    val mode = remember { mutableStateOf("store") }
    val exchange = remember { mutableStateOf("") }
    val coupon = remember { mutableStateOf<JSONObject?>(null) }
    var sells by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var err by remember { mutableStateOf<String?>(null) }
    // The customer's open sell requests can be traded in; a failed load only leaves the choice out.
    LaunchedEffect(AppState.me) {
        if (AppState.me != null) load.run({}) {
            sells = objs(Api.call("orders").optJSONArray("requests"))
                .filter { it.s("type") == "sell" && it.s("status") != "Paid" && it.s("status") != "Cancelled" }
        }
    }
    val x = AppState.inventory.firstOrNull { it.s("id") == id }
    if (x == null) {
        EmptyBox("This device is no longer listed.")
        return
    }
    // Reserving needs a logged-in customer with name, phone and address; the dialogs go on with it.
    fun reserve() {
        val me = AppState.me
        err = null
        when {
            me == null -> { Dialogs.after = { reserve() }; Dialogs.login = true }
            me.s("name").isBlank() || me.s("phone").isBlank() || me.s("address").isBlank() -> {
                Dialogs.after = { reserve() }; Dialogs.profileNeedsAddress = true; Dialogs.profile = true
            }
            else -> act.run({ err = it }) { submitPurchase(id, ctx, mode, exchange, coupon) }
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val images = strs(x.optJSONArray("images"))
        if (images.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
            for (p in images) AsyncImage(Api.url(p), null,
                Modifier.size(260.dp).clip(RoundedCornerShape(16.dp)).background(Brand.Soft), contentScale = ContentScale.Crop)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                H1(itemTitle(x))
                Muted(listOf(gb(x.s("storage")), x.s("color")).filter { it.isNotBlank() }.joinToString(" · "))
            }
            Tag(x.s("grade"), Brand.Mint)
        }
        Txt(priceLabel(x), Brand.Blue, size = 24)
        if (x.n("mrp") > 0) Muted("MRP ${rupee(x.n("mrp"))}")
        val details = listOf(
            "Battery health" to x.s("battery").takeIf { it.isNotBlank() }?.let { pct(it) },
            "Age" to x.s("age"), "Warranty" to x.s("warranty"),
        ).filter { !it.second.isNullOrBlank() }
        CardBox {
            Label("Details")
            details.forEachIndexed { i, (k, v) -> KV(k, v!!, last = i == details.size - 1) }
            if (x.s("description").isNotBlank()) Muted(x.s("description"))
        }
        CardBox {
            Label("Comes with")
            Txt(strs(x.optJSONArray("includes")).joinToString(", ").ifEmpty { "The device only" })
        }
        if (x.s("status") == "reserved") Muted("Another customer has reserved this device.")
        else {
            CardBox {
                H2("Reserve it")
                Chips(listOf("store", "delivery"), mode.value, listOf("Store pickup", "Home delivery")) { mode.value = it }
                if (sells.isNotEmpty()) {
                    Label("Exchange my device (optional)")
                    Chips(listOf("") + sells.map { it.s("id") }, exchange.value,
                        listOf("No exchange") + sells.map { "${it.s("device")} (${it.s("id")})" }) { exchange.value = it }
                }
            }
            CouponBox("buy", coupon.value) { coupon.value = it }
            ErrorText(err)
            BlueButton("Reserve", Modifier.fillMaxWidth(), busy = act.busy) { reserve() }
        }
    }
}

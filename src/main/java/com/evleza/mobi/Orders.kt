package com.evleza.mobi

import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject

/** The logged-in customer's requests, newest first; a closed one opens its receipt. */
@Composable
fun OrdersScreen() {
    if (AppState.me == null) {
        EmptyBox("Log in to see your orders.", "Log in") { Dialogs.login = true }
        return
    }
    val act = rememberAction()
    var list by remember { mutableStateOf<List<JSONObject>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    fun load() {
        err = null
        act.run({ err = it }) { list = objs(Api.call("orders").optJSONArray("requests")) }
    }
    LaunchedEffect(AppState.me) { load() }
    val l = list
    when {
        l == null && err != null -> EmptyBox("Couldn't load: $err", "Try again") { load() }
        l == null -> Loading()
        l.isEmpty() -> EmptyBox("No orders yet.")
        else -> Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            H1("My orders")
            for (r in l) {
                val status = r.s("status")
                CardBox {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            H2("${TYPEN[r.s("type")] ?: ""}: ${r.s("device")}")
                            Muted("${r.s("id")} · ${r.s("created")}", 13)
                        }
                        Tag(status, statusColor(status))
                    }
                    RequestDetailsSection(r.s("type"), r)
                    if (isClosed(status)) GhostButton("Receipt", Modifier.fillMaxWidth()) { Nav.go(Scr.Receipt(r.s("id"))) }
                }
            }
        }
    }
}

/** The server's receipt page, opened with this session's cookies. */
@Composable
fun ReceiptScreen(id: String) {
    AndroidView({ ctx ->
        val cm = CookieManager.getInstance()
        for ((k, v) in Api.cookies()) cm.setCookie(Api.BASE, "$k=$v")
        WebView(ctx).apply {
            webViewClient = WebViewClient()
            loadUrl(Api.url("api/receipt.php?id=$id"))
        }
    }, Modifier.fillMaxSize())
}

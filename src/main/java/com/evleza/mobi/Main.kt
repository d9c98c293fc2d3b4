/*
 * Builds the app's root Compose interface: a scaffold with a top bar, a bottom bar chosen by
 * AppState.mode, and a body that shows loading, a load failure with retry, or the screen on top of
 * Nav.stack. Screen maps each Scr variant to its composable. Dialogs are opened and closed only
 * through flags on Dialogs, and each dialog hands its submit work to rememberAction's run, which
 * also drives the busy state of the confirm buttons. The account dialog is the hub: it switches
 * modes and opens the login, profile and staff dialogs.
 */
package com.evleza.mobi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun App() {
    val ctx = LocalContext.current
    val act = rememberAction()
    // LaunchedEffect keyed on Unit starts loadApp once, on first composition, and a failure is
    // written to AppState.bootError. The retry button below re-runs the same call.
    LaunchedEffect(Unit) { act.run({ AppState.bootError = it }) { loadApp(ctx) } }

    // Back is intercepted only while there is more than one screen on the stack, so on the root
    // screen the system back action is left to the platform.
    BackHandler(enabled = Nav.stack.size > 1) { Nav.back() }

    Scaffold(topBar = { TopBar() }, bottomBar = { BottomBar() }, containerColor = Brand.Paper) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // The error branch is checked first, so an unloaded app with a boot error shows the
            // retry box rather than the spinner. Once AppState.loaded is true, bootError is no
            // longer consulted.
            when {
                !AppState.loaded && AppState.bootError != null ->
                    EmptyBox("Couldn't load: ${AppState.bootError}", "Try again") {
                        act.run({ AppState.bootError = it }) { loadApp(ctx) }
                    }
                !AppState.loaded -> Loading()
                else -> Screen(Nav.top)
            }
        }
    }

    // Each dialog is driven by its own flag, so nothing here stops two from being shown at once. A
    // dialog's remembered input is dropped when its flag turns off and it leaves composition.
    // Dialogs.staff holds the login kind rather than a boolean.
    if (Dialogs.login) LoginDialog()
    if (Dialogs.profile) ProfileDialog()
    if (Dialogs.account) AccountDialog()
    Dialogs.staff?.let { StaffLoginDialog(it) }
}

@Composable
fun Screen(s: Scr) {
    // Variants that carry data pass their id, type or sold value through to the screen. Every
    // other variant maps to a screen with no arguments.
    when (s) {
        is Scr.Home -> HomeScreen()
        is Scr.Sell -> SellScreen()
        is Scr.Buy -> BuyScreen()
        is Scr.Item -> ItemScreen(s.id)
        is Scr.Repair -> RepairScreen()
        is Scr.Orders -> OrdersScreen()
        is Scr.Receipt -> ReceiptScreen(s.id)
        is Scr.ADash -> AdminDashboard()
        is Scr.AReqs -> AdminRequests(s.type)
        is Scr.AReq -> AdminRequestDetailContent(s.id)
        is Scr.AInv -> AdminInventory()
        is Scr.AInvEdit -> AdminInventoryEdit(s.id)
        is Scr.AShare -> ShareScreen(s.id, s.sold)
        is Scr.ATeam -> AdminTeam()
        is Scr.TJobs -> TechJobs()
        is Scr.TJob -> TechJobScreen(s.id)
    }
}

// ─────────── Top bar ───────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBar() {
    TopAppBar(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Image(painterResource(R.drawable.logo_header), "Gadget Desk", Modifier.height(34.dp))
                // A tag marks the admin and technician modes; customers see only the logo.
                when (AppState.mode) {
                    Mode.ADMIN -> Tag("Admin", Brand.Ink)
                    Mode.TECH -> Tag("Technician", Brand.Mint)
                    else -> {}
                }
            }
        },
        navigationIcon = {
            if (Nav.stack.size > 1) IconButton(onClick = { Nav.back() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
        },
        actions = {
            IconButton(onClick = { Dialogs.account = true }) { Icon(Icons.Filled.AccountCircle, "Account") }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
    )
}

@Composable
fun BottomBar() {
    // This when has no else, so it must cover every Mode. The technician branch returns from the
    // composable before any NavigationBar is emitted.
    val tabs: List<Tab> = when (AppState.mode) {
        Mode.ADMIN -> listOf(
            Tab("Dashboard", Icons.Filled.Home, Scr.ADash),
            Tab("Requests", Icons.AutoMirrored.Filled.List, Scr.AReqs("sell")),
            Tab("Stock", Icons.Filled.ShoppingCart, Scr.AInv),
            Tab("Team", Icons.Filled.Person, Scr.ATeam),
        )
        // Technicians get no bottom bar.
        Mode.TECH -> return
        Mode.CUSTOMER -> listOf(
            Tab("Home", Icons.Filled.Home, Scr.Home),
            Tab("Sell", Icons.Filled.Add, Scr.Sell),
            Tab("Buy", Icons.Filled.ShoppingCart, Scr.Buy),
            Tab("Repair", Icons.Filled.Build, Scr.Repair),
            Tab("Orders", Icons.AutoMirrored.Filled.List, Scr.Orders),
        )
    }
    // Selection uses the bottom of the stack, the root, and compares classes only. For example, a
    // root of Scr.AReqs("buy") still highlights the Requests tab, whose screen is
    // Scr.AReqs("sell"), and a pushed detail screen keeps its root tab lit.
    val top = Nav.stack.firstOrNull()
    NavigationBar(containerColor = Color.White) {
        tabs.forEach { t ->
            val selected = top != null && top::class == t.scr::class
            // Choosing the Sell tab clears SellFlow first, so the sell flow starts from the
            // beginning each time. Nav.root then makes the tab's screen the new root.
            NavigationBarItem(
                selected = selected,
                onClick = {
                    if (t.scr is Scr.Sell) SellFlow.reset()
                    Nav.root(t.scr)
                },
                icon = { Icon(t.icon, t.label) },
                label = { Text(t.label) }
            )
        }
    }
}

// ─────────── Dialogs ───────────

@Composable
fun LoginDialog() {
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // sent switches the dialog between its two steps. It turns true only after sendCode returns,
    // because it is set after that call inside the same run block.
    var sent by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val act = rememberAction()

    AlertDialog(
        onDismissRequest = { Dialogs.login = false },
        title = { Text(if (sent) "Enter the code" else "Log in", fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (!sent) {
                    Muted("We send a 6-digit code to your Gmail to verify it's you.")
                    Field("Gmail address", email, { email = it.trim().lowercase() }, keyboardType = KeyboardType.Email, placeholder = "you@gmail.com")
                } else {
                    Muted("Sent to $email. Check Inbox and Spam.")
                    // Only digits are kept, capped at six, so pasted text such as "12-34 56"
                    // becomes "123456".
                    Field("6-digit code", code, { code = it.filter(Char::isDigit).take(6) }, keyboardType = KeyboardType.NumberPassword)
                }
                ErrorText(err)
            }
        },
        confirmButton = {
            BlueButton(if (sent) "Verify" else "Send code", busy = act.busy, onClick = {
                err = null
                if (!sent) {
                    // The address must match a Gmail-only pattern before sendCode is called. A
                    // failure shows a message and returns without starting the action.
                    if (!Regex("^[a-z0-9._%+-]+@gmail\\.com$").matches(email)) { err = "Use a valid Gmail address (ends with @gmail.com)."; return@BlueButton }
                    act.run({ err = it }) { sendCode(email); sent = true }
                } else {
                    // The length check is the only local guard on the code, since the input filter
                    // already allows digits only.
                    if (code.length != 6) { err = "Enter the 6-digit code."; return@BlueButton }
                    act.run({ err = it }) { verifyCode(email, code) }
                }
            })
        },
        dismissButton = {
            TextButton(onClick = { if (sent) { sent = false; code = "" } else Dialogs.login = false }) { Text(if (sent) "Back" else "Cancel") }
        }
    )
}

@Composable
fun ProfileDialog() {
    val me = AppState.me
    // The starting values are read from AppState.me once and kept by remember. Later changes to
    // AppState.me do not refill the fields while the dialog stays open.
    var name by remember { mutableStateOf(me?.s("name") ?: "") }
    var phone by remember { mutableStateOf(me?.s("phone") ?: "") }
    var address by remember { mutableStateOf(me?.s("address") ?: "") }
    var err by remember { mutableStateOf<String?>(null) }
    val act = rememberAction()

    AlertDialog(
        onDismissRequest = { Dialogs.profile = false },
        dismissButton = { TextButton(onClick = { Dialogs.profile = false }) { Text("Cancel") } },
        title = { Text("My details", fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Muted("Used for visits, delivery and payment.")
                Field("Full name", name, { name = it })
                // Input is cut to ten digits here, and validPhone makes the final check on save.
                Field("Mobile number", phone, { phone = it.filter(Char::isDigit).take(10) }, keyboardType = KeyboardType.Phone)
                Field("Address", address, { address = it }, singleLine = false, minLines = 2)
                ErrorText(err)
            }
        },
        confirmButton = {
            BlueButton("Save", busy = act.busy, onClick = {
                err = when {
                    // Checks run in order and the first failure becomes the message. The address
                    // is required, at eight or more trimmed characters, only when
                    // Dialogs.profileNeedsAddress is set.
                    name.trim().length < 2 -> "Enter your name."
                    !validPhone(phone) -> "Enter a 10-digit mobile number."
                    Dialogs.profileNeedsAddress && address.trim().length < 8 -> "Enter the address."
                    else -> null
                }
                if (err != null) return@BlueButton
                act.run({ err = it }) { saveProfile(name, phone, address) }
            })
        }
    )
}

@Composable
fun AccountDialog() {
    val ctx = LocalContext.current
    val act = rememberAction()
    val me = AppState.me
    // The title greets by name only when the name is not blank; otherwise it reads "Account".
    AlertDialog(
        onDismissRequest = { Dialogs.account = false },
        title = { Text(if (me != null && me.s("name").isNotBlank()) "Hi ${me.s("name")}" else "Account", fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (me != null) {
                    Muted(me.s("email"))
                    // Editing from here clears profileNeedsAddress, so the address is optional on
                    // this path.
                    GhostButton("Edit my details", Modifier.fillMaxWidth(), onClick = { Dialogs.account = false; Dialogs.profileNeedsAddress = false; Dialogs.profile = true })
                    // The mode is set to customer before Orders becomes the root, because orders
                    // live in the customer view.
                    GhostButton("My orders", Modifier.fillMaxWidth(), onClick = { Dialogs.account = false; AppState.setMode(ctx, Mode.CUSTOMER); Nav.root(Scr.Orders) })
                    // Log out runs without an error handler, so nothing in this dialog reports a
                    // failure.
                    GhostButton("Log out", Modifier.fillMaxWidth(), onClick = { act.run { logOut(ctx) } })
                } else {
                    BlueButton("Log in with Gmail", onClick = { Dialogs.account = false; Dialogs.login = true })
                }
                HorizontalDivider(Modifier.padding(vertical = 6.dp))
                Text("Staff", fontWeight = FontWeight.Bold)
                // "Customer view" is offered only from the admin or technician mode.
                if (AppState.mode != Mode.CUSTOMER)
                    GhostButton("Customer view", Modifier.fillMaxWidth(), onClick = { Dialogs.account = false; AppState.setMode(ctx, Mode.CUSTOMER) })
                // Admin and technician controls are independent. A session can hold both roles,
                // and each shows an open button only when that mode is not already active.
                if (AppState.admin) {
                    if (AppState.mode != Mode.ADMIN) GhostButton("Open admin", Modifier.fillMaxWidth(), onClick = { Dialogs.account = false; AppState.setMode(ctx, Mode.ADMIN) })
                    GhostButton("Admin log out", Modifier.fillMaxWidth(), onClick = { act.run { adminLogOut(ctx) } })
                } else GhostButton("Admin login", Modifier.fillMaxWidth(), onClick = { Dialogs.account = false; Dialogs.staff = "admin" })
                // When AppState.tech is null, the else branch sets Dialogs.staff to "tech", which
                // opens StaffLoginDialog as a technician login.
                if (AppState.tech != null) {
                    if (AppState.mode != Mode.TECH) GhostButton("Open my jobs", Modifier.fillMaxWidth(), onClick = { Dialogs.account = false; AppState.setMode(ctx, Mode.TECH) })
                    GhostButton("Technician log out", Modifier.fillMaxWidth(), onClick = { act.run { techLogOut(ctx) } })
                } else GhostButton("Technician login", Modifier.fillMaxWidth(), onClick = { Dialogs.account = false; Dialogs.staff = "tech" })
                // The version label is a fixed string.
                Muted("App version 1.0.7", size = 12)
            }
        },
        confirmButton = {}
    )
}

@Composable
fun StaffLoginDialog(kind: String) {
    val ctx = LocalContext.current
    var user by remember { mutableStateOf("") }; var pass by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }; val act = rememberAction()
    // Any kind other than "admin" gives the technician form, which uses a mobile number and a PIN.
    val admin = kind == "admin"
    AlertDialog(
        onDismissRequest = { Dialogs.staff = null },
        dismissButton = { TextButton(onClick = { Dialogs.staff = null }) { Text("Cancel") } },
        title = { Text(if (admin) "Admin login" else "Technician login", fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The admin username is trimmed, while the technician number is cut to ten digits
                // with no further local check. Both values go straight to staffLogin along with
                // the admin flag, and any error it raises is shown through err.
                if (admin) Field("Username", user, { user = it.trim() })
                else Field("Mobile number", user, { user = it.filter(Char::isDigit).take(10) }, keyboardType = KeyboardType.Phone)
                // Both modes mask the secret field, and the keyboard is numeric only for the
                // technician PIN.
                Field(if (admin) "Password" else "PIN", pass, { pass = it }, keyboardType = if (admin) KeyboardType.Password else KeyboardType.NumberPassword, password = true)
                ErrorText(err)
            }
        },
        confirmButton = {
            BlueButton("Log in", busy = act.busy, onClick = { act.run({ err = it }) { staffLogin(admin, ctx, user, pass) } })
        }
    )
}

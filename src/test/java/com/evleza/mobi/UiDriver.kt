package com.evleza.mobi

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stub.StubServer

/**
 * Test helper: starts MainActivity, reads and drives the Compose trees of its windows (dialogs
 * included) through the semantics API, and keeps the stub server on the port of evleza.base.
 */
object UiDriver {
    private var server: StubServer? = null

    /** The stub server on evleza.base's port (surefire sets it), started on first use. */
    val stub: StubServer
        get() = server ?: StubServer().start(URI(System.getProperty("evleza.base")).port).also { server = it }

    fun stubDown() { server?.stop(); server = null }

    /**
     * Starts MainActivity afresh: the app's objects outlive a test in Robolectric's sandbox, so
     * they and the session are reset first; [setup] runs before the start (e.g. [api] log-ins).
     */
    fun launch(setup: () -> Unit = {}): ActivityController<MainActivity> {
        Api::class.java.getDeclaredField("client").apply { isAccessible = true }.set(null, null)
        Api.init(ApplicationProvider.getApplicationContext())
        AppState.loaded = false; AppState.bootError = null; AppState.mode = Mode.CUSTOMER; Nav.root(Scr.Home)
        Dialogs.login = false; Dialogs.profile = false; Dialogs.account = false; Dialogs.staff = null; Dialogs.after = null
        AdminData.d = null; TechData.jobs = null; SellFlow.reset()
        setup()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    /** Calls the server directly, in this test's session. */
    fun api(action: String, vararg p: Pair<String, Any?>): JSONObject = runBlocking { Api.call(action, jo(*p)) }

    /** Logs [email] in as a customer with full details, through the server. */
    fun customer(email: String) {
        stub; api("send_code", "email" to email)
        api("verify_code", "email" to email, "code" to stub.codeFor(email))
        api("profile_save", "name" to "Asha Rao", "phone" to "9123456780", "address" to "4 Beach Road, Vizag", "pin" to "530017")
    }

    /** Draws a stroke with a finger across the element described as [desc]. */
    fun swipe(desc: String) {
        val (root, n) = roots().firstNotNullOf { r -> r.semanticsOwner.getAllSemanticsNodes(true).firstOrNull { desc in textsOf(it) }?.let { r to it } }
        val b = n.boundsInRoot; val t = SystemClock.uptimeMillis()
        fun send(action: Int, i: Int) = root.view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, b.left + 20 + i * 40, b.top + 20 + i * 15, 0))
        send(MotionEvent.ACTION_DOWN, 0); for (i in 1..5) send(MotionEvent.ACTION_MOVE, i); send(MotionEvent.ACTION_UP, 5)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Every view of every window: the activity's first, then dialogs and pop-ups. */
    fun views(): List<View> = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.flatMap { all(wm.getRootView(it)) } }

    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun roots() = views().filterIsInstance<ViewRootForTest>()

    fun nodes(): List<SemanticsNode> = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    fun textsOf(n: SemanticsNode): List<String> = n.config.let { c ->
        c.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } +
            c.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
            listOfNotNull(c.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text)
    }

    fun texts(): List<String> = nodes().flatMap(::textsOf)

    fun has(text: String) = texts().any { text in it }

    /** The last node with [action] that shows exactly [text]: dialogs come after the screen. */
    fun node(text: String, action: SemanticsPropertyKey<*>): SemanticsNode =
        nodes().lastOrNull { action in it.config && text in textsOf(it) } ?: throw AssertionError("No \"$text\" in ${texts()}")

    fun click(text: String) {
        node(text, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        node(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    /** Idles the main looper until [cond] holds; the app's calls run on Dispatchers.IO meanwhile. */
    fun waitFor(ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out; the screen shows ${texts()}")
            Thread.sleep(20)
        }
    }
}

package com.evleza.mobi

import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.ExperimentalComposeUiApi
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
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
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
        stub; setup(); unstick()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    /**
     * Robolectric drops the main looper's messages after each test, but Compose's dispatcher and
     * the Choreographer outlive the test in the sandbox, still waiting for theirs: unstick both.
     */
    private fun unstick() {
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
            AndroidUiDispatcher::class.java.getDeclaredField(f).apply { isAccessible = true }.setBoolean(d, false)
        Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }.setBoolean(Choreographer.getInstance(), false)
    }

    /** Calls the server directly, in this test's session. */
    fun api(action: String, vararg p: Pair<String, Any?>): JSONObject = runBlocking { Api.call(action, jo(*p)) }

    /** Logs [email] in as a customer with full details, through the server. */
    fun customer(email: String, name: String = "Asha Rao") {
        api("send_code", "email" to email)
        api("verify_code", "email" to email, "code" to stub.codeFor(email))
        api("profile_save", "name" to name, "phone" to "9123456780", "address" to "4 Beach Road, Vizag", "pin" to "530017")
    }

    /** Draws a stroke with a finger across the element described as [desc]. */
    fun swipe(desc: String) {
        fun find() = roots().firstNotNullOf { r -> r.semanticsOwner.getAllSemanticsNodes(true).firstOrNull { desc in textsOf(it) }?.let { r to it } }
        val far = find().second
        generateSequence(far) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config }
            ?.let { it.config[SemanticsActions.ScrollBy].action!!(0f, far.positionInRoot.y - 100f); idle() }
        val (root, n) = find()
        val b = n.positionInRoot; val t = SystemClock.uptimeMillis()
        fun send(action: Int, i: Int) {
            root.view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, b.x + 20 + i * 40, b.y + 20 + i * 15, 0)
                .apply { source = InputDevice.SOURCE_TOUCHSCREEN })
            idle()
        }
        send(MotionEvent.ACTION_DOWN, 0); for (i in 1..5) send(MotionEvent.ACTION_MOVE, i); send(MotionEvent.ACTION_UP, 5)
    }

    /** Runs the main looper's due tasks, at most 100 (an open pop-up asks for frames without end), then moves the clock 20 ms on. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 1..100) if (looper.isIdle) break else looper.runOneTask()
        ShadowSystemClock.advanceBy(Duration.ofMillis(20))
        roots().forEach { it.measureAndLayoutForTest() }
    }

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
    fun waitFor(ms: Long = 30_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out; the screen shows ${texts()}")
            Thread.sleep(20)
        }
    }
}

package com.evleza.mobi

import android.os.Looper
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
import java.net.URI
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

    /** Starts MainActivity afresh: the app's objects outlive a test in Robolectric's sandbox. */
    fun launch(): ActivityController<MainActivity> {
        AppState.loaded = false; AppState.bootError = null; Nav.root(Scr.Home)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    private fun composeRoot(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    /** Every semantics node of every window, the activity's first, then dialogs. */
    fun nodes(): List<SemanticsNode> = WindowManagerGlobal.getInstance().let { wm ->
        wm.viewRootNames.mapNotNull { composeRoot(wm.getRootView(it)) }
    }.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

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

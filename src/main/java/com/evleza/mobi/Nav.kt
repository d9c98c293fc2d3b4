package com.evleza.mobi

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

object Nav {
    // Back-stack model: go() pushes (so back retraces the journey), root() replaces the stack.
    val stack: SnapshotStateList<Scr> = mutableStateListOf(Scr.Home)
    /**
     * The stack is never empty through these functions, since every removal leaves a screen or is
     * followed by an add.
     */
    val top: Scr get() = stack.last()
    fun go(s: Scr) { stack.add(s) }
    /**
     * Clearing the guard stops a guard set by a dropped screen from swallowing back presses on the
     * new root.
     */
    fun root(s: Scr) { guard = null; stack.clear(); stack.add(s) }
    // Back-navigation interceptor: returning true swallows the back press.
    var guard: (() -> Boolean)? = null

    /** True when the back was handled (swallowed by the guard or popped); false at root. */
    fun back(): Boolean {
        if (guard?.invoke() == true) return true
        return if (stack.size > 1) { stack.removeAt(stack.size - 1); true } else false
    }

    /** Clears the interceptor, then pops anyway. */
    fun forceBack() { guard = null; if (stack.size > 1) stack.removeAt(stack.size - 1) }
    /**
     * Swaps the top screen without growing the stack; an empty stack just gets the push.
     */
    fun replace(s: Scr) { if (stack.isNotEmpty()) stack.removeAt(stack.size - 1); stack.add(s) }
}

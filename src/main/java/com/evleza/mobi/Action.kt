package com.evleza.mobi

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs suspend actions with a busy flag and a single place that turns
// failures into a message.
class Action(private val ctx: Context, private val scope: CoroutineScope) {
    var busy by mutableStateOf(false)

    // onError receives a human message; default shows a toast. Cancellation is
    // rethrown, never reported as an error.
    fun run(onError: ((String) -> Unit)? = null, block: suspend () -> Unit) {
        // A call made while another is still running is dropped, not queued.
        if (busy) return
        // Set before launch so a second call made before the coroutine starts is also dropped.
        busy = true
        scope.launch {
            try {
                block()
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                val msg = e.message ?: "Something went wrong. Try again."
                if (onError != null) onError(msg) else toast(ctx, msg)
            } finally {
                // Runs on success, failure and cancellation, so busy never stays stuck true.
                busy = false
            }
        }
    }
}

/*
 * Clears Nav.guard when a DisposableEffect leaves composition or restarts.
 */
package com.evleza.mobi

import androidx.compose.runtime.DisposableEffectResult

class GuardDisposer : DisposableEffectResult {
    override fun dispose() { Nav.guard = null }
}

/*
 * Runs the action with two callbacks: one stores error text, one reloads jobs.
 */
package com.evleza.mobi

import androidx.compose.runtime.MutableState

suspend fun techJobsAction(action: Action, err: MutableState<String>) {
    action.run({ err.value = it }, { techJobsLoad() })
}

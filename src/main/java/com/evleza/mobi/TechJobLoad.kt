package com.evleza.mobi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class TechJobLoad(private val act: Action, private val loadErr: MutableState<String>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Only fetch jobs when nothing has been loaded yet
        if (TechData.jobs == null) {
            // The first lambda receives a failure message and stores it in loadErr; once jobs is
            // set, later calls skip the load.
            act.run({ s -> loadErr.value = s }) { TechData.load() }
        }
    }
}

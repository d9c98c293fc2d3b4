package com.evleza.mobi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Simple modal state for the login / profile / account / staff dialogs. */
object Dialogs {
    var login by mutableStateOf(false)
    var profile by mutableStateOf(false)
    var profileNeedsAddress by mutableStateOf(false)
    var account by mutableStateOf(false)
    var staff by mutableStateOf<String?>(null)
    /**
     * Plain var, not observed state, so assigning it triggers no recomposition.
     */
    var after: (() -> Unit)? = null
}

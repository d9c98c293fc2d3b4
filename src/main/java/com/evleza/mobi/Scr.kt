/*
 * Defines a closed set of screens, using singletons for screens without arguments and data classes
 * for those carrying an id, type or sold flag.
 */
package com.evleza.mobi

// ============================================================================
// SCREENS
// ============================================================================
sealed class Scr {
    object Home : Scr(); object Repair : Scr(); object Sell : Scr(); object Buy : Scr(); object Orders : Scr()
    /**
     * Data-class screens with equal arguments compare equal, and a when over Scr can be
     * exhaustive.
     */
    data class Item(val id: String) : Scr(); data class Receipt(val id: String) : Scr(); data class AReqs(val type: String) : Scr()
    /**
     * AInvEdit accepts a null id as a valid value.
     */
    data class AReq(val id: String) : Scr(); data class AShare(val id: String, val sold: Boolean) : Scr(); data class AInvEdit(val id: String?) : Scr()
    object ATeam : Scr(); object ADash : Scr(); object AInv : Scr(); object TJobs : Scr(); data class TJob(val id: String) : Scr()
}

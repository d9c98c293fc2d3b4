/*
 * Names the app's fixed colour palette as Compose Color constants, so screens share one set of
 * values instead of repeating literals.
 */
package com.evleza.mobi

import androidx.compose.ui.graphics.Color

object Brand {
    val Blue = Color(0xFF2140E8)
    val Gold = Color(0xFFFFB400)
    val Coral = Color(0xFFFF4D6D)
    val Mint = Color(0xFF10C497)
    val Violet = Color(0xFF7B5CFF)
    val Ink = Color(0xFF14162B)
    val Paper = Color(0xFFF4F5FF)
    val Muted = Color(0xFF5B6080)
    val Line = Color(0xFFE2E4F4)
    val Soft = Color(0xFFE9ECFF)
    val GoldText = Color(0xFF1B1500)
    val Red = Color(0xFFE11D48)
}

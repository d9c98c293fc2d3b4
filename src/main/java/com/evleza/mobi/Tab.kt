/*
 * Bundles a tab's label and icon with its Scr value; compared structurally as a data class.
 */
package com.evleza.mobi

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Tab(val label: String, val icon: ImageVector, val scr: Scr)

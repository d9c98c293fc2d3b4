package com.evleza.mobi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Bold label shown inside a sell wizard option's outlined button. */
@Composable
internal fun RowScope.SellWizardOutlinedLabel(opt: Opt) {
  // Shows opt.l in bold Brand.Ink; the RowScope receiver restricts calls to inside a Row.
  Text(
    opt.l,
    fontWeight = FontWeight.Bold,
    color = Brand.Ink
  )
}

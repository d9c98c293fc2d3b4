/*
 * Renders the customer signature step of a form, with a checkbox bound to declState and a finger
 * signature pad drawing into sig. The value of type decides the heading numbering and whether the
 * declaration appears.
 */
package com.evleza.mobi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.SignatureSection(type: String, sig: SigState, declState: MutableState<Boolean>) {
    H2(if (type == "sell") "5. Customer signature" else "Customer signature")
    // Only sell shows the declaration, so on buy declState is never changed here.
    if (type == "sell") Row(verticalAlignment = Alignment.Top) {
        Checkbox(declState.value, { declState.value = it })
        Text("I am the lawful owner of this device. It is not stolen, lost, under finance or blocked. I have removed my accounts and agree to the final price.", fontSize = 14.sp)
    }
    Muted("Ask the customer to sign with a finger.", size = 13)
    // Clear acts on the same SigState that SignaturePad is given.
    SignaturePad(sig); TextButton(onClick = { sig.clear() }) { Text("Clear") }
}

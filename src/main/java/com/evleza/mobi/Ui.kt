/*
 * Holds the shared composables drawn in the Brand colours: text styles, buttons, fields, cards,
 * chips, a pick list and the signature pad. BlueButton and GoldButton both draw FilledButton, so
 * busy handling is the same for both. Chips draws the booking and enum choices, while SelectField
 * opens a list in place. SignaturePad writes strokes and its pixel size into a SigState for png()
 * to render later. isClosed and statusColor give each request status a colour, used by RequestRow
 * and the technician job list.
 */
package com.evleza.mobi

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject

// Shared UI pieces in the Brand colours.

@Composable
fun rememberAction(): Action {
    // The context and scope are read here because an Action needs both to run its work.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember with no keys keeps the first Action, with the context and scope of that first
    // composition.
    return remember { Action(ctx, scope) }
}

@Composable
fun Field(
    label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text, placeholder: String = "",
    singleLine: Boolean = true, minLines: Int = 1, password: Boolean = false,
) {
    // The caller's modifier is extended with fillMaxWidth, so every field spans its parent.
    OutlinedTextField(
        value, onChange, modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = if (placeholder.isEmpty()) null else ({ Text(placeholder) }),
        singleLine = singleLine, minLines = minLines,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // A disabled ghost button switches its text to the muted colour.
    OutlinedButton(onClick, modifier, enabled) { Text(text, color = if (enabled) Brand.Blue else Brand.Muted, fontWeight = FontWeight.Bold) }
}

// A busy button shows a spinner and is disabled, so it takes no click.
@Composable
private fun FilledButton(text: String, modifier: Modifier, busy: Boolean, bg: Color, fg: Color, onClick: () -> Unit) {
    // enabled = !busy is what blocks taps while work runs.
    Button(onClick, modifier, enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = bg, contentColor = fg)) {
        // The spinner uses the text colour so it shows on both the blue and the gold backgrounds.
        if (busy) { CircularProgressIndicator(Modifier.size(16.dp), color = fg, strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)) }
        Text(text, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun BlueButton(text: String, modifier: Modifier = Modifier, busy: Boolean = false, onClick: () -> Unit) =
    FilledButton(text, modifier, busy, Brand.Blue, Color.White, onClick)

/**
 * Here the busy flag is named loading, but it is passed to the same FilledButton rule.
 */
@Composable
fun GoldButton(text: String, modifier: Modifier = Modifier, loading: Boolean = false, onClick: () -> Unit) =
    FilledButton(text, modifier, loading, Brand.Gold, Brand.GoldText, onClick)

@Composable fun H1(text: String) = Text(text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = Brand.Ink)
@Composable fun H2(text: String) = Text(text, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Brand.Ink)
@Composable fun Label(text: String) = Text(text, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Brand.Muted)
@Composable fun Muted(text: String, size: Int = 14) = Text(text, fontSize = size.sp, color = Brand.Muted)

@Composable
fun Txt(text: String, color: Color = Brand.Ink, size: Int = 15, top: Int = 0, bot: Int = 0) =
    Text(text, Modifier.padding(top = top.dp, bottom = bot.dp), color = color, fontSize = size.sp)

@Composable
fun ErrorText(err: String?) {
    // A null error draws nothing, so callers can always place this.
    if (err != null) Text(err, color = Brand.Red, fontWeight = FontWeight.Bold)
}

@Composable
fun Loading() = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Brand.Blue) }

@Composable
fun EmptyBox(text: String, buttonText: String? = null, onClick: () -> Unit = {}) {
    // The message and the optional button are centred on the whole screen, both ways.
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        Muted(text)
        if (buttonText != null) BlueButton(buttonText, onClick = onClick)
    }
}

@Composable
fun Tag(text: String, color: Color) =
    Text(text, Modifier.background(color, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 3.dp),
        color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)

@Composable
fun CardBox(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), CardDefaults.cardColors(containerColor = Color.White)) {
        // The caller's content runs in a padded Column with 8 dp between items.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
fun KV(key: String, value: String, last: Boolean = false) {
    // The key takes 40% of the width and the value 60%.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(key, Modifier.weight(0.4f), color = Brand.Muted, fontSize = 14.sp)
        Text(value, Modifier.weight(0.6f), color = Brand.Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
    // Passing last = true leaves out the divider under the final row.
    if (!last) HorizontalDivider(color = Brand.Line)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Chips(values: List<String>, selected: String, labels: List<String> = values, onPick: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A missing label falls back to the value: with values a, b, c and labels A only, the
        // chips read A, b, c.
        values.forEachIndexed { i, v ->
            FilterChip(v == selected, { onPick(v) }, { Text(labels.getOrElse(i) { v }) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Brand.Blue, selectedLabelColor = Color.White))
        }
    }
}

@Composable
fun EnumRow(values: List<String>, value: String, onPick: (String) -> Unit) = Chips(values, value, onPick = onPick)

class LabeledValue(val label: String, val value: String)

/** A choice that opens its list in place; the placeholder stands for the empty value. */
@Composable
fun SelectField(label: String, value: String, options: List<LabeledValue>, placeholder: String = "", onPick: (String) -> Unit) {
    // Open or closed is held in this field alone and is not shared.
    var open by remember { mutableStateOf(false) }
    Column {
        Label(label)
        // The button shows the label of the matching option, or the placeholder when no option
        // matches.
        GhostButton(options.firstOrNull { it.value == value }?.label ?: placeholder, Modifier.fillMaxWidth()) { open = !open }
        // An entry with an empty value is put first, so picking the placeholder clears the choice;
        // any pick also closes the list.
        if (open) (listOf(LabeledValue(placeholder, "")) + options).forEach {
            TextButton({ open = false; onPick(it.value) }, Modifier.fillMaxWidth()) { Text(it.label, color = Brand.Ink) }
        }
    }
}

/** Records finger strokes into [sig] and its size into w and h, which png() draws. */
@Composable
fun SignaturePad(sig: SigState) {
    Box(
        Modifier.fillMaxWidth().height(180.dp).background(Color.White).border(1.dp, Brand.Line)
            .semantics { contentDescription = "Signature pad" }
            .onSizeChanged { sig.w = it.width; sig.h = it.height }
            .pointerInput(sig) {
                // Each drag starts a new stroke at its first point, and later moves are added to
                // the newest stroke.
                detectDragGestures(onDragStart = { sig.strokes.add(mutableStateListOf(it)) }) { change, _ ->
                    sig.strokes.lastOrNull()?.add(change.position)
                }
            }
            .drawBehind {
                // Lines join each point to the one before it, so a stroke with one point draws
                // nothing.
                for (s in sig.strokes) for (i in 1 until s.size) drawLine(Color.Black, s[i - 1], s[i], 5f, StrokeCap.Round)
            }
    )
}

/** A stock card: photo, title, grade and price. */
@Composable
fun ItemCard(item: JSONObject, modifier: Modifier = Modifier, onOpen: () -> Unit) {
    Card(modifier.clickable(onClick = onOpen), RoundedCornerShape(16.dp), CardDefaults.cardColors(containerColor = Color.White)) {
        // Only the first image is shown, through Api.url; with no images the model is null and the
        // Soft background fills the slot.
        AsyncImage(strs(item.optJSONArray("images")).firstOrNull()?.let { Api.url(it) }, null,
            Modifier.fillMaxWidth().height(140.dp).background(Brand.Soft), contentScale = ContentScale.Crop)
        Column(Modifier.padding(10.dp)) {
            // Long titles stop at two lines.
            Text(itemTitle(item), fontWeight = FontWeight.Bold, color = Brand.Ink, maxLines = 2)
            Muted("${item.s("grade")} condition", 12)
            Text(priceLabel(item), fontWeight = FontWeight.ExtraBold, color = Brand.Blue)
        }
    }
}

/** A request is closed once it is Paid (sell) or Completed (repair, buy). */
fun isClosed(status: String) = status == "Paid" || status == "Completed"

/** A request's status colour: closed mint, cancelled grey, open blue. */
fun statusColor(status: String) = if (isClosed(status)) Brand.Mint else if (status == "Cancelled") Brand.Muted else Brand.Blue

/** A row of the admin request list; a tap opens the request. */
@Composable
fun RequestRow(r: JSONObject) {
    val status = r.s("status")
    Box(Modifier.clickable { Nav.go(Scr.AReq(r.s("id"))) }) {
        CardBox {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // An unknown type code is shown as it is, while the job list shows blank.
                    Text("${TYPEN[r.s("type")] ?: r.s("type")}: ${r.s("device")}", fontWeight = FontWeight.Bold, color = Brand.Ink)
                    Muted("${r.s("name")} · ${r.s("date")} ${r.s("slot")}", 13)
                    // The request id is shown under the name, date and slot line.
                    Muted(r.s("id"), 12)
                }
                Tag(status, statusColor(status))
            }
        }
    }
}

/** A thumbnail of one stored file, as RequestFiles shows them. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.photoTiles(name: String) = RequestFiles(listOf(name))

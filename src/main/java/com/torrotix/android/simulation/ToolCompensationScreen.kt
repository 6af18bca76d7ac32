/*
 * Builds a full-screen editor for a tool compensation table. The editor works on a local draft
 * copy of the given entries and hands that copy to onSave only when the user confirms.
 * ToolCompensationScreen holds the state: the draft list, which entry's menu or tip-direction
 * dialog is open, and whether the leave-confirmation is showing. It passes these state holders to
 * ToolCompensationScreenContent, which renders the table. The helpers below it draw fixed-size
 * table cells, pick a CncSystem from two flags, and convert compensation numbers between Double
 * and text.
 */
package com.torrotix.android.simulation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.torrotix.android.AppLanguage
import com.torrotix.android.parser.contract.CncSystem
import com.torrotix.android.text
import com.torrotix.android.ui.CncColors
import java.util.Locale

/**
 * Edits stay in the draft until the confirmation dialog's save button passes a snapshot to onSave.
 * Closing through the back gesture while the draft differs from entries opens that dialog instead
 * of closing at once.
 */
@Composable
fun ToolCompensationScreen(
    language: AppLanguage,
    entries: List<ToolCompensationEntry>,
    onSave: (List<ToolCompensationEntry>) -> Unit,
    onClose: () -> Unit,
) {
    // The draft is keyed on entries, so a new entries list throws away the current draft and
    // starts again from a fresh copy.
    val draft = remember(entries) { mutableStateListOf<ToolCompensationEntry>().also { it.addAll(entries) } }
    val systemMenuEntryId = remember { mutableStateOf<String?>(null) }
    val machiningMenuEntryId = remember { mutableStateOf<String?>(null) }
    val tipDirectionEntryIdState = remember { mutableStateOf<String?>(null) }
    var tipDirectionEntryId by tipDirectionEntryIdState
    val confirmingDoneState = remember { mutableStateOf(false) }
    var confirmingDone by confirmingDoneState
    // Compares a snapshot of the draft with entries element by element. Editing a value and then
    // typing it back makes dirty false again.
    val dirty = draft.toList() != entries

    // Ask before leaving when the draft has unsaved edits.
    fun finish() {
        if (dirty) confirmingDone = true else onClose()
    }

    BackHandler {
        finish()
    }

    Surface(modifier = Modifier.fillMaxSize(), color = CncColors.canvas) {
        // The state holders are passed themselves, not their values, so the content can open the
        // menus and the tip-direction dialog by setting them.
        ToolCompensationScreenContent(language, draft, dirty, onClose, confirmingDoneState, systemMenuEntryId, machiningMenuEntryId, tipDirectionEntryIdState).Content()
    }

    if (confirmingDone) {
        AlertDialog(
            onDismissRequest = { confirmingDone = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onSave(draft.toList())
                        confirmingDone = false
                        onClose()
                    },
                ) {
                    SaveButtonLabel(language)
                }
            },
            dismissButton = {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel only hides the dialog, so the user keeps editing with the draft
                    // unchanged.
                    TextButton(
                        onClick = { confirmingDone = false },
                    ) {
                        CancelButtonLabel(language)
                    }
                    // Discard closes without calling onSave, and the draft's edits are dropped.
                    TextButton(
                        onClick = {
                            confirmingDone = false
                            onClose()
                        },
                    ) {
                        DiscardButtonLabel(language)
                    }
                }
            },
            title = { Text(text(language, "Save Tool Compensation?", "保存刀具补偿？")) },
            text = { Text(text(language, "The compensation table has unsaved changes.", "刀具补偿表包含尚未保存的更改。")) },
        )
    }

    // The index is -1 when no id is set or when the id matches no entry, for example after that
    // entry was removed. Either way no dialog is shown.
    val tipEntryIndex = draft.indexOfFirst { it.id == tipDirectionEntryId }
    if (tipEntryIndex >= 0) {
        val tipEntry = draft[tipEntryIndex]
        AlertDialog(
            onDismissRequest = { tipDirectionEntryId = null },
            confirmButton = {
                TextButton(onClick = { tipDirectionEntryId = null }) { CloseButtonLabel(language) }
            },
            title = { Text(text(language, "Lathe Tool-Tip Direction", "车刀假想刀尖方向")) },
            text = {
                TipDirectionContent(
                    language = language,
                    draft = draft,
                    entryIndex = tipEntryIndex,
                    entry = tipEntry,
                    setTipDirectionEntryId = { tipDirectionEntryId = it },
                )
            },
        )
    }
}

/**
 * Header cells are 38dp high, while body cells are 52dp. Columns line up only when callers pass
 * the same width for a header and its body cells.
 */
@Composable
internal fun CompensationHeader(text: String, width: Dp) {
    Box(
        modifier = Modifier
            .width(width)
            .height(38.dp)
            .background(CncColors.surface)
            .border(0.5.dp, CncColors.border),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Draws a fixed-size bordered box on the canvas colour that centres whatever content it is given.
 */
@Composable
internal fun CompensationCell(width: Dp, content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .width(width)
            .height(52.dp)
            .background(CncColors.canvas)
            .border(0.5.dp, CncColors.border),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

@Composable
internal fun CompensationTextCell(
    value: String,
    width: Dp,
    isInteger: Boolean,
    onCommit: (String) -> Unit,
) {
    CompensationCell(width) {
        // The text field's own text is set from value only when the cell first appears. Afterwards
        // it changes only through typing.
        var draft by remember { mutableStateOf(value) }
        BasicTextField(
            value = draft,
            onValueChange = { newValue ->
                draft = if (isInteger) {
                    // Integer cells keep digits only, so typing "-1.5" leaves "15". Every
                    // keystroke commits the filtered text straight away.
                    newValue.filter { it.isDigit() }
                } else {
                    // Decimal cells keep digits, '.', ',' and '-'. So "1a,5" becomes "1,5", and a
                    // lone "-" can also be committed.
                    newValue.filter { it.isDigit() || it == '.' || it == ',' || it == '-' }
                }
                onCommit(draft)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 10.dp),
            textStyle = MaterialTheme.typography.bodyMedium.copy(
                color = Color.Black,
                textAlign = TextAlign.Center,
            ),
            singleLine = true,
        )
    }
}

/**
 * Siemens is checked before Fanuc, and turning decides between the turning and milling variants.
 * For example, (false, true) gives FANUC_TURNING.
 */
internal fun systemType(siemens: Boolean, turning: Boolean): CncSystem =
    when {
        siemens && turning -> CncSystem.SIEMENS_TURNING
        siemens -> CncSystem.SIEMENS_MILLING
        turning -> CncSystem.FANUC_TURNING
        else -> CncSystem.FANUC_MILLING
    }

/**
 * Whole values print without a decimal point, so 2.0 becomes "2". Other values print with twelve
 * decimals and lose trailing zeros, so 0.125 becomes "0.125". Locale.US keeps '.' as the
 * separator.
 */
internal fun formatCompensationNumber(value: Double): String =
    if (value == value.toLong().toDouble()) {
        value.toLong().toString()
    } else {
        // The second trim removes a dot left bare by the first. For example, 1e-13 formats as
        // "0.000000000000", which becomes "0." and then "0".
        String.format(Locale.US, "%.12f", value).trimEnd('0').trimEnd('.')
    }

/**
 * Commas become dots, so "1,5" parses as 1.5. Text that still fails to parse gives 0.0, for
 * example "", "-" or "1,000.5", which turns into "1.000.5".
 */
internal fun parseCompensationNumber(value: String): Double = value.replace(',', '.').toDoubleOrNull() ?: 0.0

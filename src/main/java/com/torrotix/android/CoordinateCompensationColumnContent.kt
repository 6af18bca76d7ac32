/*
 * Lets the user edit one program's work coordinate offsets on a draft copy, and hands the draft
 * back only on save. CoordinateCompensationScreen holds the draft configuration and the selected
 * slot as state and shows one chip per slot, with the root slot first. It passes both states to
 * CoordinateCompensationColumnContent, which draws a three-by-three grid of number fields for the
 * selected slot's frame. Every edit goes through updateCompensationFrame, which replaces the whole
 * draft, so the fields and the Save button recompose from the new value.
 */
package com.torrotix.android

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import com.torrotix.android.data.Controller
import com.torrotix.android.simulation.CoordinateCompensationResolver
import com.torrotix.android.simulation.formatCompensationNumber
import com.torrotix.android.simulation.parseCompensationNumber
import com.torrotix.android.ui.CncAppHeaderBar
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.torrotix.android.simulation.CoordinateFrame
import com.torrotix.android.simulation.ProgramCoordinateConfiguration
import com.torrotix.android.ui.CncColors

// Compensation table: a header row, then one row per axis with translation, fine and rotation
// fields. The root slot is shown read-only.
private class CoordinateCompensationColumnContent(
    private val language: AppLanguage,
    private val isRootSlot: Boolean,
    private val draft: MutableState<ProgramCoordinateConfiguration>,
    private val selectedSlot: MutableIntState
) {
    /**
     * Rebuilds the header and rows on every recomposition from the current draft and slot. The
     * axis label is fixed at 42 dp, and each value column takes weight(1f), so the three columns
     * share the remaining width equally.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text(language, "Axis", "\u8f74"), modifier = Modifier.width(42.dp), fontWeight = FontWeight.SemiBold)
            // The line break in each label puts the unit on a second line under the column name.
            listOf("TR\nmm", "FI\nmm", "ROT\n\u00B0").forEach { label ->
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center
                )
            }
        }
        // The index, not the axis letter, picks the frame property in each when below: 0 selects
        // X, 1 selects Y, and any other index selects Z.
        listOf("X", "Y", "Z").forEachIndexed { index, axis ->
            HorizontalDivider(color = CncColors.border, thickness = 0.5.dp)
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    axis,
                    modifier = Modifier.width(42.dp),
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace
                )
                // The callback is remembered with the state holders as keys, not their values. It
                // reads the selected slot only when it runs, so after a slot switch the same
                // lambda writes to the newly selected slot.
                CoordinateFrameNumberField(
                    value = when (index) {
                        0 -> compensationFrame(draft, selectedSlot).translationX
                        1 -> compensationFrame(draft, selectedSlot).translationY
                        else -> compensationFrame(draft, selectedSlot).translationZ
                    },
                    editable = !isRootSlot,
                    onChange = remember(isRootSlot, draft, selectedSlot, index) {
                        { value: Double ->
                            updateCompensationFrame(isRootSlot, draft, selectedSlot) { frame: CoordinateFrame ->
                                when (index) {
                                    // copy changes this one property and leaves every other
                                    // property of the frame as it was.
                                    0 -> frame.copy(translationX = value)
                                    1 -> frame.copy(translationY = value)
                                    else -> frame.copy(translationZ = value)
                                }
                            }
                        }
                    }
                )
                CoordinateFrameNumberField(
                    value = when (index) {
                        0 -> compensationFrame(draft, selectedSlot).fineX
                        1 -> compensationFrame(draft, selectedSlot).fineY
                        else -> compensationFrame(draft, selectedSlot).fineZ
                    },
                    editable = !isRootSlot,
                    onChange = remember(isRootSlot, draft, selectedSlot, index) {
                        { value: Double ->
                            updateCompensationFrame(isRootSlot, draft, selectedSlot) { frame: CoordinateFrame ->
                                when (index) {
                                    0 -> frame.copy(fineX = value)
                                    1 -> frame.copy(fineY = value)
                                    else -> frame.copy(fineZ = value)
                                }
                            }
                        }
                    }
                )
                CoordinateFrameNumberField(
                    value = when (index) {
                        0 -> compensationFrame(draft, selectedSlot).rotationX
                        1 -> compensationFrame(draft, selectedSlot).rotationY
                        else -> compensationFrame(draft, selectedSlot).rotationZ
                    },
                    editable = !isRootSlot,
                    onChange = remember(isRootSlot, draft, selectedSlot, index) {
                        { value: Double ->
                            updateCompensationFrame(isRootSlot, draft, selectedSlot) { frame: CoordinateFrame ->
                                when (index) {
                                    0 -> frame.copy(rotationX = value)
                                    1 -> frame.copy(rotationY = value)
                                    else -> frame.copy(rotationZ = value)
                                }
                            }
                        }
                    }
                )
            }
        }
    }
}

/**
 * A slot with no map entry yields a new default CoordinateFrame, so the grid always has values to
 * show. The first edit of such a slot starts from those defaults.
 */
private fun compensationFrame(draft: MutableState<ProgramCoordinateConfiguration>, selectedSlot: MutableIntState): CoordinateFrame =
    draft.value.frames[selectedSlot.intValue] ?: CoordinateFrame()

// The root slot has no stored frame, so it is never written.
private fun updateCompensationFrame(
    isRootSlot: Boolean,
    draft: MutableState<ProgramCoordinateConfiguration>,
    selectedSlot: MutableIntState,
    transform: (CoordinateFrame) -> CoordinateFrame,
) {
    // Second guard behind the disabled fields: a call for the root slot leaves the draft
    // unchanged.
    if (isRootSlot) return
    // Replaces or adds the selected slot's map entry inside a new configuration and assigns that
    // configuration to draft.value. This assignment triggers recomposition and lets Save compare
    // the draft against the original. Example: setting slot 2's Y translation to 5.0 stores 2 to
    // frame.copy(translationY = 5.0), which overwrites slot 2's previous entry.
    draft.value = draft.value.copy(frames = draft.value.frames + (selectedSlot.intValue to transform(compensationFrame(draft, selectedSlot))))
}

// Keeps the typed text while it still reads as the value (so "1." stays), else shows the value.
@Composable
private fun RowScope.CoordinateFrameNumberField(value: Double, editable: Boolean, onChange: (Double) -> Unit) {
    // typed is remembered without a key, so it survives slot changes. The display rule below drops
    // it once it no longer parses to the incoming value.
    var typed by remember { mutableStateOf(formatCompensationNumber(value)) }
    // Each keystroke is filtered down to digits, '.', ',' and '-', and the result goes to onChange
    // at once, not on focus loss. For example, pasting "1a2" stores "12". Disabled fields ignore
    // input and use the secondary text colour, which is how the root slot appears read-only.
    BasicTextField(
        value = if (parseCompensationNumber(typed) == value) typed else formatCompensationNumber(value),
        onValueChange = { newValue ->
            typed = newValue.filter { it.isDigit() || it == '.' || it == ',' || it == '-' }
            onChange(parseCompensationNumber(typed))
        },
        modifier = Modifier.weight(1f).border(0.5.dp, CncColors.border).padding(horizontal = 4.dp, vertical = 8.dp),
        enabled = editable,
        textStyle = MaterialTheme.typography.bodyMedium.copy(
            color = if (editable) Color.Black else CncColors.secondaryText,
            textAlign = TextAlign.Center,
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
}

/** The work offsets of one program: a slot chooser, the selected slot's frame and the slot active at the start. */
@Composable
internal fun CoordinateCompensationScreen(
    language: AppLanguage,
    controller: Controller,
    configuration: ProgramCoordinateConfiguration,
    onSave: (ProgramCoordinateConfiguration) -> Unit,
    onClose: () -> Unit,
) {
    // Keyed on configuration, so when the caller passes a new configuration the draft resets and
    // any unsaved edits are lost.
    val draft = remember(configuration) { mutableStateOf(configuration) }
    // Starts on the first supported slot rather than the root slot. It has no key, so a change of
    // controller does not reset the selection.
    val selectedSlot = remember { mutableIntStateOf(CoordinateCompensationResolver.supportedSlots(controller).first) }
    val slots = listOf(CoordinateCompensationResolver.ROOT_SLOT) + CoordinateCompensationResolver.supportedSlots(controller)
    Surface(Modifier.fillMaxSize(), color = CncColors.canvas) {
        Column {
            // Save is enabled only while the draft differs from the configuration the screen
            // started with. Save passes the draft to onSave and then closes. Cancel closes without
            // calling onSave.
            CncAppHeaderBar(
                title = text(language, "Work Coordinate Offsets", "工件坐标系偏置"),
                navigationIcon = { TextButton(onClose) { Text(text(language, "Cancel", "取消")) } },
                actions = {
                    TextButton({ onSave(draft.value); onClose() }, enabled = draft.value != configuration) {
                        Text(text(language, "Save", "保存"))
                    }
                },
            )
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Tapping a chip changes only the selection. Edits already made to other slots
                // stay in the draft, so several slots can be changed before a single save.
                slots.forEach { slot ->
                    FilterChip(
                        selected = selectedSlot.intValue == slot,
                        onClick = { selectedSlot.intValue = slot },
                        label = { Text(CoordinateCompensationResolver.displayName(slot, controller)) },
                    )
                }
            }
            Column(Modifier.padding(horizontal = 16.dp)) {
                // A new content object is built on each recomposition with the root check
                // recomputed, so choosing the root chip makes all nine fields read-only at once.
                CoordinateCompensationColumnContent(
                    language, selectedSlot.intValue == CoordinateCompensationResolver.ROOT_SLOT, draft, selectedSlot,
                ).invoke(this)
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(text(language, "Active at program start", "程序开始时生效"), Modifier.weight(1f))
                    // Only one slot can be the initial slot. Switching on stores the selected slot
                    // and replaces any slot stored before. Switching off stores ROOT_SLOT. On the
                    // root slot itself, turning the switch off writes ROOT_SLOT again, so the
                    // switch stays on.
                    Switch(
                        checked = draft.value.initialActiveSlot == selectedSlot.intValue,
                        onCheckedChange = { on ->
                            draft.value = draft.value.copy(
                                initialActiveSlot = if (on) selectedSlot.intValue else CoordinateCompensationResolver.ROOT_SLOT,
                            )
                        },
                    )
                }
            }
        }
    }
}

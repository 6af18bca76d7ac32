/*
 * Table cells and header actions for editing a draft list of tool-compensation rows. Every cell
 * writes changes back by replacing the row at its index in the shared SnapshotStateList with a
 * copy, so the caller must pass the index that currently holds that entry. Open menus and dialogs
 * are tracked by row id in MutableState values owned by the caller, and setting one back to null
 * closes it. The Done action compares nothing itself; it relies on the caller's dirty flag to
 * choose between closing and asking to confirm.
 */
package com.torrotix.android.simulation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrotix.android.AppLanguage
import com.torrotix.android.parser.contract.CncSystem
import com.torrotix.android.text
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncHeaderTextButton

/**
 * True only for the two Siemens values; any other CncSystem counts as Fanuc in SystemCell.
 */
private val CncSystem.siemens get() = this == CncSystem.SIEMENS_MILLING || this == CncSystem.SIEMENS_TURNING
/**
 * True for Fanuc and Siemens turning; every other system is treated as milling, which also hides
 * the tip direction.
 */
private val CncSystem.turning get() = this == CncSystem.FANUC_TURNING || this == CncSystem.SIEMENS_TURNING

/** Adds a Fanuc milling row, and Done asks to save when the table has changed. */
@Composable
internal fun HeaderActions(
    draft: SnapshotStateList<ToolCompensationEntry>,
    language: AppLanguage,
    dirty: Boolean,
    onClose: () -> Unit,
    confirmingDone: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The row is appended at the end of the draft with an empty code and zero radius and length.
    IconButton(onClick = { draft.add(ToolCompensationEntry(system = CncSystem.FANUC_MILLING, code = "", radius = 0.0, length = 0.0)) }) {
        Icon(Icons.Default.Add, text(language, "Add", "添加"), tint = CncColors.accent)
    }
    // When dirty, this only raises confirmingDone and leaves closing to whoever shows that
    // confirmation; otherwise it closes at once.
    CncHeaderTextButton(text(language, "Done", "完成")) { if (dirty) confirmingDone.value = true else onClose() }
}

/**
 * Shows the row's brand, and a tap anywhere in the cell opens a menu. The menu is expanded only
 * while systemMenuEntryID holds this row's id, so rows sharing that state can never have two menus
 * open at once.
 */
@Composable
internal fun SystemCell(
    entry: ToolCompensationEntry,
    systemMenuEntryID: androidx.compose.runtime.MutableState<String?>,
    draft: SnapshotStateList<ToolCompensationEntry>,
    index: Int,
) {
    Box(Modifier.fillMaxSize().clickable { systemMenuEntryID.value = entry.id }, contentAlignment = Alignment.Center) {
        Text(if (entry.system.siemens) "SIEMENS" else "FANUC")
        // Dismissing without choosing clears the id and leaves the row unchanged.
        DropdownMenu(expanded = systemMenuEntryID.value == entry.id, onDismissRequest = { systemMenuEntryID.value = null }) {
            // Choosing a brand passes the row's current turning flag to systemType together with
            // the chosen brand, and copy keeps every other field of the row.
            listOf(false to "FANUC", true to "SIEMENS").forEach { (siemens, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = {
                    draft[index] = entry.copy(system = systemType(siemens, entry.system.turning))
                    systemMenuEntryID.value = null
                })
            }
        }
    }
}

/**
 * Same menu pattern as SystemCell, keyed by machiningMenuEntryID, but it switches between milling
 * and turning.
 */
@Composable
internal fun MachiningCell(
    entry: ToolCompensationEntry,
    language: AppLanguage,
    machiningMenuEntryID: androidx.compose.runtime.MutableState<String?>,
    draft: SnapshotStateList<ToolCompensationEntry>,
    index: Int,
) {
    // One label function serves both the cell text and the menu items, so they always use the same
    // localized words.
    val label = { turning: Boolean -> if (turning) text(language, "Turning", "车削") else text(language, "Milling", "铣削") }
    Box(Modifier.fillMaxSize().clickable { machiningMenuEntryID.value = entry.id }, contentAlignment = Alignment.Center) {
        Text(label(entry.system.turning))
        DropdownMenu(expanded = machiningMenuEntryID.value == entry.id, onDismissRequest = { machiningMenuEntryID.value = null }) {
            // Milling is listed first, then Turning, and a choice keeps the row's brand through
            // entry.system.siemens.
            listOf(false, true).forEach { turning ->
                DropdownMenuItem(text = { Text(label(turning)) }, onClick = {
                    draft[index] = entry.copy(system = systemType(entry.system.siemens, turning))
                    machiningMenuEntryID.value = null
                })
            }
        }
    }
}

/** The tip direction matters on lathes only; milling rows show a dash. */
@Composable
internal fun TipDirectionCell(entry: ToolCompensationEntry, language: AppLanguage, tipDirectionEntryID: androidx.compose.runtime.MutableState<String?>) {
    // Tapping stores this row's id in tipDirectionEntryID to mark which row's tip direction is
    // being edited.
    if (entry.system.turning) {
        TextButton(onClick = { tipDirectionEntryID.value = entry.id }) { Text(entry.tipDirection.toString()) }
    } else {
        Text("–", color = CncColors.secondaryText)
    }
}

/**
 * Deletes the row at index at once, with no confirmation, and the rows after it move up by one
 * index.
 */
@Composable
internal fun OffsetNoCell(draft: SnapshotStateList<ToolCompensationEntry>, index: Int, language: AppLanguage) {
    IconButton(onClick = { draft.removeAt(index) }, modifier = Modifier.size(40.dp)) {
        Icon(Icons.Default.Delete, text(language, "Delete", "删除"), tint = CncColors.secondaryText)
    }
}

/** The nine imaginary tool-tip directions as a 3 × 3 grid; choosing one closes the dialog. */
@Composable
internal fun TipDirectionContent(
    language: AppLanguage,
    draft: SnapshotStateList<ToolCompensationEntry>,
    entryIndex: Int,
    entry: ToolCompensationEntry,
    setTipDirectionEntryId: (String?) -> Unit,
) {
    // Grid read top to bottom: 4 8 3, 5 9 1, 6 7 2, so 9 sits in the centre with 8 above, 7 below,
    // 5 to the left and 1 to the right.
    Column {
        listOf(listOf(4, 8, 3), listOf(5, 9, 1), listOf(6, 7, 2)).forEach { row ->
            Row {
                // A tap stores the chosen number in the row at entryIndex, then passes null to
                // close.
                row.forEach { direction ->
                    TextButton(onClick = {
                        draft[entryIndex] = entry.copy(tipDirection = direction)
                        setTipDirectionEntryId(null)
                    }, modifier = Modifier.padding(2.dp)) {
                        // The direction the row already has is drawn in the accent colour.
                        Text(direction.toString(), color = if (entry.tipDirection == direction) CncColors.accent else CncColors.primaryText)
                    }
                }
            }
        }
    }
}

/**
 * Dialog button labels, each giving the English and Chinese wording to text with the current
 * language.
 */
@Composable internal fun SaveButtonLabel(language: AppLanguage) = Text(text(language, "Save", "保存"))
@Composable internal fun CancelButtonLabel(language: AppLanguage) = Text(text(language, "Cancel", "取消"))
@Composable internal fun DiscardButtonLabel(language: AppLanguage) = Text(text(language, "Discard", "放弃"))
@Composable internal fun CloseButtonLabel(language: AppLanguage) = Text(text(language, "Close", "关闭"))

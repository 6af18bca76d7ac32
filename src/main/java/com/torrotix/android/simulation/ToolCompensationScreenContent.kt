/*
 * Renders an editable tool-compensation table: a header bar with actions, a row of fixed-width
 * column titles, then one row per entry in the draft list. The class keeps no state of its own.
 * The draft list and the entry-ID states come from the caller as snapshot or MutableState values,
 * so cell edits written back into draft cause recomposition. Text cells commit by replacing the
 * entry at its index with an edited copy. A placeholder message shows below the table when the
 * draft is empty.
 */
package com.torrotix.android.simulation

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncAppHeaderBar
import com.torrotix.android.ui.CncColors

/**
 * dirty is a plain Boolean, so its value is fixed for an instance; a changed value shows only in a
 * newly built instance.
 */
internal class ToolCompensationScreenContent(
    private val language: AppLanguage,
    private val draft: SnapshotStateList<ToolCompensationEntry>,
    private val dirty: Boolean,
    private val onClose: () -> Unit,
    private val confirmingDone: MutableState<Boolean>,
    private val systemMenuEntryID: MutableState<String?>,
    private val machiningMenuEntryID: MutableState<String?>,
    private val tipDirectionEntryID: MutableState<String?>
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            CncAppHeaderBar(title = text(language, "Tool Compensation", "刀具补偿")) {
                HeaderActions(draft, language, dirty, onClose, confirmingDone)
            }
            // Both scroll states are remembered so scroll positions survive recomposition, and the
            // table can scroll on each axis independently.
            val horizontalScrollState = rememberScrollState()
            val verticalScrollState = rememberScrollState()
            Column(modifier = Modifier.fillMaxSize().verticalScroll(verticalScrollState), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The fixed width equals the sum of the column widths: 112 + 88 + 82 + 90 + 90 +
                // 82 + 96 + 44 = 684 dp. A column width changed here or in a row must be changed
                // in the header too, or headers and cells drift apart.
                Column(modifier = Modifier.horizontalScroll(horizontalScrollState).width(684.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        CompensationHeader(text(language, "System", "系统"), 112.dp)
                        CompensationHeader(text(language, "Machining", "加工"), 88.dp)
                        CompensationHeader(text(language, "Tool No.", "刀号"), 82.dp)
                        CompensationHeader(text(language, "Length", "刀长"), 90.dp)
                        CompensationHeader(text(language, "Radius", "半径"), 90.dp)
                        CompensationHeader(text(language, "Offset No.", "补偿号"), 82.dp)
                        CompensationHeader(text(language, "Tip Direction", "刀尖方向"), 96.dp)
                        // The untitled 44 dp header keeps the header row aligned with the last
                        // cell column, which has no title.
                        CompensationHeader("", 44.dp)
                    }
                    // Wrapping each row in key(entry.id) ties its composition state to the entry
                    // rather than its position, so removing an earlier entry does not shift cell
                    // state onto the next row.
                    draft.forEachIndexed { index, entry ->
                        key(entry.id) {
                            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                                CompensationCell(112.dp) {
                                    SystemCell(entry, systemMenuEntryID, draft, index)
                                }
                                CompensationCell(88.dp) {
                                    MachiningCell(entry, language, machiningMenuEntryID, draft, index)
                                }
                                // Each commit writes a whole copied entry at index, and the
                                // snapshot list notices a replaced element. The tool number text
                                // is stored as entered.
                                CompensationTextCell(entry.toolNumber, 82.dp, isInteger = true, onCommit = { value -> draft[index] = entry.copy(toolNumber = value) })
                                // Length and radius are shown through formatCompensationNumber and
                                // the committed text is turned back into a number by
                                // parseCompensationNumber.
                                CompensationTextCell(formatCompensationNumber(entry.length), 90.dp, isInteger = false, onCommit = { value -> draft[index] = entry.copy(length = parseCompensationNumber(value)) })
                                CompensationTextCell(formatCompensationNumber(entry.radius), 90.dp, isInteger = false, onCommit = { value -> draft[index] = entry.copy(radius = parseCompensationNumber(value)) })
                                CompensationTextCell(entry.code, 82.dp, isInteger = true, onCommit = { value -> draft[index] = entry.copy(code = value) })
                                CompensationCell(96.dp) {
                                    // Unlike the other menu cells, this one gets neither draft nor
                                    // index.
                                    TipDirectionCell(entry, language, tipDirectionEntryID)
                                }
                                CompensationCell(44.dp) {
                                    OffsetNoCell(draft, index, language)
                                }
                            }
                        }
                    }
                }
                // The placeholder sits outside the 684 dp scrolled column, so it spans the full
                // width below the header row.
                if (draft.isEmpty()) {
                    Box(modifier = Modifier.fillMaxWidth().height(72.dp).background(CncColors.surface), contentAlignment = Alignment.Center) {
                        Text(text(language, "No compensation entries", "暂无刀具补偿"), color = CncColors.secondaryText)
                    }
                }
            }
        }
    }
}

/*
 * Draws one row of a lazy diagnostics list: a severity icon, an optional line label, the localized
 * message and a jump arrow, followed by a divider except after the last row. One instance holds
 * the shared mutable states and is called once per index. A click passes the item and those states
 * to a DiagnosticClickAction. Diagnostics with a line of zero or less get no label and no arrow,
 * and their rows do not react to clicks.
 */
package com.torrotix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleRight
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torrotix.android.simulation.Diagnostic
import com.torrotix.android.simulation.DiagnosticLevel
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncTypeScale

/**
 * Rows come from items, but the divider check compares index against diagnostics.lastIndex. If the
 * two lists differ in length, whether a divider appears follows diagnostics. For example, with
 * three diagnostics only indexes 0 and 1 get a divider.
 */
internal class DiagnosticRowContent(
    private val items: List<Diagnostic>,
    private val playing: MutableState<Boolean>,
    private val singleBlockDestination: MutableState<Int?>,
    private val selectedBrowseLine: MutableState<Int?>,
    private val focusedDiagnosticLine: MutableState<Int?>,
    private val panel: MutableState<SimulationPanel>,
    private val diagnostics: List<Diagnostic>,
    private val preferences: AppPreferenceState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, because List.get throws for any index outside it.
        val item = items[index];
        // Both when expressions cover all three levels, so adding a level to DiagnosticLevel needs
        // a branch here and in the tint below.
        val icon = when (item.level) { DiagnosticLevel.ERROR -> Icons.Default.Cancel; DiagnosticLevel.WARNING -> Icons.Default.Warning; DiagnosticLevel.INFO -> Icons.Default.Info }
        val tint = when (item.level) { DiagnosticLevel.ERROR -> MaterialTheme.colorScheme.error; DiagnosticLevel.WARNING -> Color(0xFFFF9500); DiagnosticLevel.INFO -> CncColors.accent }
        // The click action is rebuilt whenever the item or one of the state holders it captures
        // changes. preferences and diagnostics are not keys because the action never receives
        // them.
        val view = remember(
            playing,
            singleBlockDestination,
            selectedBrowseLine,
            focusedDiagnosticLine,
            item,
            panel
        ) {
            DiagnosticClickAction(
                item,
                playing,
                singleBlockDestination,
                selectedBrowseLine,
                focusedDiagnosticLine,
                panel
            )
        }; Row(
        // Only diagnostics tied to a source line can be clicked.
        Modifier.fillMaxWidth().clickable(item.line > 0, onClick = view)
            .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The contentDescription is null, so accessibility services skip the icon and rely on the
        // message text.
        Icon(icon, null, Modifier.size(18.dp), tint)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            if (item.line > 0) {
                Text(
                    text(preferences.language, "Line ${item.line}", "第 ${item.line} 行"),
                    color = CncColors.secondaryText,
                    fontSize = CncTypeScale.S
                )
            }; Text(
            DiagnosticMessageLocalization.display(item.text, preferences.language),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = CncTypeScale.L,
            lineHeight = 20.sp
        )
        }; if (item.line > 0) {
        // The fixed 44dp box reserves a wider, centred slot than the 20dp arrow itself needs.
        Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            Icon(
                Icons.Default.ArrowCircleRight,
                contentDescription = text(preferences.language, "Jump to line", "跳转到行"),
                modifier = Modifier.size(20.dp),
                tint = CncColors.accent
            )
        }
    }
    }; if (index < diagnostics.lastIndex) HorizontalDivider(
        Modifier.padding(start = 46.dp),
        0.5.dp,
        CncColors.border
    ) }
}

/*
 * Renders the G00 rapid feed setting as a caption row with its mm/min unit, a single-line text
 * field bound to rapidFeedDraft, and a hint line. Each edit is filtered before it is written back
 * to the shared draft. The draft stays a string, and this section reads only the language from
 * preferences.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torrotix.android.ui.CncColors

internal class RapidFeedSection(
    private val rapidFeedDraft: MutableState<String>,
    private val preferences: AppPreferenceState,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight of 1 gives the caption all leftover width, which pushes the unit label to
            // the row's right end.
            Text(text(preferences.language, "G00 Rapid Speed", "G00 快速速度"), modifier = Modifier.weight(1f))
            Text("mm/min", color = CncColors.secondaryText)
        }
        val draft = rapidFeedDraft.value
        // Keyed on the state object, so the same callback survives recompositions and is rebuilt
        // only if a different MutableState is passed in.
        val onValueChange = remember(rapidFeedDraft) {
            { input: String ->
                // Keep only digits and decimal points, at most 10 characters.
                val digits = input.filter { it.isDigit() || it == '.' }
                // For example, pasting 1,250.75 mm stores 1250.75, and 12345678901 is cut to
                // 1234567890.
                rapidFeedDraft.value = digits.take(10)
            }
        }
        OutlinedTextField(
            value = draft,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            label = { Text("mm/min") },
            singleLine = true,
        )
        Text(
            text(preferences.language, "Used to estimate G00 rapid-motion processing time.", "用于估算 G00 快移段的加工时间。"),
            color = CncColors.secondaryText,
            modifier = Modifier.padding(bottom = 12.dp),
        )
    }
}

/*
 * Draws one tappable row per syntax kind, each with its label and a filled circle in its current
 * color, then a button that resets all colors. Each color is the saved value from the preference
 * map, or the palette default when none is saved. Tapping a row only writes that kind into
 * expandedColor. The section changes colors only through the reset button, which sends each
 * default to onSyntaxColorChanged.
 */
package com.torrotix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.torrotix.android.editor.EditorSyntaxKind
import com.torrotix.android.editor.EditorSyntaxPalette
import com.torrotix.android.ui.CncColors

@Composable
internal fun ColumnScope.EditorSettingsColorSection(
    language: AppLanguage,
    state: AppPreferenceState,
    syntaxLabels: Map<EditorSyntaxKind, String>,
    expandedColor: MutableState<EditorSyntaxKind?>,
    onSyntaxColorChanged: (EditorSyntaxKind, Int) -> Unit,
) {
    // Rows follow the enum's declaration order. Both getValue calls throw NoSuchElementException
    // for a kind missing from syntaxLabels, or from defaultArgb when no color is saved.
    EditorSyntaxKind.entries.forEach { kind ->
        val argb = state.editorSyntaxColors[kind] ?: EditorSyntaxPalette.defaultArgb.getValue(kind)
        // The whole row is the tap target, at least 46dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expandedColor.value = kind }
                .heightIn(min = 46.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the leftover width, pushing the swatch to the right edge.
            Text(syntaxLabels.getValue(kind), modifier = Modifier.weight(1f))
            // Color(Int) reads the value as packed ARGB, so 0xFFFF0000.toInt() draws opaque red.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(Color(argb), CircleShape),
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = CncColors.border)
    }
    // Kinds with no entry in defaultArgb keep their current color.
    TextButton(
        onClick = {
            // Restore every palette default
            EditorSyntaxPalette.defaultArgb.forEach { (kind, argb) ->
                onSyntaxColorChanged(kind, argb)
            }
        },
        content = { Text(editorSettingsResetLabel(language)) },
    )
}

/*
 * Builds the replace row of the editor search bar: a decorative icon followed by an area holding
 * the replacement value. With the system keyboard, a single-line BasicTextField edits the shared
 * replacement state directly. Otherwise the value is drawn as plain text, and the input must reach
 * replacement from elsewhere. Editing or focusing the field sets searchTarget to REPLACE, and the
 * plain-text branch reads that same state to decide whether to draw its caret.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncTypeScale

/**
 * All state is hoisted to the caller through MutableState, and replaceFocusRequester is attached
 * only in the system-keyboard branch.
 */
@Composable
internal fun EditorWorkspaceReplaceRow(
    preferences: AppPreferenceState,
    replacement: MutableState<String>,
    sessionUsesSystemKeyboard: MutableState<Boolean>,
    searchTarget: MutableState<EditorSearchTarget>,
    replaceFocusRequester: FocusRequester,
) {
    Row(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the icon as decorative for accessibility.
        Icon(Icons.Default.Autorenew, null, Modifier.size(17.dp), tint = CncColors.secondaryText)
        // This value is read during composition, so switching keyboard mode swaps the branch on
        // the next recomposition.
        if (sessionUsesSystemKeyboard.value) {
            // Each edit also sets the target to REPLACE, so typing marks this field as active, not
            // only gaining focus.
            BasicTextField(
                value = replacement.value,
                onValueChange = { value ->
                    replacement.value = value
                    searchTarget.value = EditorSearchTarget.REPLACE
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(replaceFocusRequester)
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) searchTarget.value = EditorSearchTarget.REPLACE
                    },
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFF1C1C1E)),
                singleLine = true,
                cursorBrush = SolidColor(CncColors.accent),
                decorationBox = { inner -> EditorReplaceDecoration(preferences, replacement, inner) },
            )
        } else {
            // In-app keyboard: show the value as plain text with a drawn caret
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When the value is empty, the caret is drawn before the grey placeholder, so it
                // sits where typed text would begin.
                if (replacement.value.isEmpty()) {
                    if (searchTarget.value == EditorSearchTarget.REPLACE) {
                        Text(
                            "|",
                            color = CncColors.accent,
                            fontSize = CncTypeScale.L,
                        )
                    }
                    // The placeholder uses secondary text colour and one line, so it cannot be
                    // mistaken for an entered value.
                    Text(
                        text(preferences.language, "Replace", "替换为"),
                        color = CncColors.secondaryText,
                        fontSize = CncTypeScale.L,
                        maxLines = 1,
                    )
                } else {
                    // weight(1f, fill = false) lets a long value shrink within the row, while the
                    // unweighted caret is measured first and stays visible. maxLines = 1 keeps the
                    // value on a single line.
                    Text(
                        replacement.value,
                        modifier = Modifier.weight(1f, fill = false),
                        color = Color(0xFF1C1C1E),
                        fontSize = CncTypeScale.L,
                        maxLines = 1,
                    )
                    // This branch tracks no cursor position, so the caret is always drawn after
                    // the last character, and only while REPLACE is the active target.
                    if (searchTarget.value == EditorSearchTarget.REPLACE) {
                        Text(
                            "|",
                            color = CncColors.accent,
                            fontSize = CncTypeScale.L,
                        )
                    }
                }
            }
        }
    }
}

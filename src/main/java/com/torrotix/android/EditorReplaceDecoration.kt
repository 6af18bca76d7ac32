/*
 * Draws a replacement text field's decoration by stacking a placeholder label, chosen by
 * preferences.language, under the field's own text in one Box.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.torrotix.android.ui.CncColors

@Composable
internal fun EditorReplaceDecoration(
    preferences: AppPreferenceState,
    replacementState: MutableState<String>,
    innerTextField: @Composable () -> Unit
) {
    // Placeholder is drawn behind the field while the replacement is empty
    Box {
        // The check reruns on each recomposition, so the label disappears as soon as the
        // replacement holds one character.
        if (replacementState.value.isEmpty()) {
            Text(text(preferences.language, "Replace", "替换为"), color = CncColors.secondaryText)
        }
        innerTextField()
    }
}

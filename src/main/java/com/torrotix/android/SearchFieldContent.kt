/*
 * Decorates a search text field with a localized "Find" placeholder in the secondary text colour,
 * then emits the field itself.
 */
package com.torrotix.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torrotix.android.ui.CncColors

internal class SearchFieldContent(
    private val preferences: AppPreferenceState,
    private val searchQuery: MutableState<String>,
) {
    // Shows a placeholder under the text field while the query is empty.
    @Composable
    operator fun invoke(innerTextField: @Composable () -> Unit) {
        // Tests for an empty string only, so a query of a single space already hides the
        // placeholder.
        if (searchQuery.value.isEmpty()) {
            Text(
                text = text(preferences.language, "Find", "查找"),
                color = CncColors.secondaryText,
            )
        }
        // Called on both branches, so the field is emitted exactly once whether or not the
        // placeholder shows.
        innerTextField()
    }
}

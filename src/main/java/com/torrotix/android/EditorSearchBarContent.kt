/*
 * Draws the find row of an editor search bar: an icon, a query area and a match counter. When the
 * session uses the system keyboard, the query is an editable field. Its edits write
 * searchQueryState, reset the selected match and make FIND the target. Otherwise the query is only
 * rendered as text, with a drawn bar standing in for a cursor while FIND is the target. The
 * counter only reads matchesState and selectedMatchIndexState.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.torrotix.android.editor.EditorTextOperations
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncTypeScale

/**
 * All state comes in as hoisted holders, so the caller sees every edit and target change made
 * here.
 */
@Composable
internal fun EditorSearchBarContent(
    findFocusRequester: FocusRequester,
    searchTargetState: MutableState<EditorSearchTarget>,
    searchQueryState: MutableState<String>,
    selectedMatchIndexState: MutableIntState,
    sessionUsesSystemKeyboardState: MutableState<Boolean>,
    preferences: AppPreferenceState,
    matchesState: MutableState<List<EditorTextOperations.Match>>
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
            tint = CncColors.secondaryText,
            modifier = Modifier.size(17.dp)
        )
        // Switching this flag swaps the editable field for the read-only text row, and
        // findFocusRequester is only attached in the editable branch.
        if (sessionUsesSystemKeyboardState.value) {
            // Each edit sets the index back to 0, so the counter starts at the first match of the
            // new query instead of keeping an index from the old one.
            BasicTextField(
                value = searchQueryState.value,
                onValueChange = { next ->
                    searchQueryState.value = next
                    selectedMatchIndexState.intValue = 0
                    searchTargetState.value = EditorSearchTarget.FIND
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(findFocusRequester)
                    .onFocusChanged { state ->
                        if (state.isFocused) searchTargetState.value = EditorSearchTarget.FIND
                    },
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFF1C1C1E)),
                cursorBrush = SolidColor(CncColors.accent),
                decorationBox = { innerTextField ->
                    // Placeholder is drawn behind the field while the query is empty
                    Box {
                        if (searchQueryState.value.isEmpty()) {
                            Text(text(preferences.language, "Find", "查找"), color = CncColors.secondaryText)
                        }
                        innerTextField()
                    }
                }
            )
        } else {
            // This row accepts no typing itself, so searchQueryState only changes here when other
            // code writes it.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (searchQueryState.value.isEmpty()) {
                    // With an empty query the cursor bar is placed before the placeholder, so it
                    // sits at the start of the field.
                    if (searchTargetState.value == EditorSearchTarget.FIND) {
                        Text("|", color = CncColors.accent, fontSize = CncTypeScale.L)
                    }
                    Text(
                        text(preferences.language, "Find", "查找"),
                        color = CncColors.secondaryText,
                        fontSize = CncTypeScale.L,
                        maxLines = 1,
                    )
                } else {
                    // A weight with fill = false lets a long query shrink to the spare width,
                    // which keeps the cursor bar after it on screen.
                    Text(
                        searchQueryState.value,
                        modifier = Modifier.weight(1f, fill = false),
                        color = Color(0xFF1C1C1E),
                        fontSize = CncTypeScale.L,
                        maxLines = 1,
                    )
                    if (searchTargetState.value == EditorSearchTarget.FIND) {
                        Text("|", color = CncColors.accent, fontSize = CncTypeScale.L)
                    }
                }
            }
        }
        // An empty list shows "0 / 0" and never reaches mod by zero. Otherwise mod wraps the index
        // into range: index 5 with 3 matches gives 2 + 1, shown as "3 / 3", and index -1 also
        // gives "3 / 3".
        Text(
            text = if (matchesState.value.isEmpty()) {
                "0 / 0"
            } else {
                "${selectedMatchIndexState.intValue.mod(matchesState.value.size).plus(1)} / ${matchesState.value.size}"
            },
            color = CncColors.secondaryText,
            fontSize = CncTypeScale.M,
            fontFamily = FontFamily.Monospace,
        )
    }
}

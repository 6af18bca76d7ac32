/*
 * Shows a list of labelled choices where each row runs its own action when tapped. The row at
 * `selectedIndex` gets a check mark, and thin dividers sit between rows.
 */
package com.torrotix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torrotix.android.ui.CncColors

import kotlin.Pair

@Composable
internal fun ColumnScope.SettingsChoiceDialogList(
    choices: List<Pair<String, () -> Unit>>,
    selectedIndex: Int,
) {
    // Each pair is split into its label and its click action, and the row's position in the list
    // decides whether it shows the check mark.
    choices.forEachIndexed { index, (label, action) ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = action)
                .heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Giving the label `weight(1f)` takes up the spare width, which pushes the check icon
            // to the right edge of the row.
            Text(label, modifier = Modifier.weight(1f))
            // Only an exact index match shows the check. An index outside the list, such as -1,
            // leaves every row unchecked.
            if (index == selectedIndex) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    tint = CncColors.accent,
                )
            }
        }
        // Dividers go only between rows. For example, three choices give two dividers and one
        // choice gives none.
        if (index != choices.lastIndex) {
            HorizontalDivider(thickness = 0.5.dp, color = CncColors.border)
        }
    }
}

/*
 * Draws one row of a folder picker inside a lazy list: the folder at the given index shows an
 * icon, a one-line name, a one-line path and a divider. Each row reads and writes the same
 * selectedId state, so tapping any row moves the check mark to that folder. The state's owner
 * passes it in and sees the choice there.
 */
package com.torrotix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrotix.android.data.CncFolder
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncTypeScale

/**
 * The caller supplies the folder list, the shared selection and the subtitle function.
 */
internal class FolderItemContent(
    private val items: List<CncFolder>,
    private val selectedId: MutableState<String?>,
    private val language: AppLanguage,
    private val pathFor: (CncFolder) -> String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or this throws.
        val folder = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { selectedId.value = folder.id }
                .height(58.dp)
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Folder, null, Modifier.size(24.dp), CncColors.accent)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(libraryFolderDisplayName(folder, language), fontSize = CncTypeScale.l, maxLines = 1)
                Text(pathFor(folder), color = CncColors.secondaryText, fontSize = CncTypeScale.s, maxLines = 1)
            }
            // Compares ids, so only the selected folder shows the check.
            if (selectedId.value == folder.id) Icon(
                Icons.Default.Check,
                text(language, "Selected", "已选择"),
                tint = CncColors.accent
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(start = 56.dp),
            thickness = 0.5.dp,
            color = CncColors.border
        )
    }
}

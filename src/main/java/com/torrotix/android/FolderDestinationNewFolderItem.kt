/*
 * Renders a lazy-list row where the user types a folder name and creates it under a parent folder.
 * The caller owns all the state: the text field writes into newFolderName, and the Create button
 * reads selectedId to pick the parent and calls onCreateFolder with the trimmed name and parent
 * id. It then either selects the new folder and clears the field, or sets duplicateName for the
 * caller to react to.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torrotix.android.data.CncFolder
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncRoundedTextField
import com.torrotix.android.ui.CncTypeScale

@Composable
internal fun LazyItemScope.FolderDestinationNewFolderItem(
    language: AppLanguage,
    newFolderName: MutableState<String>,
    focus: FocusManager,
    folders: List<CncFolder>,
    selectedId: MutableState<String?>,
    onCreateFolder: (String, String) -> CncFolder?,
    duplicateName: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = text(language, "New Folder", "新建文件夹"),
            color = CncColors.secondaryText,
            fontSize = CncTypeScale.m,
            fontWeight = FontWeight.Medium
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 lets the field take the row width left over after the button.
            CncRoundedTextField(
                newFolderName.value,
                { newFolderName.value = it },
                text(language, "Folder Name", "文件夹名称"),
                Modifier.weight(1f)
            )
            // The button is enabled only while the name has non-blank text, and clearing focus
            // hides the keyboard. When no folder matches the selected or root id, folders must be
            // non-empty, since first() throws on an empty list.
            TextButton(
                onClick = {
                    focus.clearFocus()
                    // Parent is the selected folder, else the library root, else the first folder
                    val parent = folders.firstOrNull { it.id == selectedId.value }
                        ?: folders.firstOrNull { it.id == "library-root" }
                        ?: folders.first()
                    val folder = onCreateFolder(newFolderName.value.trim(), parent.id)
                    if (folder != null) {
                        // The new folder becomes the selection. The field is cleared only on
                        // success, so a rejected name stays editable.
                        selectedId.value = folder.id
                        newFolderName.value = ""
                    } else {
                        // A null result is treated as a duplicate name.
                        duplicateName.value = true
                    }
                },
                enabled = newFolderName.value.isNotBlank()
            ) {
                Text(text(language, "Create", "创建"), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/*
 * Renders a fixed-height sheet body for choosing a destination folder: a header with Cancel and
 * confirm actions, then either an empty-state message or a path-sorted folder list ending in a
 * field for creating a new folder. The current choice lives in the shared selectedId state, which
 * the rows and the new-folder field write and the header reads. Confirm turns that id back into a
 * folder and passes it to onConfirm.
 */
package com.torrotix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.text.font.FontWeight
import com.torrotix.android.ui.CncHeaderTextButton

import com.torrotix.android.data.CncFolder
import com.torrotix.android.ui.CncColors

internal class FolderDestinationSheetContent(
    private val sheetHeight: Dp,
    private val title: String,
    private val language: AppLanguage,
    private val actionLabel: String,
    private val onDismiss: () -> Unit,
    private val folders: List<CncFolder>,
    private val selectedId: MutableState<String?>,
    private val onConfirm: (CncFolder) -> Unit,
    private val pathFor: (CncFolder) -> String,
    private val newFolderName: MutableState<String>,
    private val focus: FocusManager,
    private val onCreateFolder: (String, String) -> CncFolder?,
    private val duplicateName: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.fillMaxWidth().height(sheetHeight).background(CncColors.canvas)) {
            // The confirm action is enabled only while an id is selected, so it cannot fire with
            // nothing chosen.
            IosSheetHeader(title, text(language, "Cancel", "取消"), actionLabel, selectedId.value != null, onDismiss) {
                // If the selected id matches no folder in the list, onConfirm is not called.
                folders.firstOrNull { it.id == selectedId.value }?.let(onConfirm)
            }
            if (folders.isEmpty()) {
                Box(Modifier.fillMaxWidth().weight(1f), Alignment.Center) { Text(text = text(language, "No writable destination is available.", "没有可写入的目标文件夹。"), color = CncColors.secondaryText) }
            } else {
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    // Rows are keyed by id, so each row keeps its identity when sorting by the
                    // pathFor string reorders the list.
                    val sorted = folders.sortedBy(pathFor)
                    items(sorted.size, key = { sorted[it].id }) { FolderItemContent(sorted, selectedId, language, pathFor)(this, it) }
                    // The create field appears only when at least one folder exists, as the list's
                    // last item.
                    item { FolderDestinationNewFolderItem(language, newFolderName, focus, folders, selectedId, onCreateFolder, duplicateName) }
                }
            }
        }
    }
}

/** Sheet header: Cancel at the start, the title centred, the action at the end (greyed when disabled). */
@Composable
internal fun IosSheetHeader(
    title: String,
    cancelLabel: String,
    actionLabel: String,
    actionEnabled: Boolean,
    onCancel: () -> Unit,
    onAction: () -> Unit,
) {
    Box(Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 16.dp)) {
        Box(Modifier.align(Alignment.CenterStart)) { CncHeaderTextButton(text = cancelLabel, onClick = onCancel) }
        Text(title, Modifier.align(Alignment.Center), fontWeight = FontWeight.SemiBold)
        Box(Modifier.align(Alignment.CenterEnd)) { CncHeaderTextButton(text = actionLabel, enabled = actionEnabled, onClick = onAction) }
    }
}

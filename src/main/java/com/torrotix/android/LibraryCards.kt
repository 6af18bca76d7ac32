/*
 * Draws the library's folder and program rows and its empty-folder placeholder. LibraryFolderCard
 * and LibraryProgramCard each work out a subtitle and a list of labelled actions, then pass them
 * to the shared LibraryRow. LibraryRow handles tap and long press, the multi-selection check icon,
 * depth indentation and the overflow menu. The folder card reads the library tree to decide which
 * actions its place allows. The program card shows an action only when the caller passes its
 * callback.
 */
package com.torrotix.android

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.LibraryFolderKind
import com.torrotix.android.data.ProgramLibraryTree
import com.torrotix.android.ui.CncColors

/**
 * One folder row. A tap opens it (in multi-selection it picks it), a long press picks it; the
 * row's menu holds the actions the folder's place allows.
 */
@Composable
internal fun LibraryFolderCard(
    folder: CncFolder,
    language: AppLanguage,
    tree: ProgramLibraryTree,
    programs: List<CncProgram>,
    onOpen: () -> Unit,
    onRestore: () -> Unit,
    onPermanentDelete: () -> Unit,
    onRename: () -> Unit,
    onMove: () -> Unit,
    onProperties: () -> Unit,
    onTrash: () -> Unit,
    onCopy: (() -> Unit)?,
    onEmptyTrash: (() -> Unit)?,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onLongPress: () -> Unit,
    multiSelectionMode: Boolean,
    depth: Int = 0,
    expanded: Boolean = false,
    folderPath: String? = null,
) {
    // A folder's row subtitle defaults to its item count.
    val name = libraryFolderDisplayName(folder, language)
    // Only direct contents are counted: a folder with 2 subfolders and 3 programs inside it shows
    // "5 items", and nested items are not included.
    val count = tree.children(folder.id).size + programs.count { it.folderId == folder.id }
    // The trash folder itself is excluded, so it is not offered Restore or Delete Permanently.
    val inTrash = folder.id != "library-trash" && tree.isInTrash(folder.id)
    // Renaming, moving, copying and trashing are offered only for user folders that are neither
    // among the built-in samples nor in the trash.
    val editable = folder.kind == LibraryFolderKind.USER && !tree.isInBuiltInSamples(folder.id) && !inTrash
    // Menu order is restore actions, then editing actions, then Empty Trash, and an empty list
    // hides the menu button.
    val actions = buildList {
        if (inTrash) {
            add(text(language, "Restore", "恢复") to onRestore)
            add(text(language, "Delete Permanently", "永久删除") to onPermanentDelete)
        }
        if (editable) {
            add(text(language, "Rename", "重命名") to onRename)
            add(text(language, "Move", "移动") to onMove)
            onCopy?.let { add(text(language, "Copy", "复制") to it) }
            add(text(language, "Properties", "属性") to onProperties)
            add(text(language, "Move to Trash", "移到回收站") to onTrash)
        }
        // Empty Trash appears only when the caller passes its callback.
        onEmptyTrash?.let { add(text(language, "Empty Trash", "清空回收站") to it) }
    }
    // A given folderPath replaces the item count in the subtitle.
    LibraryRow(
        title = name,
        subtitle = folderPath ?: text(language, "$count items", "$count 项"),
        icon = { Icon(Icons.Outlined.Folder, null, tint = CncColors.Accent) },
        depth = depth,
        highlighted = expanded,
        multiSelectionMode = multiSelectionMode,
        multiSelected = isSelected,
        onClick = if (multiSelectionMode) onSelect else onOpen,
        onLongClick = onLongPress,
        actions = actions,
        language = language,
    )
}

/** One program row: a tap selects it, a long press starts multi-selection; the menu holds its actions. */
@Composable
internal fun LibraryProgramCard(
    program: CncProgram,
    language: AppLanguage,
    selected: Boolean,
    onClick: () -> Unit,
    onSelect: () -> Unit,
    onRename: (() -> Unit)?,
    onMove: (() -> Unit)?,
    onCopy: (() -> Unit)?,
    onRestore: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    onPreview: () -> Unit,
    multiSelectionMode: Boolean,
    depth: Int = 0,
    path: String? = null,
) {
    // Whether the program is in the trash is inferred from the caller passing a restore callback.
    val inTrash = onRestore != null
    val actions = buildList {
        // Preview is always offered, so a program row always has a menu outside multi-selection.
        add(text(language, "Preview", "预览") to onPreview)
        onRestore?.let { add(text(language, "Restore", "恢复") to it) }
        onRename?.let { add(text(language, "Rename", "重命名") to it) }
        onMove?.let { add(text(language, "Move", "移动") to it) }
        onCopy?.let { add(text(language, "Copy", "复制") to it) }
        onDelete?.let {
            // The same delete callback is labelled as permanent deletion inside the trash and as a
            // move to trash elsewhere.
            add((if (inTrash) text(language, "Delete Permanently", "永久删除") else text(language, "Move to Trash", "移到回收站")) to it)
        }
    }
    // Any machine type other than TURNING is shown as Milling.
    val kind = text(language, if (program.machineType.name == "TURNING") "Turning" else "Milling", if (program.machineType.name == "TURNING") "车削" else "铣削")
    LibraryRow(
        title = program.fileName,
        subtitle = listOfNotNull(program.controller.name, kind, path?.takeIf { it.isNotEmpty() }).joinToString(" · "),
        icon = { Icon(Icons.Outlined.Description, null, tint = CncColors.SecondaryText) },
        depth = depth,
        highlighted = selected && !multiSelectionMode,
        multiSelectionMode = multiSelectionMode,
        multiSelected = selected,
        onClick = onClick,
        onLongClick = onSelect,
        actions = actions,
        language = language,
    )
}

/**
 * combinedClickable is experimental API, which is why the opt-in is needed.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LibraryRow(
    title: String,
    subtitle: String,
    icon: @Composable () -> Unit,
    depth: Int,
    highlighted: Boolean,
    multiSelectionMode: Boolean,
    multiSelected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    actions: List<Pair<String, () -> Unit>>,
    language: AppLanguage,
) {
    // Each row keeps its own menu state, so opening one row's menu leaves the others closed.
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (highlighted) CncColors.SelectedSurface else CncColors.Canvas)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(start = (16 + 20 * depth).dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check icon and its spacer appear only in multi-selection, pushing the row's own icon
        // to the right.
        if (multiSelectionMode) {
            Icon(
                if (multiSelected) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                null,
                tint = if (multiSelected) CncColors.Accent else CncColors.SecondaryText,
            )
            Spacer(Modifier.width(8.dp))
        }
        icon()
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = CncColors.SecondaryText, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        // The menu is hidden during multi-selection, so taps there only toggle selection.
        if (actions.isNotEmpty() && !multiSelectionMode) {
            Box {
                IconButton(onClick = { menu = true }) {
                    Icon(Icons.Outlined.MoreVert, text(language, "Actions for $title", "$title 的操作"))
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // The menu closes before the action runs, so an action that opens a dialog
                    // does not leave it showing.
                    actions.forEach { (label, action) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = {
                            menu = false
                            action()
                        })
                    }
                }
            }
        }
    }
    // The divider inset is a fixed 52dp and does not follow the row's depth indent.
    HorizontalDivider(Modifier.padding(start = 52.dp), thickness = 0.5.dp, color = CncColors.Border)
}

/** Shown in an empty folder: create a program or folder, or open files (membership checked by the caller). */
@Composable
internal fun LibraryEmptyState(
    language: AppLanguage,
    isTrash: Boolean,
    onCreate: () -> Unit,
    onCreateFolder: () -> Unit,
    onOpenExistingFile: () -> Unit,
) {
    // The trash shows only a message, with none of the create or open buttons.
    if (isTrash) {
        EmptyState(text(language, "Trash is empty", "回收站为空"), text(language, "Deleted items appear here", "删除的项目会显示在这里"))
        return
    }
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        EmptyState(text(language, "No programs", "没有程序"), text(language, "Create a program or open an existing file", "新建程序或打开已有文件"))
        TextButton(onClick = onCreate) { Text(text(language, "New Program", "新建程序")) }
        TextButton(onClick = onCreateFolder) { Text(text(language, "New Folder", "新建文件夹")) }
        TextButton(onClick = onOpenExistingFile) { Text(text(language, "Open Existing File", "打开已有文件")) }
    }
}

/**
 * Centres a title and a message as a placeholder for an empty list.
 */
@Composable
internal fun EmptyState(title: String, message: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(message, color = CncColors.SecondaryText, style = MaterialTheme.typography.bodyMedium)
    }
}

/*
 * Builds the body of the library's overflow dropdown as a composable ColumnScope lambda, grouped
 * into app entries, the two sort choices, folder actions that are left out in trash, a scan entry
 * in the Scanned folder and an empty-trash entry. Every item's click first sets moreExpandedState
 * to false and then acts. An action either calls a caller callback or writes into MutableState
 * objects the caller owns: the single and multi selection, multi-selection mode, the import
 * chooser flag, the folder-creation flag and the empty-trash request. Gated items call
 * hasMembershipAccess when clicked, not when the menu is built. The small helpers below build the
 * labels and the sort icons.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.SortByAlpha
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ProgramLibraryFolderIds
import com.torrotix.android.data.ProgramLibraryTree
import com.torrotix.android.membership.MembershipProtectedFeature
import com.torrotix.android.ui.CncDropdownDivider
import com.torrotix.android.ui.CncDropdownMenuItem
import com.torrotix.android.ui.CncDropdownSectionTitle

/**
 * Returns a lambda instead of emitting items directly, so it can serve as ColumnScope content, and
 * the remember calls inside it run only when that lambda is composed.
 */
internal fun LibraryDropdownMenuContent(
    onSettings: () -> Unit,
    onContact: () -> Unit,
    onGuide: () -> Unit,
    onMembership: () -> Unit,
    language: AppLanguage,
    onSortModeChanged: (LibrarySortMode) -> Unit,
    sortMode: LibrarySortMode,
    currentIsTrash: Boolean,
    selectedProgramIdState: MutableState<String?>,
    selectedProgramIdsState: MutableState<Set<String>>,
    selectedFolderIdsState: MutableState<Set<String>>,
    multiSelectionModeState: MutableState<Boolean>,
    hasMembershipAccess: () -> Boolean,
    onMembershipRequired: (MembershipProtectedFeature) -> Unit,
    tree: ProgramLibraryTree,
    currentFolder: CncFolder,
    emptyTrashRequestedState: MutableState<Boolean>,
    moreExpandedState: MutableState<Boolean>,
    membershipMenuTitle: String,
    showImportSourceChooserState: MutableState<Boolean>,
    creatingFolderState: MutableState<Boolean>,
    onScan: () -> Unit,
): @Composable (ColumnScope.() -> Unit) {
    return {
        // Each click handler is remembered with its callback as key, so the same lambda is reused
        // across recompositions until that callback changes.
        CncDropdownMenuItem(SettingsMenuLabel(language), remember(onSettings) { {
            moreExpandedState.value = false
            onSettings()
        } }, leadingIcon = { Icon(Icons.Outlined.Settings, contentDescription = null) })
        CncDropdownMenuItem(ContactMenuLabel(language), remember(onContact) { {
            moreExpandedState.value = false
            onContact()
        } }, leadingIcon = { Icon(Icons.Outlined.Email, contentDescription = null) })
        CncDropdownMenuItem(GuideMenuLabel(language), remember(onGuide) { {
            moreExpandedState.value = false
            onGuide()
        } }, leadingIcon = { Icon(Icons.Outlined.Info, contentDescription = null) })
        CncDropdownMenuItem(MembershipMenuLabel(membershipMenuTitle), remember(onMembership) { {
            moreExpandedState.value = false
            onMembership()
        } }, leadingIcon = { Icon(Icons.Outlined.Star, contentDescription = null) })
        CncDropdownDivider()
        CncDropdownSectionTitle(text(language, "Sort", "\u6392\u5e8f"))
        // Both sort items are keyed on onSortModeChanged, and checked is true only on the item
        // whose mode equals sortMode, so at most one item is marked.
        CncDropdownMenuItem(SortNameItemTitle(language), remember(onSortModeChanged) { {
            moreExpandedState.value = false
            onSortModeChanged(LibrarySortMode.NAME)
        } }, leadingIcon = SortNameItemIcon(sortMode), checked = sortMode == LibrarySortMode.NAME)
        CncDropdownMenuItem(SortDateItemTitle(language), remember(onSortModeChanged) { {
            moreExpandedState.value = false
            onSortModeChanged(LibrarySortMode.DATE)
        } }, leadingIcon = SortDateItemIcon(sortMode), checked = sortMode == LibrarySortMode.DATE)
        // Selection, import, transfer and new-folder items appear only when currentIsTrash is
        // false.
        if (!currentIsTrash) {
            CncDropdownDivider()
            // All three selection states are cleared before multi-selection mode is turned on, so
            // the mode starts with nothing selected and no single program still chosen.
            CncDropdownMenuItem(SelectMultipleLabel(language), remember(selectedProgramIdState, selectedProgramIdsState, selectedFolderIdsState, multiSelectionModeState) { {
                moreExpandedState.value = false
                selectedProgramIdState.value = null
                selectedProgramIdsState.value = emptySet()
                selectedFolderIdsState.value = emptySet()
                multiSelectionModeState.value = true
            } }, leadingIcon = { Icon(Icons.Outlined.CheckCircle, contentDescription = null) })
            // Import and transfer need membership; otherwise the membership prompt is shown.
            CncDropdownMenuItem(ImportLabel(language), remember(hasMembershipAccess, onMembershipRequired) { {
                moreExpandedState.value = false
                // Access is checked at click time; with access, only the chooser flag is raised
                // and nothing is imported here.
                if (hasMembershipAccess()) showImportSourceChooserState.value = true
                else onMembershipRequired(MembershipProtectedFeature.TRANSFER)
            } }, leadingIcon = { Icon(Icons.Outlined.AddCircle, contentDescription = null) })
            // With access, Transfer resets the selection exactly as Select Multiple does and
            // enters multi-selection mode; without it, the prompt receives TRANSFER.
            CncDropdownMenuItem(TransferLabel(language), remember(hasMembershipAccess, selectedProgramIdState, selectedProgramIdsState, selectedFolderIdsState, multiSelectionModeState, onMembershipRequired) { {
                moreExpandedState.value = false
                if (hasMembershipAccess()) {
                    selectedProgramIdState.value = null
                    selectedProgramIdsState.value = emptySet()
                    selectedFolderIdsState.value = emptySet()
                    multiSelectionModeState.value = true
                } else onMembershipRequired(MembershipProtectedFeature.TRANSFER)
            } }, leadingIcon = { Icon(Icons.Outlined.Send, contentDescription = null) })
            CncDropdownDivider()
            // enabled is computed from tree.canCreateFolderIn(currentFolder.id) at composition, so
            // when it is false the item still shows but cannot be clicked; a click only sets
            // creatingFolderState.
            CncDropdownMenuItem(NewFolderLabel(language), remember { {
                moreExpandedState.value = false
                creatingFolderState.value = true
            } }, leadingIcon = { Icon(Icons.Outlined.Add, contentDescription = null) }, enabled = tree.canCreateFolderIn(currentFolder.id))
        }
        // Scanning saves into Scanned, so it is offered there; like import it needs membership.
        if (currentFolder.id == ProgramLibraryFolderIds.SCANNED) {
            CncDropdownDivider()
            // Without access this prompts with the OCR feature, not with TRANSFER as import and
            // transfer do.
            CncDropdownMenuItem(ScanProgramLabel(language), remember(hasMembershipAccess, onMembershipRequired, onScan) { {
                moreExpandedState.value = false
                if (hasMembershipAccess()) onScan() else onMembershipRequired(MembershipProtectedFeature.OCR)
            } }, leadingIcon = { Icon(Icons.Outlined.DocumentScanner, contentDescription = null) })
        }
        // This test compares the folder id with the literal "library-trash" and does not read
        // currentIsTrash, so whether the item appears depends only on currentFolder.id.
        if (currentFolder.id == "library-trash") {
            CncDropdownDivider()
            // The click only sets emptyTrashRequestedState to true; this menu deletes nothing
            // itself.
            CncDropdownMenuItem(EmptyTrashLabel(language), remember(emptyTrashRequestedState) { {
                moreExpandedState.value = false
                emptyTrashRequestedState.value = true
            } }, leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) })
        }
    }
}

/**
 * The label string is fixed when the slot is made, so after a language change the label must be
 * built again to show the other text.
 */
private fun menuLabel(label: String): @Composable () -> Unit = { Text(label) }

/**
 * Each helper passes an English string and a second-language string, together with the language,
 * to text and wraps the result as a Text slot.
 */
internal fun SettingsMenuLabel(language: AppLanguage) = menuLabel(text(language, "Settings", "设置"))
internal fun ContactMenuLabel(language: AppLanguage) = menuLabel(text(language, "Contact Developer", "联系开发者"))
internal fun GuideMenuLabel(language: AppLanguage) = menuLabel(text(language, "User Guide", "使用指南"))
/**
 * The membership title is used as given, with no language choice made here.
 */
internal fun MembershipMenuLabel(title: String) = menuLabel(title)
internal fun SortNameItemTitle(language: AppLanguage) = menuLabel(text(language, "Name", "名称"))
internal fun SortDateItemTitle(language: AppLanguage) = menuLabel(text(language, "Date", "日期"))
internal fun SelectMultipleLabel(language: AppLanguage) = menuLabel(text(language, "Select Multiple", "多选"))
internal fun ImportLabel(language: AppLanguage) = menuLabel(text(language, "Import", "导入"))
internal fun TransferLabel(language: AppLanguage) = menuLabel(text(language, "Transfer", "传输"))
internal fun NewFolderLabel(language: AppLanguage) = menuLabel(text(language, "New Folder", "新建文件夹"))
internal fun ScanProgramLabel(language: AppLanguage) = menuLabel(text(language, "Scan Program", "扫描程序"))
internal fun EmptyTrashLabel(language: AppLanguage) = menuLabel(text(language, "Empty Trash", "清空回收站"))

/** The sort items show their icon only on the mode in use. */
internal fun SortNameItemIcon(sortMode: LibrarySortMode): (@Composable () -> Unit)? =
    if (sortMode == LibrarySortMode.NAME) { { Icon(Icons.Outlined.SortByAlpha, contentDescription = null) } } else null

/**
 * Like the name item, the date item has no leading icon, because the helper returns null, unless
 * DATE is the current mode.
 */
internal fun SortDateItemIcon(sortMode: LibrarySortMode): (@Composable () -> Unit)? =
    if (sortMode == LibrarySortMode.DATE) { { Icon(Icons.Outlined.Schedule, contentDescription = null) } } else null

/*
 * Renders the program library page and turns row, menu and toolbar requests into sheets, dialogs
 * and repository calls. Programs are first filtered against the sample settings, then shown in one
 * of three layouts: search results, an expandable tree, or the contents of one folder. Selecting a
 * program opens a bar at the bottom with Edit and Close. Move and copy always run in the same
 * order: choose a destination, check for name conflicts, then apply the transfer at once or after
 * a prompt. The three private dialogs at the end report back only through their callbacks, and the
 * caller clears its request state when one closes.
 */
package com.torrotix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalContext
import com.torrotix.android.ui.CncDropdownDivider
import com.torrotix.android.ui.CncDropdownMenuItem
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.Controller
import com.torrotix.android.data.ImportConflictResolution
import com.torrotix.android.data.MachineType
import com.torrotix.android.data.ProgramLibraryTree
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.membership.MembershipProtectedFeature
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.LibraryFolderTransition

/**
 * The library page (the root's libraryContent). Rows only record what was asked for (the
 * requested-id states); this screen shows the matching sheet or dialog and calls the repository.
 * Pages of other issues (import, settings, contact, guide, membership) are reached through the
 * callbacks the root wires. active is false while the page lies under a modal.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LibraryScreen(
    active: Boolean,
    repository: ProgramRepository,
    appPreferences: AppPreferences,
    preferences: AppPreferenceState,
    allPrograms: List<CncProgram>,
    folders: List<CncFolder>,
    hasMembershipAccess: () -> Boolean,
    onMembershipRequired: (MembershipProtectedFeature) -> Unit,
    membershipMenuTitle: String,
    guidedProgramId: String?,
    interactiveGuideStep: InteractiveGuideStep?,
    onInteractiveGuideStepChanged: (InteractiveGuideStep?) -> Unit,
    requestedProgramId: MutableState<String?>,
    onOpenProgram: (CncProgram) -> Unit,
    onImport: () -> Unit,
    onExportRecoveryPackage: () -> Unit,
    onImportRecoveryPackage: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenContact: () -> Unit,
    onOpenGuide: () -> Unit,
    onOpenMembership: () -> Unit,
    onOpenOcr: () -> Unit,
) {
    // The language, sort mode and display mode are read again on each composition, so a change in
    // settings redraws the page without extra state.
    val language = preferences.language
    val sortMode = preferences.librarySortMode
    val displayMode = preferences.libraryDisplayMode
    // The tree is rebuilt only when a different folders list arrives, because folders is the
    // remember key. Every lookup below (folder, children, ancestors, trash and sample checks) goes
    // through this one instance.
    val tree = remember(folders) { ProgramLibraryTree(folders) }
    // Built-in samples of a controller whose samples are switched off in settings are hidden.
    val programs = allPrograms.filter {
        // A program is kept if it is outside the built-in samples or if its controller's sample
        // switch is on. A null folderId makes the let yield null, which is not true, so the
        // program is kept. Any controller other than SIEMENS is checked against the Fanuc switch.
        // For example, a FANUC sample is hidden when showFanucSamples is false.
        it.folderId?.let(tree::isInBuiltInSamples) != true ||
            (if (it.controller == Controller.SIEMENS) preferences.showSiemensSamples else preferences.showFanucSamples)
    }
    // These setters are remembered per AppPreferences instance and then called as plain functions:
    // the display toggle and the last-folder effect call them directly, and the sort setter is
    // handed to the menu.
    val onSortModeChanged = remember(appPreferences) { LibrarySortModeSetter(appPreferences) }
    val onDisplayModeChanged = remember(appPreferences) { LibraryDisplayModeReference(appPreferences) }
    val saveLastFolder = remember(appPreferences) { LastLibraryFolderIdSetter(appPreferences) }

    // The starting folder comes from the last saved folder preference. rememberSaveable keeps the
    // current choice across configuration changes.
    val currentFolderId = rememberSaveable { mutableStateOf(preferences.lastLibraryFolderId) }
    // If the stored id no longer names a folder in the tree, for example because it was deleted,
    // the page falls back to "library-root". requireNotNull throws if the tree has no such root.
    val currentFolder = tree.folder(currentFolderId.value) ?: requireNotNull(tree.folder("library-root"))
    // Keyed on the resolved id, so the fallback to the root is also saved as the last folder.
    LaunchedEffect(currentFolder.id) { saveLastFolder(currentFolder.id) }
    // Expansion state for tree mode. It is not saveable, so every folder is collapsed again after
    // a configuration change.
    val expandedFolderIds = remember { mutableStateOf(setOf<String>()) }
    val query = rememberSaveable { mutableStateOf("") }
    val multiSelectionMode = remember { mutableStateOf(false) }
    val selectedProgramIds = remember { mutableStateOf(setOf<String>()) }
    val selectedFolderIds = remember { mutableStateOf(setOf<String>()) }
    // Only the single selected program survives recreation. The multi-selection sets and the mode
    // flag above it are plain remember.
    val selectedProgramId = rememberSaveable { mutableStateOf<String?>(null) }
    val previewing = remember { mutableStateOf(false) }
    // Each nullable id below is a request. A row sets it, and the block or effect that handles it
    // sets it back to null. When non-null, it shows the matching dialog or triggers the matching
    // repository call.
    val renameProgramId = remember { mutableStateOf<String?>(null) }
    val moveOptionsProgramId = remember { mutableStateOf<String?>(null) }
    val copyOptionsProgramId = remember { mutableStateOf<String?>(null) }
    val restoreProgramId = remember { mutableStateOf<String?>(null) }
    val permanentlyDeleteProgramId = remember { mutableStateOf<String?>(null) }
    val trashProgramId = remember { mutableStateOf<String?>(null) }
    val renameFolderId = remember { mutableStateOf<String?>(null) }
    val moveOptionsFolderId = remember { mutableStateOf<String?>(null) }
    val copyOptionsFolderId = remember { mutableStateOf<String?>(null) }
    val folderPropertiesId = remember { mutableStateOf<String?>(null) }
    val trashFolderId = remember { mutableStateOf<String?>(null) }
    val restoreFolderId = remember { mutableStateOf<String?>(null) }
    val permanentlyDeleteFolderId = remember { mutableStateOf<String?>(null) }
    // The Boolean flags work the same way as the id requests: true while the confirmation, sheet,
    // menu or import hand-off is wanted.
    val emptyTrashRequested = remember { mutableStateOf(false) }
    val creating = remember { mutableStateOf(false) }
    val creatingFolder = remember { mutableStateOf(false) }
    val moreExpanded = remember { mutableStateOf(false) }
    val showImportSourceChooser = remember { mutableStateOf(false) }
    // transferSelection holds a multi-selection move or copy that still needs a destination.
    // pendingTransfer holds a transfer that already has a destination but whose names clash and
    // still await the user's choice.
    val transferSelection = remember { mutableStateOf<PendingLibraryTransfer?>(null) }
    val pendingTransfer = remember { mutableStateOf<PendingLibraryTransfer?>(null) }
    val onGuideStep: (InteractiveGuideStep) -> Unit = onInteractiveGuideStepChanged
    // Builds the path text shown for folders in the destination lists of the new-program,
    // new-folder and transfer sheets.
    val pathFor: (CncFolder) -> String = { ProgramLibraryPresentation.path(tree, it.id) }

    // Binds the guide step and the selection states this screen owns, so callers pass only a
    // folder id. It serves the back button, the back gesture and the jump after a program is
    // created.
    fun openFolderId(id: String) = openFolder(
        interactiveGuideStep, onGuideStep, currentFolderId, selectedProgramId, multiSelectionMode,
        selectedProgramIds, selectedFolderIds, id
    )

    // The root asks for a program (e.g. one just saved elsewhere): show it in its folder.
    LaunchedEffect(requestedProgramId.value, programs) {
        // Returns without clearing the request while the program is not yet in the filtered list.
        // Because programs is a key, the effect runs again when a fresh list arrives, so a request
        // made before the new program is emitted is still served.
        val program = programs.firstOrNull { it.id == requestedProgramId.value } ?: return@LaunchedEffect
        // Cleared before selecting so that the same id can be requested again later and still
        // change the key.
        requestedProgramId.value = null
        selectProgram(
            tree, guidedProgramId, interactiveGuideStep, onGuideStep, expandedFolderIds, currentFolderId, query,
            multiSelectionMode, selectedProgramIds, selectedProgramId, program, true
        )
    }
    // Import opens the import page of the root (the membership check is made by the menu item).
    LaunchedEffect(showImportSourceChooser.value) {
        // The flag is reset first, so the next request changes the key from false to true again
        // and the effect fires. The actual import page belongs to the root.
        if (showImportSourceChooser.value) {
            showImportSourceChooser.value = false
            onImport()
        }
    }
    // Trash and restore need no confirmation: both can be undone from the other side.
    LaunchedEffect(trashProgramId.value, restoreProgramId.value, trashFolderId.value, restoreFolderId.value) {
        // Each non-null key runs its own repository call. Trashing the program that is currently
        // selected also clears the selection, so the bottom bar does not keep showing a program
        // that is now in the trash.
        trashProgramId.value?.let { repository.moveProgramToTrash(it); if (selectedProgramId.value == it) selectedProgramId.value = null }
        restoreProgramId.value?.let { repository.restoreProgramFromTrash(it) }
        trashFolderId.value?.let { repository.moveFolderToTrash(it) }
        restoreFolderId.value?.let { repository.restoreFolderFromTrash(it) }
        // All four requests are reset after the calls. That reset changes the keys and runs the
        // effect once more, but with every value null it does nothing.
        trashProgramId.value = null
        restoreProgramId.value = null
        trashFolderId.value = null
        restoreFolderId.value = null
    }

    // A blank or whitespace-only query gives null, which means no search. Any other text switches
    // the header and the list into search mode, whatever the display mode is.
    val search = query.value.takeIf { it.isNotBlank() }?.let {
        ProgramLibraryPresentation.search(folders, programs, it, sortMode)
    }
    // Passed to the menu so it can offer actions that fit a trash folder, such as emptying the
    // trash.
    val currentIsTrash = tree.isInTrash(currentFolder.id)
    val listMode = displayMode == LibraryDisplayMode.LIST

    Column(Modifier.fillMaxSize().background(CncColors.Canvas)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            val parentId = currentFolder.parentFolderId
            // The back arrow is shown only when no search is active, the folder has a parent, and
            // the presentation rules allow going up in the current display mode.
            if (search == null && parentId != null &&
                ProgramLibraryPresentation.canNavigateToParent(displayMode, currentFolder.id, parentId)
            ) {
                IconButton(onClick = { openFolderId(parentId) }) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, text(language, "Back", "返回"))
                }
            }
            // In list mode the title names the folder being shown. In tree mode every folder is
            // visible at once, so the title is the fixed library name.
            Text(
                if (listMode) libraryFolderDisplayName(currentFolder, language) else text(language, "Program Library", "程序库"),
                Modifier.weight(1f).padding(horizontal = 12.dp),
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Toggles between list and tree and saves the choice through the preference setter.
            // The icon shows the mode the button switches to.
            IconButton(onClick = {
                onDisplayModeChanged(if (listMode) LibraryDisplayMode.TREE else LibraryDisplayMode.LIST)
            }) {
                if (listMode) Icon(Icons.Outlined.AccountTree, text(language, "Tree View", "树状视图"))
                else Icon(Icons.AutoMirrored.Outlined.List, text(language, "List View", "列表视图"))
            }
            // Only raises the request; the new-program dialog further down reacts to it.
            IconButton(onClick = { creating.value = true }) { Icon(Icons.Outlined.Add, text(language, "New Program", "新建程序")) }
            Box {
                // The menu is placed inside a Box so the DropdownMenu is anchored to this button.
                IconButton(onClick = { moreExpanded.value = true }) { Icon(Icons.Outlined.MoreHoriz, text(language, "More", "更多")) }
                DropdownMenu(expanded = moreExpanded.value, onDismissRequest = { moreExpanded.value = false }) {
                    // LibraryDropdownMenuContent returns a composable that is invoked at once. It
                    // receives the menu's own expanded state, so its items can close the menu,
                    // along with the request states it can raise.
                    LibraryDropdownMenuContent(
                        onOpenSettings, onOpenContact, onOpenGuide, onOpenMembership, language, onSortModeChanged, sortMode,
                        currentIsTrash, selectedProgramId, selectedProgramIds, selectedFolderIds, multiSelectionMode,
                        hasMembershipAccess, onMembershipRequired, tree, currentFolder, emptyTrashRequested, moreExpanded,
                        membershipMenuTitle, showImportSourceChooser, creatingFolder, onOpenOcr
                    )()
                    CncDropdownDivider()
                    // Both backup items close the menu before handing control to the root's
                    // recovery-package callbacks.
                    CncDropdownMenuItem({ Text(text(language, "Back Up Library", "备份程序库")) }, {
                        moreExpanded.value = false
                        onExportRecoveryPackage()
                    })
                    CncDropdownMenuItem({ Text(text(language, "Restore Library", "恢复程序库")) }, {
                        moreExpanded.value = false
                        onImportRecoveryPackage()
                    })
                }
            }
        }
        // Typing writes straight into the saveable query, which recomputes search on the next
        // composition. The decoration box draws the field's hint and content through
        // SearchFieldContent.
        BasicTextField(
            value = query.value,
            onValueChange = { query.value = it },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                .background(CncColors.Surface, RoundedCornerShape(10.dp)).padding(10.dp),
            decorationBox = { inner -> SearchFieldContent(preferences, query)(inner) },
        )
        // The selection bar appears only in multi-selection mode and works on both selection sets
        // together.
        if (multiSelectionMode.value) {
            // Programs and folders are counted together. For example, 2 programs and 1 folder show
            // "3 selected", and each action button stays disabled while the count is 0.
            val count = selectedProgramIds.value.size + selectedFolderIds.value.size
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(text(language, "$count selected", "已选择 $count 项"), Modifier.weight(1f))
                // Iterating false then true places Move To before Copy To. Both start the transfer
                // with the current folder as its default destination.
                listOf(false, true).forEach { copying ->
                    TextButton(enabled = count > 0, onClick = {
                        transferSelection.value = PendingLibraryTransfer(
                            selectedProgramIds.value, selectedFolderIds.value, currentFolder.id, copying
                        )
                    }) { Text(if (copying) text(language, "Copy To", "复制到") else text(language, "Move To", "移动到")) }
                }
                // The context is read here in composition, because the click lambda below cannot
                // read composition locals.
                val context = LocalContext.current
                // Sharing needs membership; without it the TRANSFER feature prompt is raised
                // instead. It shares from allPrograms and the full folder list rather than the
                // filtered programs.
                TextButton(enabled = count > 0, onClick = {
                    if (!hasMembershipAccess()) onMembershipRequired(MembershipProtectedFeature.TRANSFER)
                    else shareLibraryItems(
                        context, allPrograms, folders, selectedProgramIds.value, selectedFolderIds.value, text(language, "Share", "分享")
                    )
                }) { Text(text(language, "Share", "分享")) }
                // Done leaves multi-selection and empties both sets, without touching the single
                // selectedProgramId.
                TextButton(onClick = {
                    multiSelectionMode.value = false
                    selectedProgramIds.value = emptySet()
                    selectedFolderIds.value = emptySet()
                }) { Text(text(language, "Done", "完成")) }
            }
        }

        // The back gesture is handled only while active is true, so a page lying under a modal
        // does not react. At the root, parentFolderId is null and onBack does nothing.
        LibraryFolderTransition(
            folderId = currentFolder.id,
            ancestors = tree.ancestors(currentFolder.id).map { it.id },
            parentId = currentFolder.parentFolderId,
            listMode = listMode && search == null,
            canBack = active,
            onBack = { currentFolder.parentFolderId?.let(::openFolderId) },
            modifier = Modifier.weight(1f),
        ) { folderId, _, modifier ->
            val folder = tree.folder(folderId) ?: currentFolder
            // The content lambda gets the folder id currently being drawn by the transition, which
            // can differ from currentFolder. An id the tree no longer knows falls back to
            // currentFolder.
            val childFolders = ProgramLibraryPresentation.sortedFolders(tree.children(folder.id), folder.id, sortMode)
            // Only programs placed directly in this folder are listed, not those in subfolders.
            // They are sorted with the same mode as the folders.
            val visiblePrograms = programs.filter { it.folderId == folder.id }
                .sortedWith(ProgramLibraryPresentation.programComparator(sortMode))
            LazyColumn(modifier) {
                // Search takes priority over both display modes. Without a search, tree mode draws
                // the flattened tree and list mode draws one folder.
                if (search != null) {
                    val folderRows = LibraryFolderItemContent(
                        search.folders, language, tree, programs, expandedFolderIds, query, currentFolderId,
                        selectedProgramId, multiSelectionMode, selectedProgramIds, selectedFolderIds, interactiveGuideStep,
                        onGuideStep, restoreFolderId, permanentlyDeleteFolderId, renameFolderId, moveOptionsFolderId,
                        folderPropertiesId, trashFolderId, copyOptionsFolderId, emptyTrashRequested
                    )
                    // Keys are prefixed by kind, so a folder and a program that share an id do not
                    // collide in the LazyColumn.
                    items(search.folders.size, key = { "folder-" + search.folders[it].id }) { folderRows(this, it) }
                    items(search.programs.size, key = { "program-" + search.programs[it].id }) {
                        LibraryProgramItem(
                            it, search.programs, language, tree, expandedFolderIds, currentFolderId, query,
                            multiSelectionMode, selectedProgramIds, selectedProgramId, guidedProgramId, interactiveGuideStep,
                            onGuideStep, renameProgramId, moveOptionsProgramId, copyOptionsProgramId, restoreProgramId,
                            permanentlyDeleteProgramId, trashProgramId, previewing
                        )
                    }
                    // The plain empty item is shown only when the search matches neither folders
                    // nor programs.
                    if (search.folders.isEmpty() && search.programs.isEmpty()) {
                        item { with(LibraryEmptyItem(language)) { invoke() } }
                    }
                } else if (!listMode) {
                    // The tree is flattened from every folder and filtered program. Only expanded
                    // folders contribute their children, and it is recomputed on each composition
                    // of this content.
                    val rows = ProgramLibraryPresentation.flattenTree(folders, programs, expandedFolderIds.value, sortMode)
                    val treeRows = LibraryTreeRowContent(
                        rows, language, tree, programs, currentFolderId, selectedProgramId, expandedFolderIds,
                        interactiveGuideStep, onGuideStep, restoreFolderId, permanentlyDeleteFolderId, renameFolderId,
                        moveOptionsFolderId, folderPropertiesId, trashFolderId, copyOptionsFolderId, emptyTrashRequested,
                        multiSelectionMode, selectedFolderIds, query, selectedProgramIds, guidedProgramId, renameProgramId,
                        moveOptionsProgramId, copyOptionsProgramId, restoreProgramId, permanentlyDeleteProgramId,
                        trashProgramId, previewing
                    )
                    // The key follows the row type, using the same prefixes as the other two
                    // layouts.
                    items(rows.size, key = { index ->
                        when (val row = rows[index]) {
                            is ProgramLibraryTreeRow.Folder -> "folder-" + row.value.id
                            is ProgramLibraryTreeRow.Program -> "program-" + row.value.id
                        }
                    }) { treeRows(this, it) }
                } else {
                    // In list mode the folder rows and program rows are built once for the whole
                    // list and then indexed per item.
                    val folderRows = LibraryFolderItem(
                        childFolders, language, tree, programs, currentFolderId, selectedProgramId, multiSelectionMode,
                        selectedProgramIds, selectedFolderIds, interactiveGuideStep, onGuideStep, restoreFolderId,
                        permanentlyDeleteFolderId, renameFolderId, moveOptionsFolderId, folderPropertiesId, trashFolderId,
                        copyOptionsFolderId, emptyTrashRequested
                    )
                    val programRows = LibraryProgramItem(
                        visiblePrograms, language, tree, expandedFolderIds, currentFolderId, query, multiSelectionMode,
                        selectedProgramIds, selectedProgramId, guidedProgramId, interactiveGuideStep, onGuideStep,
                        renameProgramId, moveOptionsProgramId, copyOptionsProgramId, restoreProgramId,
                        permanentlyDeleteProgramId, trashProgramId, previewing
                    )
                    // Folders are listed before programs.
                    items(childFolders.size, key = { "folder-" + childFolders[it].id }) { folderRows(this, it) }
                    items(visiblePrograms.size, key = { "program-" + visiblePrograms[it].id }) { programRows(this, it) }
                    // The richer empty state, which offers create and import actions, appears only
                    // in list mode. It is told whether the folder is in the trash.
                    if (childFolders.isEmpty() && visiblePrograms.isEmpty()) {
                        item {
                            with(
                                LibraryEmptyStateItem(
                                    language, tree.isInTrash(folder.id), hasMembershipAccess, onMembershipRequired,
                                    creating, creatingFolder, showImportSourceChooser
                                )
                            ) { invoke() }
                        }
                    }
                }
            }
        }

        // The selected program: open it in the editor; the preview shows its first lines.
        val selected = programs.firstOrNull { it.id == selectedProgramId.value }
        // The selected id is resolved against the filtered programs, so a deleted or hidden
        // program shows no bar even if its id is still set. The bar also stays hidden during
        // multi-selection.
        if (selected != null && !multiSelectionMode.value) {
            Column(Modifier.fillMaxWidth().background(CncColors.Surface).padding(horizontal = 16.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(selected.fileName, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    TextButton(onClick = { onOpenProgram(selected) }) { Text(text(language, "Edit", "编辑")) }
                    // Close clears both the selection and the preview flag, so the next selected
                    // program opens without a preview.
                    TextButton(onClick = {
                        selectedProgramId.value = null
                        previewing.value = false
                    }) { Text(text(language, "Close", "关闭")) }
                }
                if (previewing.value) {
                    Text(
                        selected.content.lineSequence().take(8).joinToString("\n"),
                        color = CncColors.SecondaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }

    // ----- requested actions -----
    if (creating.value) {
        // Only folders that can receive programs are offered as destinations.
        val destinations = folders.filter { tree.isWritableProgramDestination(it.id) }
        // The dialog starts in the current folder if programs can be written there. Otherwise it
        // uses "library-my-programs", and if that folder is missing it still falls back to the
        // current folder.
        val start = currentFolder.takeIf { tree.isWritableProgramDestination(it.id) } ?: tree.folder("library-my-programs") ?: currentFolder
        // The dialog's own folder creation goes straight to the repository, and its guide-step
        // changes are mirrored into the tour only while the tour is on a new-program step.
        NewProgramDialog(
            language = language,
            currentFolder = start,
            destinations = destinations,
            pathFor = pathFor,
            folderName = { libraryFolderDisplayName(it, language) },
            onCreateFolder = { name, parentId -> repository.createFolder(name, parentId) },
            onStepChanged = { step ->
                if (interactiveGuideStep in newProgramGuideSteps) onInteractiveGuideStepChanged(newProgramGuideStep(step))
            },
            onDismiss = {
                creating.value = false
                // The sheet opens again at its first step, and so does the tour.
                if (interactiveGuideStep in newProgramGuideSteps) onInteractiveGuideStepChanged(InteractiveGuideStep.NEW_PROGRAM_PROPERTIES)
            },
            onCreate = { program ->
                // Refused when the folder already holds the same file name.
                if (programs.any { it.folderId == program.folderId && it.fileName == program.fileName }) false
                else {
                    // The saved result's folder and id are used from here on, not the draft's.
                    val saved = repository.save(program)
                    creating.value = false
                    // Navigation happens first and selection second, so the bottom bar shows the
                    // new program inside its folder.
                    saved.folderId?.let(::openFolderId)
                    selectedProgramId.value = saved.id
                    // A completed creation ends the new-program tour.
                    if (interactiveGuideStep in newProgramGuideSteps) onInteractiveGuideStepChanged(null)
                    true
                }
            },
            interactiveGuideStep = interactiveGuideStep,
            onInteractiveGuideStepChanged = onInteractiveGuideStepChanged,
        )
    } else if (active) {
        // The coachmark is drawn outside the sheet only when no creation is in progress and the
        // page is active.
        NewProgramGuideCoachmark(language, interactiveGuideStep, inSheet = false, onInteractiveGuideStepChanged)
    }
    // The states remembered inside this block are discarded when the sheet closes, so each new
    // folder sheet starts with an empty name.
    if (creatingFolder.value) {
        val destinations = folders.filter { tree.canCreateFolderIn(it.id) }
        // The sheet starts in the current folder if folders may be created there, otherwise in
        // "library-root".
        val parentId = remember { mutableStateOf(currentFolder.id.takeIf(tree::canCreateFolderIn) ?: "library-root") }
        val name = remember { mutableStateOf("") }
        val picking = remember { mutableStateOf(false) }
        val duplicate = remember { mutableStateOf(false) }
        ModalBottomSheet(
            onDismissRequest = { creatingFolder.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            dragHandle = null,
        ) {
            // The sheet is told whether the name is non-blank. Its onCreate closes the sheet only
            // when createFolder returns a folder, and otherwise reports false, which keeps the
            // sheet open.
            NewFolderDialogSheet(
                LocalFocusManager.current, language, destinations,
                tree.folder(parentId.value) ?: currentFolder, parentId, name, picking, name.value.isNotBlank(),
                duplicate, pathFor,
                onCreate = { folderName, parent ->
                    val created = repository.createFolder(folderName, parent)
                    if (created != null) creatingFolder.value = false
                    created != null
                },
                onDismiss = { creatingFolder.value = false },
            )
            // The message is shown below the sheet's content for as long as the duplicate flag is
            // true.
            if (duplicate.value) {
                Text(text(language, "A folder with this name already exists here.", "此位置已有同名文件夹。"), Modifier.padding(16.dp), color = CncColors.Accent)
            }
        }
    }

    // If the program has disappeared from the filtered list, the request is dropped instead of
    // opening a dialog. The confirm result is the repository's answer, so a refused name keeps the
    // dialog open.
    renameProgramId.value?.let { id ->
        val program = programs.firstOrNull { it.id == id }
        if (program == null) renameProgramId.value = null
        else LibraryNameDialog(
            language, text(language, "Rename Program", "重命名程序"), program.name, program.fileExtension,
            onDismiss = { renameProgramId.value = null },
        ) { name, extension ->
            repository.updateProgramMetadata(id, name, extension ?: program.fileExtension, program.controller, program.machineType)
        }
    }
    // A null initial extension tells the dialog to show only the name field, and the extension
    // argument it returns is ignored.
    renameFolderId.value?.let { id ->
        val folder = tree.folder(id)
        if (folder == null) renameFolderId.value = null
        else LibraryNameDialog(
            language, text(language, "Rename Folder", "重命名文件夹"), folder.name, null,
            onDismiss = { renameFolderId.value = null },
        ) { name, _ -> repository.renameFolder(id, name) }
    }
    // The chosen controller and machine type are applied to the folder through the repository when
    // the dialog's Apply is pressed.
    folderPropertiesId.value?.let { id ->
        FolderPropertiesDialog(language, onDismiss = { folderPropertiesId.value = null }) { controller, machineType ->
            repository.updateFolderProgramMetadata(id, controller, machineType)
        }
    }

    // Move and copy: one program or folder from its row, or the multi-selection.
    val transferSource = when {
        // A single-item request from a row takes priority over the multi-selection, in this order:
        // program move, program copy, folder move, folder copy. Each one defaults to the current
        // folder as its destination.
        moveOptionsProgramId.value != null -> PendingLibraryTransfer(setOfNotNull(moveOptionsProgramId.value), emptySet(), currentFolder.id, false)
        copyOptionsProgramId.value != null -> PendingLibraryTransfer(setOfNotNull(copyOptionsProgramId.value), emptySet(), currentFolder.id, true)
        moveOptionsFolderId.value != null -> PendingLibraryTransfer(emptySet(), setOfNotNull(moveOptionsFolderId.value), currentFolder.id, false)
        copyOptionsFolderId.value != null -> PendingLibraryTransfer(emptySet(), setOfNotNull(copyOptionsFolderId.value), currentFolder.id, true)
        else -> transferSelection.value
    }
    // Clears every transfer source at once, so transferSource becomes null and the destination
    // sheet leaves composition.
    fun endTransferChoice() {
        moveOptionsProgramId.value = null
        copyOptionsProgramId.value = null
        moveOptionsFolderId.value = null
        copyOptionsFolderId.value = null
        transferSelection.value = null
    }
    // The same transfer object is used both for conflict-free transfers and after the conflict
    // prompt, and it always carries the resolution to use.
    fun applyTransfer(transfer: PendingLibraryTransfer, resolution: ImportConflictResolution) {
        val destination = transfer.destinationId
        // Copies run one item at a time. Programs use any requested name looked up by their id.
        if (transfer.copying) {
            transfer.programIds.forEach { repository.copyProgram(it, destination, transfer.requestedProgramNames[it], resolution) }
            transfer.folderIds.forEach { repository.copyFolder(it, destination, resolution) }
        } else {
            // Programs are moved in a single repository call that includes the requested names.
            // Folders are moved one at a time.
            repository.movePrograms(transfer.programIds, destination, resolution, transfer.requestedProgramNames)
            transfer.folderIds.forEach { repository.moveFolder(it, destination, resolution) }
        }
        // Any applied transfer leaves multi-selection, whether it came from rows or from the
        // selection.
        multiSelectionMode.value = false
        selectedProgramIds.value = emptySet()
        selectedFolderIds.value = emptySet()
    }
    if (transferSource != null) {
        // The moving set holds each folder being moved together with all its descendants. For
        // example, moving A, which contains B, keeps both A and B out of the destination list, so
        // a folder cannot go into its own subtree.
        val moving = transferSource.folderIds.flatMap { tree.descendantsOf(it) + it }.toSet()
        val destinations = folders.filter {
            // If any program is included, the destination must accept programs. A transfer of
            // folders only needs a destination where folders can be created.
            it.id !in moving && if (transferSource.programIds.isNotEmpty()) tree.isWritableProgramDestination(it.id)
            else tree.canCreateFolderIn(it.id)
        }
        // The default destination is preselected only if it is offered. Otherwise nothing starts
        // selected.
        val selectedId = remember { mutableStateOf(transferSource.destinationId.takeIf { id -> destinations.any { it.id == id } }) }
        val newFolderName = remember { mutableStateOf("") }
        val duplicateName = remember { mutableStateOf(false) }
        val focus = LocalFocusManager.current
        ModalBottomSheet(
            onDismissRequest = ::endTransferChoice,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            dragHandle = null,
        ) {
            // The sheet gets the action title and button label, the destinations and the selection
            // state. It can also create a new folder in place through the repository, and it has
            // its own flag for duplicate names.
            with(
                FolderDestinationSheetContent(
                    560.dp,
                    if (transferSource.copying) text(language, "Copy To", "复制到") else text(language, "Move To", "移动到"),
                    language,
                    if (transferSource.copying) text(language, "Copy", "复制") else text(language, "Move", "移动"),
                    ::endTransferChoice,
                    destinations,
                    selectedId,
                    { destination ->
                        val transfer = transferSource.copy(destinationId = destination.id)
                        // The sheet is closed before any repository work. The transfer has already
                        // been copied with its destination, so clearing the sources cannot change
                        // it.
                        endTransferChoice()
                        val conflicts = repository.conflictingItemNames(
                            transfer.programIds, transfer.folderIds, transfer.destinationId, transfer.copying
                        )
                        // With no name clashes the transfer is applied at once with CREATE_COPY.
                        // Any clash hands it to the prompt below.
                        if (conflicts.isEmpty()) applyTransfer(transfer, ImportConflictResolution.CREATE_COPY)
                        else pendingTransfer.value = transfer
                    },
                    pathFor,
                    newFolderName,
                    focus,
                    { name, parentId -> repository.createFolder(name, parentId) },
                    duplicateName,
                )
            ) { invoke() }
        }
    }
    // The conflicting names and whether they can be replaced are asked of the repository again on
    // every composition while the prompt is up.
    pendingTransfer.value?.let { transfer ->
        val names = repository.conflictingItemNames(transfer.programIds, transfer.folderIds, transfer.destinationId, transfer.copying)
        val canReplace = repository.canReplaceConflictingItems(transfer.programIds, transfer.folderIds, transfer.destinationId, transfer.copying)
        // The pending transfer is cleared before anything else. A null resolution means Cancel or
        // dismissal: nothing is moved, and the multi-selection is kept.
        val resolve = { resolution: ImportConflictResolution? ->
            pendingTransfer.value = null
            resolution?.let { applyTransfer(transfer, it) }
        }
        // Keep Both and Cancel are always offered. Replace appears only when the repository says
        // the clashing items can be replaced.
        IosActionPromptDialog(
            title = text(language, "Items with the same name exist", "存在同名项目"),
            message = names.joinToString("\n"),
            actions = listOfNotNull(
                IosPromptAction(text(language, "Keep Both", "保留两者"), CncColors.Accent) { resolve(ImportConflictResolution.CREATE_COPY) },
                if (canReplace) IosPromptAction(text(language, "Replace", "替换"), CncColors.Accent) { resolve(ImportConflictResolution.REPLACE) } else null,
                IosPromptAction(text(language, "Cancel", "取消")) { resolve(null) },
            ),
            onDismiss = { resolve(null) },
        )
    }

    // The confirm dialog runs the deletion and then its dismiss callback, which clears the
    // request.
    permanentlyDeleteProgramId.value?.let { id ->
        LibraryConfirmDialog(language, text(language, "Delete permanently?", "永久删除？"), { permanentlyDeleteProgramId.value = null }) {
            repository.permanentlyDeleteProgram(id)
        }
    }
    permanentlyDeleteFolderId.value?.let { id ->
        LibraryConfirmDialog(language, text(language, "Delete permanently?", "永久删除？"), { permanentlyDeleteFolderId.value = null }) {
            repository.permanentlyDeleteFolder(id)
        }
    }
    // Emptying the trash uses the same confirm dialog and the same Delete label as the single-item
    // deletions.
    if (emptyTrashRequested.value) {
        LibraryConfirmDialog(language, text(language, "Empty the trash?", "清空回收站？"), { emptyTrashRequested.value = false }) {
            repository.emptyTrash()
        }
    }
}

/** Name (and, for a program, extension) editor; stays open while the repository refuses the name. */
@Composable
private fun LibraryNameDialog(
    language: AppLanguage,
    title: String,
    initialName: String,
    initialExtension: String?,
    onDismiss: () -> Unit,
    onConfirm: (String, String?) -> Boolean,
) {
    // The initial values are read only when the dialog is first composed. Later changes to the
    // arguments do not reset what the user has typed.
    var name by remember { mutableStateOf(initialName) }
    var extension by remember { mutableStateOf(initialExtension) }
    var refused by remember { mutableStateOf(false) }
    // Save is enabled only for a non-blank name. The dialog closes only when onConfirm returns
    // true; otherwise the refusal message appears and the entered text stays.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(name, { name = it }, label = { Text(text(language, "Name", "名称")) }, singleLine = true)
                // The extension field exists only when an initial extension was given. Editing it
                // keeps the value non-null, so it is returned with the name.
                extension?.let { value ->
                    OutlinedTextField(value, { extension = it }, label = { Text(text(language, "Extension", "后缀")) }, singleLine = true)
                }
                // Once refused is set, the message stays for as long as this dialog is shown, even
                // after the name is edited.
                if (refused) Text(text(language, "This name cannot be used here.", "此处不能使用该名称。"), color = CncColors.Accent)
            }
        },
        confirmButton = {
            TextButton(enabled = name.isNotBlank(), onClick = { if (onConfirm(name, extension)) onDismiss() else refused = true }) {
                Text(text(language, "Save", "保存"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(text(language, "Cancel", "取消")) } },
    )
}

/** Folder properties: one controller and machine type for every program in the folder's subtree. */
@Composable
private fun FolderPropertiesDialog(
    language: AppLanguage,
    onDismiss: () -> Unit,
    onApply: (Controller, MachineType) -> Unit,
) {
    // The dialog does not receive the folder's current values, so it always opens with FANUC and
    // MILLING chosen.
    var controller by remember { mutableStateOf(Controller.FANUC) }
    var machineType by remember { mutableStateOf(MachineType.MILLING) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text(language, "Folder Properties", "文件夹属性")) },
        text = {
            Column {
                // One radio row is drawn per Controller entry, and each is labelled with the enum
                // name as written.
                Controller.entries.forEach { value ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(controller == value, { controller = value })
                        Text(value.name)
                    }
                }
                // Only these two machine types are offered, each with a label in the current
                // language.
                listOf(MachineType.MILLING to text(language, "Milling", "铣削"), MachineType.TURNING to text(language, "Turning", "车削"))
                    .forEach { (value, label) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(machineType == value, { machineType = value })
                            Text(label)
                        }
                    }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onApply(controller, machineType)
                onDismiss()
            }) { Text(text(language, "Apply", "应用")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(text(language, "Cancel", "取消")) } },
    )
}

/**
 * A shared yes/no prompt whose confirm button is always labelled Delete. Confirming runs the
 * action first and then onDismiss, so the caller's request state is cleared either way.
 */
@Composable
private fun LibraryConfirmDialog(language: AppLanguage, title: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        confirmButton = {
            TextButton(onClick = {
                onConfirm()
                onDismiss()
            }) { Text(text(language, "Delete", "删除")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(text(language, "Cancel", "取消")) } },
    )
}

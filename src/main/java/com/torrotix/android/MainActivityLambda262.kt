/*
 * Captures the library selection, sort and display settings, guided tour state, refresh and search
 * strings, and the library callbacks, and passes them all to mainLambda262 each time the Composer
 * invokes this block. Lists such as selectedItems, selectedFolders and selectedPrograms are held
 * as given, so the block renders the selection as it was when the object was built. Three Int
 * masks travel with the data and come before the composer and the live changed value at the end of
 * the call.
 */
package com.torrotix.android

import androidx.compose.runtime.Composer
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository

/**
 * Composable library content block: forwards the captured parameters and the composer to [mainLambda262].
 */

internal class MainActivityLambda262(
    private val `$selectedItems`: List<ProgramLibraryItem>,
    private val `$selectedFolders`: List<CncFolder>,
    private val `$repository`: ProgramRepository?,
    private val `$language`: AppLanguage,
    private val `$sortMode`: LibrarySortMode,
    private val `$displayMode`: LibraryDisplayMode,
    private val `$isSelectionMode`: Boolean,
    private val `$hasProtectedSelection`: Boolean,
    private val `$refreshToken`: String,
    private val `$recoverySearch`: String,
    private val `$onOpenRecoveryPreview`: () -> Unit,
    private val `$onOpenFolder`: (SelectedLibraryFolder) -> Unit,
    private val `$onRenameFolder`: (CncFolder) -> Unit,
    private val `$onOpenProgram`: (CncProgram) -> Unit,
    private val `$onSelectFolder`: (Long?) -> Unit,
    private val `$onRefresh`: () -> Unit,
    private val `$onAddFolder`: () -> Unit,
    private val `$onEnterSelectionMode`: () -> Unit,
    private val `$onExitSelectionMode`: () -> Unit,
    private val `$onMoveSelected`: () -> Unit,
    private val `$interactiveLibraryTourHint`: String?,
    private val `$onSkipInteractiveLibraryTour`: () -> Unit,
    private val `$interactiveLibraryTourStep`: InteractiveGuideStep?,
    private val `$selectedFolderName`: String?,
    private val `$onManageSelectedFolder`: (CncFolder?) -> Unit,
    private val `$selectedPrograms`: List<CncProgram>,
    private val `$onExportRecoveryPackage`: () -> Unit,
    private val `$onImportRecoveryPackage`: () -> Unit,
    private val `$onToggleProgramSelection`: (CncProgram) -> Unit,
    private val `$$dirty`: Int,
    private val `$$dirty1`: Int,
    private val `$$changed`: Int
) : Function2<Composer?, Int, Unit> {
    // composer is nullable in this signature and is passed on unchanged, with no check here.
    override fun invoke(
        composer: Composer?,
        changed: Int
    ) {
        // Many callbacks share the type () -> Unit, including onOpenRecoveryPreview, onRefresh,
        // onAddFolder, onEnterSelectionMode, onExitSelectionMode, onMoveSelected,
        // onExportRecoveryPackage and onImportRecoveryPackage. A reordering would compile yet wire
        // a button to the wrong action, so edit the constructor and this call together.
        mainLambda262(`$selectedItems`, `$selectedFolders`, `$repository`, `$language`, `$sortMode`, `$displayMode`, `$isSelectionMode`, `$hasProtectedSelection`, `$refreshToken`, `$recoverySearch`, `$onOpenRecoveryPreview`, `$onOpenFolder`, `$onRenameFolder`, `$onOpenProgram`, `$onSelectFolder`, `$onRefresh`, `$onAddFolder`, `$onEnterSelectionMode`, `$onExitSelectionMode`, `$onMoveSelected`, `$interactiveLibraryTourHint`, `$onSkipInteractiveLibraryTour`, `$interactiveLibraryTourStep`, `$selectedFolderName`, `$onManageSelectedFolder`, `$selectedPrograms`, `$onExportRecoveryPackage`, `$onImportRecoveryPackage`, `$onToggleProgramSelection`, `$$dirty`, `$$dirty1`, `$$changed`, composer, changed)
    }
}

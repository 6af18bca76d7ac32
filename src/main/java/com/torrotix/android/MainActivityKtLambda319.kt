/*
 * Captures a program, the repository, a dismiss callback, folder and category lists and seven
 * MutableState<Boolean> holders. It runs mainActivityLambda319 with all of them, in the listed
 * order, whenever this no-argument callback is invoked.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository

class MainActivityKtLambda319(
    val `$program`: CncProgram,
    val `$language`: AppLanguage,
    val `$actionsExpanded$delegate`: MutableState<Boolean>,
    val `$repository`: ProgramRepository,
    val `$onDismiss`: (String) -> Unit,
    val `$folders`: List<CncFolder>,
    val `$visibleCategories`: List<ProgramLibraryCategoryDefinition>,
    val `$renameDialogVisible$delegate`: MutableState<Boolean>,
    val `$deleteDialogVisible$delegate`: MutableState<Boolean>,
    val `$shareDialogVisible$delegate`: MutableState<Boolean>,
    val `$moveDialogVisible$delegate`: MutableState<Boolean>,
    val `$categoryDialogVisible$delegate`: MutableState<Boolean>,
    val `$tagsDialogVisible$delegate`: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    // The seven Boolean holders share one type, so the compiler cannot catch a reordering among
    // them. Keep this argument list in step with the callee's parameter order.
    mainActivityLambda319(
        `$program`,
        `$language`,
        `$actionsExpanded$delegate`,
        `$repository`,
        `$onDismiss`,
        `$folders`,
        `$visibleCategories`,
        `$renameDialogVisible$delegate`,
        `$deleteDialogVisible$delegate`,
        `$shareDialogVisible$delegate`,
        `$moveDialogVisible$delegate`,
        `$categoryDialogVisible$delegate`,
        `$tagsDialogVisible$delegate`,
    )
  }
}

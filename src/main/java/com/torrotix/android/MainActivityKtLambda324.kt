/*
 * Acts as a no-argument callback bound to one program and its label. Fourteen captured values,
 * including seven MutableState<Boolean> holders, are kept as fields and forwarded in a fixed order
 * to mainActivityLambda324 each time invoke runs.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository

/**
 * The holders themselves are stored, not their current values, so flags read or set through them
 * reflect the state at call time rather than the state when this object was built.
 */
class MainActivityKtLambda324(
    val `$program`: CncProgram,
    val `$label`: String,
    val `$actionsExpanded$delegate`: MutableState<Boolean>,
    val `$repository`: ProgramRepository,
    val `$onDismiss`: (String) -> Unit,
    val `$folders`: List<CncFolder>,
    val `$language`: AppLanguage,
    val `$visibleCategories`: List<ProgramLibraryCategoryDefinition>,
    val `$renameDialogVisible$delegate`: MutableState<Boolean>,
    val `$deleteDialogVisible$delegate`: MutableState<Boolean>,
    val `$shareDialogVisible$delegate`: MutableState<Boolean>,
    val `$moveDialogVisible$delegate`: MutableState<Boolean>,
    val `$categoryDialogVisible$delegate`: MutableState<Boolean>,
    val `$tagsDialogVisible$delegate`: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    mainActivityLambda324(
        `$program`,
        `$label`,
        `$actionsExpanded$delegate`,
        `$repository`,
        `$onDismiss`,
        `$folders`,
        `$language`,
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

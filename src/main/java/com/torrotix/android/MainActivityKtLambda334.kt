/*
 * Bundles twelve captured values into a no-argument callback that calls mainActivityLambda334 with
 * them every time it is invoked. Among them are six MutableState<Boolean> holders and one
 * MutableState<String> holder.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ProgramRepository

class MainActivityKtLambda334(
    val `$renameDialogVisible$delegate`: MutableState<Boolean>,
    val `$folders`: List<CncFolder>,
    val `$language`: AppLanguage,
    val `$shareDialogVisible$delegate`: MutableState<Boolean>,
    val `$moveDialogVisible$delegate`: MutableState<Boolean>,
    val `$categoryDialogVisible$delegate`: MutableState<Boolean>,
    val `$repository`: ProgramRepository,
    val `$onDismiss`: (String) -> Unit,
    val `$visibleCategories`: List<ProgramLibraryCategoryDefinition>,
    val `$tagsDialogVisible$delegate`: MutableState<Boolean>,
    val `$progressVisible$delegate`: MutableState<Boolean>,
    val `$progressLabel$delegate`: MutableState<String>,
) : Function0<Unit> {
  override fun invoke() {
    // This order differs from the similar callbacks: the rename flag comes first, and the
    // repository follows the dialog flags. It has to match mainActivityLambda334's own parameters,
    // not the order used by the other bundles.
    mainActivityLambda334(
        `$renameDialogVisible$delegate`,
        `$folders`,
        `$language`,
        `$shareDialogVisible$delegate`,
        `$moveDialogVisible$delegate`,
        `$categoryDialogVisible$delegate`,
        `$repository`,
        `$onDismiss`,
        `$visibleCategories`,
        `$tagsDialogVisible$delegate`,
        `$progressVisible$delegate`,
        `$progressLabel$delegate`,
    )
  }
}

/*
 * Turns a chosen target CncFolder into a call. Each time this one-argument callback runs, it
 * passes the twelve captured values and then the target, last, to mainActivityLambda346.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ProgramRepository

class MainActivityKtLambda346(
    val `$moveDialogVisible$delegate`: MutableState<Boolean>,
    val `$categoryDialogVisible$delegate`: MutableState<Boolean>,
    val `$tagsDialogVisible$delegate`: MutableState<Boolean>,
    val `$repository`: ProgramRepository,
    val `$onDismiss`: (String) -> Unit,
    val `$folders`: List<CncFolder>,
    val `$language`: AppLanguage,
    val `$visibleCategories`: List<ProgramLibraryCategoryDefinition>,
    val `$progressVisible$delegate`: MutableState<Boolean>,
    val `$progressLabel$delegate`: MutableState<String>,
    val `$toastMessage$delegate`: MutableState<String>,
    val `$moveProgressTitle`: MutableState<String>,
) : Function1<CncFolder, Unit> {
  /**
   * Three MutableState<String> holders, `$progressLabel$delegate`, `$toastMessage$delegate` and
   * `$moveProgressTitle`, sit next to each other. Their order must be kept exactly, because type
   * checks would not catch a swap.
   */
  override fun invoke(target: CncFolder) {
    mainActivityLambda346(
        `$moveDialogVisible$delegate`,
        `$categoryDialogVisible$delegate`,
        `$tagsDialogVisible$delegate`,
        `$repository`,
        `$onDismiss`,
        `$folders`,
        `$language`,
        `$visibleCategories`,
        `$progressVisible$delegate`,
        `$progressLabel$delegate`,
        `$toastMessage$delegate`,
        `$moveProgressTitle`,
        target,
    )
  }
}

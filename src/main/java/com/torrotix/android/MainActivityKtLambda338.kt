/*
 * Captures twelve values and forwards all of them to mainActivityLambda338 on every invoke of this
 * no-argument callback. They are four dialog holders, the repository, a dismiss callback, folder
 * and category lists, the language and three progress and toast holders.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ProgramRepository

class MainActivityKtLambda338(
    val `$shareDialogVisible$delegate`: MutableState<Boolean>,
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
) : Function0<Unit> {
  /**
   * `$progressLabel$delegate` and `$toastMessage$delegate` are both MutableState<String>, so
   * exchanging them in this call would compile yet route each text to the other's parameter.
   */
  override fun invoke() {
    mainActivityLambda338(
        `$shareDialogVisible$delegate`,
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
    )
  }
}

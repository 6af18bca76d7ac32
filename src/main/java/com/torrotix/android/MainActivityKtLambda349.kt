/*
 * Binds twelve captured values to a one-argument callback over a CncFolder named `drive`. Each
 * invoke forwards the fields in declaration order, followed by `drive`, to mainActivityLambda349.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ProgramRepository

/**
 * The five Boolean holders and two String holders are shared by reference with whoever built this
 * object. Any state change made through them during a call is therefore visible to that code as
 * well.
 */
class MainActivityKtLambda349(
    val `$toastMessage$delegate`: MutableState<String>,
    val `$folders`: List<CncFolder>,
    val `$language`: AppLanguage,
    val `$shareDialogVisible$delegate`: MutableState<Boolean>,
    val `$moveDialogVisible$delegate`: MutableState<Boolean>,
    val `$repository`: ProgramRepository,
    val `$onDismiss`: (String) -> Unit,
    val `$visibleCategories`: List<ProgramLibraryCategoryDefinition>,
    val `$categoryDialogVisible$delegate`: MutableState<Boolean>,
    val `$tagsDialogVisible$delegate`: MutableState<Boolean>,
    val `$progressVisible$delegate`: MutableState<Boolean>,
    val `$progressLabel$delegate`: MutableState<String>,
) : Function1<CncFolder, Unit> {
  override fun invoke(drive: CncFolder) {
    mainActivityLambda349(
        `$toastMessage$delegate`,
        `$folders`,
        `$language`,
        `$shareDialogVisible$delegate`,
        `$moveDialogVisible$delegate`,
        `$repository`,
        `$onDismiss`,
        `$visibleCategories`,
        `$categoryDialogVisible$delegate`,
        `$tagsDialogVisible$delegate`,
        `$progressVisible$delegate`,
        `$progressLabel$delegate`,
        drive,
    )
  }
}

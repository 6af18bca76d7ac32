/*
 * Adapts a one-argument callback that takes a CncProgram: the eight captured values are stored at
 * construction and, on each call, forwarded together with that program to mainActivityLambda318.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository

class MainActivityKtLambda318(
    val `$repository`: ProgramRepository,
    val `$folder`: CncFolder,
    val `$step`: InteractiveGuideStep,
    val `$onComplete`: (Set<String>) -> Unit,
    val `$onDismiss`: (Set<String>) -> Unit,
    val `$folders$delegate`: MutableState<List<CncFolder>>,
    val `$visibleCategories$delegate`: MutableState<List<ProgramLibraryCategoryDefinition>>,
    val `$expandedFolderIds$delegate`: MutableState<Set<String>>,
) : Function1<CncProgram, Unit> {
  /**
   * Every call reuses the same captured fields, and only `program` changes from one call to the
   * next; it is passed as the last argument.
   */
  override fun invoke(program: CncProgram) {
    mainActivityLambda318(
        `$repository`,
        `$folder`,
        `$step`,
        `$onComplete`,
        `$onDismiss`,
        `$folders$delegate`,
        `$visibleCategories$delegate`,
        `$expandedFolderIds$delegate`,
        program,
    )
  }
}

/*
 * Holds the repository and four MutableState holders and passes them, in order, to
 * mainActivityLambda351 each time this no-argument callback is invoked.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository

/**
 * Nothing is read or cached here; the holders are handed over as they are.
 */
class MainActivityKtLambda351(
    val `$repository`: ProgramRepository,
    val `$refreshToken$delegate`: MutableState<Int>,
    val `$folders$delegate`: MutableState<List<CncFolder>>,
    val `$visibleCategories$delegate`: MutableState<List<ProgramLibraryCategoryDefinition>>,
    val `$rootPrograms$delegate`: MutableState<List<CncProgram>>,
) : Function0<Unit> {
  override fun invoke() {
    mainActivityLambda351(
        `$repository`,
        `$refreshToken$delegate`,
        `$folders$delegate`,
        `$visibleCategories$delegate`,
        `$rootPrograms$delegate`,
    )
  }
}

/*
 * Packages ten captured values into a no-argument callback: the constructor stores them, and each
 * invoke passes all ten, in declaration order, to mainActivityLambda303.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.torrotix.android.data.ProgramLibraryTree
import com.torrotix.android.data.ProgramRepository

class MainActivityKtLambda303(
    val `$repository`: ProgramRepository,
    val `$this_Row`: RowScope,
    val `$selectedFilterNames$delegate`: MutableState<Set<String>>,
    val `$text`: String,
    val `$step`: InteractiveGuideStep,
    val `$onComplete`: (Set<String>) -> Unit,
    val `$library`: ProgramLibraryTree,
    val `$onDismiss`: (Set<String>) -> Unit,
    val `$creatingFolder$delegate`: MutableState<Boolean>,
    val `$activeFilterNames`: MutableState<Set<String>>,
) : Function0<Unit> {
  override fun invoke() {
    // `$onComplete` and `$onDismiss` have the same function type, (Set<String>) -> Unit, so
    // swapping their positions here would still compile but would hand each callback to the
    // other's parameter.
    mainActivityLambda303(
        `$repository`,
        `$this_Row`,
        `$selectedFilterNames$delegate`,
        `$text`,
        `$step`,
        `$onComplete`,
        `$library`,
        `$onDismiss`,
        `$creatingFolder$delegate`,
        `$activeFilterNames`,
    )
  }
}

/*
 * Packages the repository, an optional program and three state holders into a no-argument callback
 * that forwards them to mainActivityLambda359 on each invoke.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository

/**
 * `$program` may be null and reaches the callee unchecked.
 */
class MainActivityKtLambda359(
    val `$repository`: ProgramRepository,
    val `$program`: CncProgram?,
    val `$importError$delegate`: MutableState<String?>,
    val `$importStage$delegate`: MutableState<ImportStage>,
    val `$libraryRefreshToken$delegate`: MutableState<Int>,
) : Function0<Unit> {
  override fun invoke() {
    mainActivityLambda359(
        `$repository`,
        `$program`,
        `$importError$delegate`,
        `$importStage$delegate`,
        `$libraryRefreshToken$delegate`,
    )
  }
}

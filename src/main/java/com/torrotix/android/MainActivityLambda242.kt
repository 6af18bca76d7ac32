/*
 * Runs mainLambda242 with no argument of its own. Every value it passes was fixed when the object
 * was built, and the conflict itself is a plain value rather than a state holder.
 */
package com.torrotix.android

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository

/**
 * Import conflict action: forwards the captured conflict and screen state to [mainLambda242].
 */

internal class MainActivityLambda242(
    private val `$conflict`: PendingImportConflict,
    private val `$pendingImportConflict`: MutableState<PendingImportConflict?>,
    private val `$repository`: ProgramRepository?,
    private val `$pendingImportChoice`: MutableState<PendingImportChoice?>,
    private val `$selectedUri`: MutableState<Uri?>,
    private val `$program`: MutableState<CncProgram?>,
    private val `$importedFileName`: MutableState<String>
) : Function0<Unit> {
    /**
     * The conflict is captured by value, so repeated calls all act on the same conflict even after
     * pendingImportConflict has changed. Only the MutableState holders carry the current screen
     * state into mainLambda242.
     */
    override fun invoke() {
        mainLambda242(`$conflict`, `$pendingImportConflict`, `$repository`, `$pendingImportChoice`, `$selectedUri`, `$program`, `$importedFileName`)
    }
}

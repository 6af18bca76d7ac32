/*
 * Holds the same seven values as MainActivityLambda242, field for field. It differs only in
 * sending them to mainLambda243, so the two objects give the same conflict two separate actions.
 */
package com.torrotix.android

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository

/**
 * Import conflict action: forwards the captured conflict and screen state to [mainLambda243].
 */

internal class MainActivityLambda243(
    private val `$conflict`: PendingImportConflict,
    private val `$pendingImportConflict`: MutableState<PendingImportConflict?>,
    private val `$repository`: ProgramRepository?,
    private val `$pendingImportChoice`: MutableState<PendingImportChoice?>,
    private val `$selectedUri`: MutableState<Uri?>,
    private val `$program`: MutableState<CncProgram?>,
    private val `$importedFileName`: MutableState<String>
) : Function0<Unit> {
    /**
     * Each call passes the conflict fixed at construction. Current state reaches mainLambda243
     * only through the pendingImportConflict, pendingImportChoice, selectedUri, program and
     * importedFileName holders.
     */
    override fun invoke() {
        mainLambda243(`$conflict`, `$pendingImportConflict`, `$repository`, `$pendingImportChoice`, `$selectedUri`, `$program`, `$importedFileName`)
    }
}

/*
 * Captures a command text holder, the language, a search callback, one CustomInstructionDefinition
 * and nine further MutableState holders. It forwards all thirteen values to mainActivityLambda460
 * whenever this no-argument callback is invoked.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.parser.instructions.CustomInstructionDefinition

class MainActivityKtLambda460(
    val `$commandText$delegate`: MutableState<String>,
    val `$language`: AppLanguage,
    val `$onSearchCommandChanged`: (String) -> Unit,
    val `$definition`: CustomInstructionDefinition,
    val `$arguments$delegate`: MutableState<List<String>>,
    val `$validationWarnings$delegate`: MutableState<List<String>>,
    val `$showSavedToast$delegate`: MutableState<Boolean>,
    val `$savedDefinitions$delegate`: MutableState<List<CustomInstructionDefinition>>,
    val `$insertPending$delegate`: MutableState<Boolean>,
    val `$guideLabelsVisible$delegate`: MutableState<Boolean>,
    val `$cursorChecked$delegate`: MutableState<Boolean>,
    val `$actionStage$delegate`: MutableState<Int>,
    val `$showCommandMenu$delegate`: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    // Five of the arguments are Boolean holders, from `$showSavedToast$delegate` to
    // `$showCommandMenu$delegate`. `$arguments$delegate` and `$validationWarnings$delegate` are
    // both MutableState<List<String>>. Reordering any of these would still compile but would mix
    // up the states the callee receives.
    mainActivityLambda460(
        `$commandText$delegate`,
        `$language`,
        `$onSearchCommandChanged`,
        `$definition`,
        `$arguments$delegate`,
        `$validationWarnings$delegate`,
        `$showSavedToast$delegate`,
        `$savedDefinitions$delegate`,
        `$insertPending$delegate`,
        `$guideLabelsVisible$delegate`,
        `$cursorChecked$delegate`,
        `$actionStage$delegate`,
        `$showCommandMenu$delegate`,
    )
  }
}

/*
 * Bundles the arguments of advance into a no-argument function object, so one value can be stored
 * and invoked later to run advance with them.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram

internal class NewProgramAdvance(
    private val focus: FocusManager,
    private val onStepChanged: (Int) -> Unit,
    private val onCreate: (CncProgram) -> Boolean,
    private val selectedFolder: CncFolder?,
    private val language: AppLanguage,
    private val draftState: MutableState<NewProgramDraft>,
    private val errorState: MutableState<String>,
) : () -> Unit {
    /**
     * The state holders themselves are passed, not their current values, so each call works on
     * whatever the draft and error hold at that moment.
     */
    override fun invoke() {
        advance(
            focus,
            onStepChanged,
            onCreate,
            selectedFolder,
            language,
            draftState,
            errorState,
        )
    }
}

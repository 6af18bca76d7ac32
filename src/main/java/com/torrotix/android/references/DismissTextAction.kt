/*
 * Wraps dismissText as a callable () -> Unit, holding the focus manager, the possibly null
 * keyboard controller and the text draft state until it is invoked.
 */
package com.torrotix.android.references

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class DismissTextAction(
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val textDraft: MutableState<ReferenceMark?>,
) : Function0<Unit> {
    override fun invoke() {
        dismissText(focus, keyboard, textDraft)
    }
}

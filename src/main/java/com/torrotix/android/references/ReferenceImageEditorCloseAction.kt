/*
 * Packages the editor's close inputs as a reusable function object; invoking it calls close with
 * the stored initial project, callback and state holders.
 */
package com.torrotix.android.references

import androidx.compose.runtime.MutableState

internal class ReferenceImageEditorCloseAction(
    private val initial: ReferenceProject,
    private val onClose: () -> Unit,
    private val project: MutableState<ReferenceProject>,
    private val textDraft: MutableState<ReferenceMark?>,
    private val discard: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = close(initial, onClose, project, textDraft, discard)
}

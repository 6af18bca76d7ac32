/*
 * Bundles everything the confirm step needs into one function object, so it can be handed to a
 * click handler as a single value. Invoking it forwards all seventeen constructor values to
 * confirmReferenceImageEdit. The holders themselves are passed, not their values, so any writes
 * made through them are seen by the editor.
 */
package com.torrotix.android.references

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.torrotix.android.AppLanguage
import kotlinx.coroutines.CoroutineScope

internal class ReferenceImageEditorConfirm(
    private val enabled: Boolean,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
    private val language: AppLanguage,
    private val bitmap: Bitmap,
    private val scope: CoroutineScope,
    private val project: MutableState<ReferenceProject>,
    private val textDraft: MutableState<ReferenceMark?>,
    private val discard: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val saveChoice: MutableState<Boolean>,
    private val undo: MutableState<List<ReferenceProject>>,
    private val redo: MutableState<List<ReferenceProject>>,
    private val cropRect: MutableState<Rect>,
    private val cropMode: MutableState<Boolean>,
    private val onRender: (ReferenceProject, ReferenceMark?, Rect?, Bitmap) -> String?,
    private val onReset: () -> Unit
) : () -> Unit {
    /**
     * Argument order must match confirmReferenceImageEdit; neighbours share types (four Boolean
     * states, undo and redo, two callbacks), so a swap still compiles.
     */
    override fun invoke() = confirmReferenceImageEdit(enabled, onConfirm, onCancel, language, bitmap, scope, project, textDraft, discard, saving, saveChoice, undo, redo, cropRect, cropMode, onRender, onReset)
}

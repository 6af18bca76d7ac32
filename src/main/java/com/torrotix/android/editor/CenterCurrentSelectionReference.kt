/*
 * Wraps a NativeCncEditor as a no-argument callback that centers that editor's current selection
 * each time it runs.
 */
package com.torrotix.android.editor

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CenterCurrentSelectionReference(editor: Any?) : FunctionReferenceImpl(0, editor, NativeCncEditor::class.java, "centerCurrentSelection", "centerCurrentSelection()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as NativeCncEditor).centerCurrentSelection()
    }
}

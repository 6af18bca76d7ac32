/*
 * Wraps a NativeCncEditor as a no-argument callback that clears that editor's focus each time it
 * is invoked.
 */
package com.torrotix.android.editor

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClearEditorFocusReference(editor: Any?) : FunctionReferenceImpl(0, editor, NativeCncEditor::class.java, "clearEditorFocus", "clearEditorFocus()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as NativeCncEditor).clearEditorFocus()
    }
}

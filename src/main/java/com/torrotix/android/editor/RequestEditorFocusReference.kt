/*
 * Wraps a NativeCncEditor as a no-argument callback that asks that editor for focus each time it
 * is invoked.
 */
package com.torrotix.android.editor

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RequestEditorFocusReference(editor: Any?) : FunctionReferenceImpl(0, editor, NativeCncEditor::class.java, "requestEditorFocus", "requestEditorFocus()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as NativeCncEditor).requestEditorFocus()
    }
}

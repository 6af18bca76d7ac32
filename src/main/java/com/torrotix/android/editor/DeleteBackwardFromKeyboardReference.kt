/*
 * Wraps a NativeCncEditor as a no-argument callback that performs a backward delete on that editor
 * each time it is invoked.
 */
package com.torrotix.android.editor

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeleteBackwardFromKeyboardReference(editor: Any?) : FunctionReferenceImpl(0, editor, NativeCncEditor::class.java, "deleteBackwardFromKeyboard", "deleteBackwardFromKeyboard()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as NativeCncEditor).deleteBackwardFromKeyboard()
    }
}

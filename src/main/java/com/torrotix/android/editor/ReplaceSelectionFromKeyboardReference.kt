/*
 * Wraps a NativeCncEditor as a callback taking one String, and invoking it passes that text to the
 * editor's replaceSelectionFromKeyboard.
 */
package com.torrotix.android.editor

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReplaceSelectionFromKeyboardReference(editor: Any?) : FunctionReferenceImpl(1, editor, NativeCncEditor::class.java, "replaceSelectionFromKeyboard", "replaceSelectionFromKeyboard(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(text: String) {
        (receiver as NativeCncEditor).replaceSelectionFromKeyboard(text)
    }
}

/*
 * Wraps setEditorSyntaxColor as a function value that takes a syntax kind and an Int.
 */
package com.torrotix.android

import com.torrotix.android.editor.EditorSyntaxKind

private class EditorSyntaxColorReference(
    private val receiver: AppPreferences
) : (EditorSyntaxKind, Int) -> Unit {
    override fun invoke(kind: EditorSyntaxKind, value: Int) { receiver.setEditorSyntaxColor(kind, value) }
}

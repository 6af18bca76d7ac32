/*
 * Wraps a NativeCncEditor as a callback taking one Int, and invoking it with an offset asks that
 * editor to center that text offset.
 */
package com.torrotix.android.editor

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CenterTextOffsetReference(editor: Any?) : FunctionReferenceImpl(1, editor, NativeCncEditor::class.java, "centerTextOffset", "centerTextOffset(I)V", 0), (Int) -> Unit {
    override fun invoke(offset: Int) {
        (receiver as NativeCncEditor).centerTextOffset(offset)
    }
}

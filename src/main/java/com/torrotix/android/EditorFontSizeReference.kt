/*
 * Wraps setEditorFontSize as an Int function value that forwards each size.
 */
package com.torrotix.android

private class EditorFontSizeReference(
    private val receiver: AppPreferences
) : (Int) -> Unit {
    override fun invoke(value: Int) { receiver.setEditorFontSize(value) }
}

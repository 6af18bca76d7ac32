/*
 * Lets outside code drive an editor through callbacks that the editor installs with bind. Until
 * bind runs, every command does nothing. Each public command looks up its stored callback and
 * invokes it. The four editing and centering commands return false when no callback is bound and
 * true once it has been called, while requestFocus and clearFocus report nothing. Calling bind
 * again replaces all six callbacks together.
 */
package com.torrotix.android.editor

public class CncCodeEditorController {
    private var replaceSelectionAction: ((String) -> Unit)? = null
    private var deleteBackwardAction: (() -> Unit)? = null
    private var centerSelectionAction: (() -> Unit)? = null
    private var centerOffsetAction: ((Int) -> Unit)? = null
    private var requestFocusAction: (() -> Unit)? = null
    private var clearFocusAction: (() -> Unit)? = null

    internal fun bind(
        replaceSelection: (String) -> Unit,
        deleteBackward: () -> Unit,
        centerSelection: () -> Unit,
        centerOffset: (Int) -> Unit,
        requestFocus: () -> Unit,
        clearFocus: () -> Unit,
    ) {
        replaceSelectionAction = replaceSelection
        deleteBackwardAction = deleteBackward
        centerSelectionAction = centerSelection
        centerOffsetAction = centerOffset
        requestFocusAction = requestFocus
        clearFocusAction = clearFocus
    }

    public fun requestFocus() {
        requestFocusAction?.invoke()
    }

    public fun clearFocus() {
        clearFocusAction?.invoke()
    }

    public fun replaceSelection(text: String): Boolean {
        // Copying the field into a local lets the callback be called without a further null check;
        // true only means the callback ran, not that any text changed.
        val replaceSelection = replaceSelectionAction ?: return false
        replaceSelection(text)
        return true
    }

    public fun deleteBackward(): Boolean {
        val deleteBackward = deleteBackwardAction ?: return false
        deleteBackward()
        return true
    }

    public fun centerSelection(): Boolean {
        val centerSelection = centerSelectionAction ?: return false
        centerSelection()
        return true
    }

    public fun centerOffset(offset: Int): Boolean {
        val centerOffset = centerOffsetAction ?: return false
        centerOffset(offset)
        return true
    }
}

package com.torrotix.android

import androidx.compose.runtime.MutableState

private class EmptyTrashAction(
    private val emptyTrashRequested: MutableState<Boolean>
) : () -> Unit {
    /**
     * Sets a request flag only; nothing is removed from trash here.
     */
    override fun invoke() { emptyTrashRequested.value = true }
}

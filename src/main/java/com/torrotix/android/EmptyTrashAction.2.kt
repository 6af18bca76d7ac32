package com.torrotix.android

import androidx.compose.runtime.MutableState

private class EmptyTrashAction(
    private val emptyTrashRequested: MutableState<Boolean>
) : () -> Unit {

    /**
     * Only ever sets the flag to true, never back to false.
     */
    override fun invoke() {
        emptyTrashRequested.value = true
    }

}

/*
 * Sets a shared boolean flag to true on each call, and nothing in this class resets it to false.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState

internal class EmptyTrashAction(
    private val emptyTrashRequested: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        emptyTrashRequested.value = true
    }
}

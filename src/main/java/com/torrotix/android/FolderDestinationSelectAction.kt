/*
 * A callable that writes the folder's id into the shared selection state each time it is invoked.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState

import com.torrotix.android.data.CncFolder

class FolderDestinationSelectAction(
    private val folder: CncFolder,
    private val selectedId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedId.value = folder.id
    }
}

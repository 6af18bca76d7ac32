package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

/**
 * Writes only this row's folder id into the shared state.
 */
private class TrashFolderAction(
    private val child: CncFolder,
    private val trashFolderId: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        trashFolderId.value = child.id
    }

}

package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

/**
 * Writes only this row's folder id into the shared state.
 */
private class PermanentlyDeleteFolderAction(
    private val child: CncFolder,
    private val permanentlyDeleteFolderId: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        permanentlyDeleteFolderId.value = child.id
    }

}

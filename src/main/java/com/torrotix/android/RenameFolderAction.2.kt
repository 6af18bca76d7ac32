package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

/**
 * Writes only this row's folder id; no other state changes.
 */
private class RenameFolderAction(
    private val child: CncFolder,
    private val renameFolderId: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        renameFolderId.value = child.id
    }

}

package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

private class PermanentlyDeleteFolderAction(
    private val child: CncFolder,
    private val permanentlyDeleteFolderId: MutableState<String?>
) : () -> Unit {
    /**
     * Only records which folder to delete; nothing is deleted in this call.
     */
    override fun invoke() { permanentlyDeleteFolderId.value = child.id }
}

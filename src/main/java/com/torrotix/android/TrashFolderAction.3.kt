package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

private class TrashFolderAction(
    private val child: CncFolder,
    private val trashFolderId: MutableState<String?>
) : () -> Unit {
    /**
     * Only records which folder to trash; nothing is moved in this call.
     */
    override fun invoke() { trashFolderId.value = child.id }
}

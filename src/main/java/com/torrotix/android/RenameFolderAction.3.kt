package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

private class RenameFolderAction(
    private val child: CncFolder,
    private val renameFolderId: MutableState<String?>
) : () -> Unit {
    /**
     * Only records the folder id; the name is not changed here.
     */
    override fun invoke() { renameFolderId.value = child.id }
}

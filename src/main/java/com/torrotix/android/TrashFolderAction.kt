/*
 * Stores the folder's id into a shared nullable state on each call, letting whoever reads it know
 * which folder should be trashed.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

internal class TrashFolderAction(
    private val child: CncFolder,
    private val trashFolderId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        trashFolderId.value = child.id
    }
}

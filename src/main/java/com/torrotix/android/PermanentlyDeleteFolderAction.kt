/*
 * Stores the folder's id into a shared nullable state on each call, letting whoever reads that
 * state know which folder's permanent deletion was requested.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

internal class PermanentlyDeleteFolderAction(
    private val child: CncFolder,
    private val permanentlyDeleteFolderId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        permanentlyDeleteFolderId.value = child.id
    }
}

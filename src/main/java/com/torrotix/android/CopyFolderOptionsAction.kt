/*
 * Stores the folder's id into a shared nullable state on each call, letting whoever reads that
 * state know which folder's copy options were requested.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

internal class CopyFolderOptionsAction(
    private val child: CncFolder,
    private val copyOptionsFolderId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        copyOptionsFolderId.value = child.id
    }
}

/*
 * Stores the folder's id into a shared nullable state on each call, letting whoever reads it know
 * which folder's rename was requested.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

internal class RenameFolderAction(
    private val child: CncFolder,
    private val renameFolderId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        renameFolderId.value = child.id
    }
}

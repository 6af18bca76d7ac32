/*
 * Stores the folder's id into a shared nullable state on each call, letting whoever reads that
 * state know which folder's move options were requested.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

internal class MoveFolderOptionsAction(
    private val child: CncFolder,
    private val moveOptionsFolderId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        moveOptionsFolderId.value = child.id
    }
}

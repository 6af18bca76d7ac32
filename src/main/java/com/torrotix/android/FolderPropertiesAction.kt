/*
 * Stores the folder's id into a shared nullable state on each call, letting whoever reads that
 * state know which folder's properties were requested.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder

internal class FolderPropertiesAction(
    private val child: CncFolder,
    private val folderPropertiesId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        folderPropertiesId.value = child.id
    }
}

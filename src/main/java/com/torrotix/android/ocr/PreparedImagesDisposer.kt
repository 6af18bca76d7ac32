/*
 * Deletes the local files behind every prepared image pair and every pending original when a
 * DisposableEffect leaves composition. It reads the same snapshot lists that the owning screen
 * fills, and runs only at disposal.
 */
package com.torrotix.android.ocr

import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

internal class PreparedImagesDisposer(
    private val preparedImages: SnapshotStateList<Pair<Uri, Uri>>,
    private val pendingOriginals: SnapshotStateList<Uri>,
) : DisposableEffectResult {
    override fun dispose() {
        // Both the source and the OCR input of each pair are deleted. A Uri with no path is
        // skipped, a failed delete is ignored, and neither list is cleared.
        preparedImages.forEach { (source, ocrInput) ->
            source.path?.let { File(it).delete() }
            ocrInput.path?.let { File(it).delete() }
        }
        pendingOriginals.forEach { original ->
            original.path?.let { File(it).delete() }
        }
    }
}

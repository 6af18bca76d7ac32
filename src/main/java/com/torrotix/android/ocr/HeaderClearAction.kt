package com.torrotix.android.ocr

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.data.Controller
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.ui.CncHeaderTextButton

/**
 * Header button that clears the recognition result, the prepared images and the pending queues
 * through clearResult.
 */
@Composable
private fun RowScope.HeaderClearAction(
    language: AppLanguage,
    isLoadingImage: Boolean,
    recognizedSegmentCount: MutableIntState,
    previewText: MutableState<String>,
    savedProgramId: MutableState<String?>,
    programName: MutableState<String>,
    repository: ProgramRepository,
    defaultProgramName: String,
    controller: MutableState<Controller>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    totalCount: MutableIntState,
    completedCount: MutableIntState,
    isRecognizing: MutableState<Boolean>,
    preparedImages: SnapshotStateList<Pair<Uri, Uri>>,
    pendingOriginals: SnapshotStateList<Uri>,
    pendingSources: SnapshotStateList<Uri>,
    pendingCameraUri: MutableState<Uri?>
) {
    // Clearing is offered only when there is text or at least one recognized segment. It stays
    // disabled while recognition or image loading is running.
    val canClear = (previewText.value.isNotEmpty() || recognizedSegmentCount.intValue > 0) &&
        !isRecognizing.value &&
        !isLoadingImage
    CncHeaderTextButton(
        text = text(language, "Clear", "清除"),
        enabled = canClear,
        onClick = remember(recognizedSegmentCount, previewText, savedProgramId, programName, repository, defaultProgramName, controller, error, notice, totalCount, completedCount) {
            {
                clearResult(
                    preparedImages,
                    pendingOriginals,
                    pendingSources,
                    repository,
                    defaultProgramName,
                    recognizedSegmentCount,
                    previewText,
                    savedProgramId,
                    programName,
                    controller,
                    error,
                    pendingCameraUri,
                    notice,
                    totalCount,
                    completedCount
                )
            }
        }
    )
}

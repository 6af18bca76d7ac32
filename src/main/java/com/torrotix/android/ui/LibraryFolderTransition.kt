package com.torrotix.android.ui

import android.provider.Settings
import androidx.activity.BackEventCompat
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * Slides between folder scenes horizontally; the direction depends on whether the target folder
 * is an ancestor of the current one. The slide is skipped outside list mode, when animations are
 * disabled in the system settings, while a predictive back gesture is tracked, and for the folder
 * change that follows a committed back gesture.
 *
 * While a back gesture is tracked, the parent folder is composed underneath and the current scene
 * is offset by the gesture progress; a cancelled gesture springs the offset back to zero.
 */
@Composable
fun LibraryFolderTransition(
    folderId: String,
    ancestors: List<String>,
    parentId: String?,
    listMode: Boolean,
    canBack: Boolean,
    onBack: () -> Unit,
    modifier: Modifier,
    content: @Composable (String, previewBack: Boolean, Modifier) -> Unit,
) {
    // Back progress as a fraction of the width. Reset per folder.
    val progress = remember(folderId) { mutableFloatStateOf(0f) }
    val tracking = remember(folderId) { mutableStateOf(false) }
    // Set when a back gesture commits so the resulting folder change doesn't slide.
    val skipTransition = remember { mutableStateOf(false) }
    // The flag outlives folder changes, so it is cleared once the new folder is in place. The
    // transition for that change has already read it as true.
    LaunchedEffect(folderId) { skipTransition.value = false }

    val canBackCurrent = listMode && canBack && parentId != null
    PredictiveBackHandler(enabled = canBackCurrent) { events: Flow<BackEventCompat> ->
        try {
            tracking.value = true
            try {
                events.collect { e -> progress.floatValue = e.progress.coerceIn(0f, 1f) }
                // Set before onBack, so the folder change it triggers already sees the flag when
                // the transition is chosen.
                skipTransition.value = true
                onBack()
            } catch (e: CancellationException) {
                // The coroutine is already cancelled here, so animate would throw at once without
                // NonCancellable, and the scene would jump back instead of springing.
                withContext(NonCancellable) {
                    animate(progress.floatValue, 0f, animationSpec = spring()) { value, _ -> progress.floatValue = value }
                }
            }
        } finally {
            // Runs after both a committed and a cancelled gesture, so a stale offset never
            // remains.
            progress.floatValue = 0f
            tracking.value = false
        }
    }

    // A scale of 0 means animations are off in system settings. An unset value counts as 1.
    val reducedMotion = Settings.Global.getFloat(
        LocalContext.current.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
    ) == 0f

    BoxWithConstraints(
        modifier = modifier.clipToBounds().background(CncColors.surface),
    ) {
        // Pixels. Progress 0.25 at 1080 px shifts the scene by 270 px.
        val width = constraints.maxWidth
        // Composed before AnimatedContent, so it draws beneath it.
        if (tracking.value) {
            // The parent folder, revealed underneath the scene as it is dragged away.
            parentId?.let { p -> content(p, true, Modifier.fillMaxSize()) }
        }
        val id = FolderScene(folderId, ancestors)
        AnimatedContent(
            targetState = id,
            // Shifts the scene right by the back progress.
            modifier = Modifier.fillMaxSize().offset { IntOffset((progress.floatValue * width).roundToInt(), 0) },
            transitionSpec = {
                if (!listMode || reducedMotion || tracking.value || skipTransition.value) EnterTransition.None togetherWith ExitTransition.None
                else {
                    // Going to an ancestor gives -1: the new scene enters from the left and the
                    // old one leaves to the right. At 1080 px, that is entering at -1080 and
                    // exiting to +1080.
                    val dir = if (initialState.ancestors.contains(targetState.id)) -1 else 1
                    slideInHorizontally { it * dir } togetherWith slideOutHorizontally { -it * dir } using SizeTransform(clip = false)
                }
            },
            label = "library-folder",
        ) { s ->
            // Opaque background so the parent composed underneath doesn't show through.
            content(s.id, tracking.value, Modifier.fillMaxSize().background(CncColors.surface))
        }
    }
}

// The folder shown by one scene, with the ids above it that decide the slide direction.
private data class FolderScene(val id: String, val ancestors: List<String>)

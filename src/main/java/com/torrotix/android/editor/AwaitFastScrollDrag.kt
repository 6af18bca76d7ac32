/*
 * Turns a press and drag on a fast-scroll track into list scrolls. trackFastScrollDrag waits for a
 * press, fires the manual-scroll callback, then follows that one pointer until it lifts or leaves
 * the event. On the press and on every later event, requestScroll maps the pointer's y position to
 * an item index and launches scrollToItem in the given scope. Each new launch cancels the previous
 * job, so only the newest target is pursued.
 */
package com.torrotix.android.editor

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.trackFastScrollDrag(
    itemCount: Int,
    latestManualScroll: State<() -> Unit>,
    trackInsetPx: Float,
    edgeSnapPx: Float,
    listState: LazyListState,
    scope: CoroutineScope,
    latestMetrics: State<LazyFastScrollMetrics>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // This check runs after awaitFirstDown, so a press on an unusable track returns without being
    // consumed and stays free for other handlers.
    if (itemCount <= 1 || size.height <= 0) return

    latestManualScroll.value()
    down.consume()
    var pendingJob: Job? =
        requestScroll(
            trackInsetPx = trackInsetPx,
            edgeSnapPx = edgeSnapPx,
            state = listState,
            itemCount = itemCount,
            pendingJob = null,
            scope = scope,
            latestMetrics = latestMetrics,
            y = down.position.y,
        )

    while (true) {
        val event = awaitPointerEvent()
        // The drag ends when the original pointer no longer appears in an event.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        change.consume()
        pendingJob =
            requestScroll(
                trackInsetPx = trackInsetPx,
                edgeSnapPx = edgeSnapPx,
                state = listState,
                itemCount = itemCount,
                pendingJob = pendingJob,
                scope = scope,
                latestMetrics = latestMetrics,
                y = change.position.y,
            )
    }
}

private fun AwaitPointerEventScope.requestScroll(
    trackInsetPx: Float,
    edgeSnapPx: Float,
    state: LazyListState,
    itemCount: Int,
    pendingJob: Job?,
    scope: CoroutineScope,
    latestMetrics: State<LazyFastScrollMetrics>,
    y: Float,
): Job? {
    val metrics = latestMetrics.value
    val thumbHeightPx =
        metrics.thumbHeightPx
            .coerceIn(0f, (size.height.toFloat() - trackInsetPx * 2f).coerceAtLeast(0f))
    // Clamping to at least 1 avoids dividing by zero when the thumb fills the track. For example,
    // a height of 1000, an inset of 8 and a thumb of 100 give a range of 884 and a thumbTop of 58,
    // so y = 500 maps to 0.5.
    val thumbRange = (size.height - trackInsetPx * 2f - thumbHeightPx).coerceAtLeast(1f)
    val thumbTop = trackInsetPx + thumbHeightPx / 2f
    val fraction =
        when {
            y <= edgeSnapPx -> 0f
            y >= size.height - edgeSnapPx -> 1f
            else -> ((y - thumbTop) / thumbRange).coerceIn(0f, 1f)
        }
    // For example, 100 items with 20 visible give a maxIndex of 80, and a fraction of 0.5 rounds
    // to index 40.
    val maxIndex =
        (itemCount - state.layoutInfo.visibleItemsInfo.size.coerceAtLeast(1)).coerceAtLeast(0)
    // Near the ends, snap to the first or the very last item.
    val targetIndex =
        when {
            fraction <= 0.001f -> 0
            // The top end snaps to the very last index rather than to maxIndex.
            fraction >= 0.999f -> itemCount - 1
            else -> (maxIndex * fraction + 0.5f).toInt().coerceIn(0, maxIndex)
        }
    // Cancelling first keeps a stale scroll from finishing after a newer target.
    pendingJob?.cancel()
    return scope.launch { state.scrollToItem(targetIndex) }
}

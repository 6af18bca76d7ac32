/*
 * Carries twenty-nine captured values into a function over DrawScope. These include a CameraBasis,
 * a CameraFitReference, android.graphics Paint and Rect objects, a PathPoint list, four Long
 * fields and several flags. Each invoke hands all of them, plus the current DrawScope, to
 * mainActivityLambda444.
 */
package com.torrotix.android

import android.graphics.Paint
import android.graphics.Rect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.torrotix.android.simulation.CameraBasis
import com.torrotix.android.simulation.CameraFitReference
import com.torrotix.android.simulation.PathPoint

/**
 * The Paint and Rect objects are mutable android.graphics types held by reference. Every call
 * works on the same instances, so any change made to them during one call is still there on the
 * next.
 */
class MainActivityKtLambda444(
    val `$basis`: CameraBasis,
    val `$fitReference`: CameraFitReference,
    val `$zoomScale`: Float,
    val `$center`: Offset,
    val `$strokeWidth`: Float,
    val `$previewPadding`: Float,
    val `$showPreview`: Boolean,
    val `$colorInt`: Long,
    val `$trackFillColor`: Long,
    val `$labelTextColor`: Long,
    val `$dashed`: Boolean,
    val `$pathPointCount`: Int,
    val `$displayPoints`: List<PathPoint>,
    val `$linePaint`: Paint,
    val `$closeLoop`: Boolean,
    val `$markerR`: Float,
    val `$marker`: Paint,
    val `$labelText`: String,
    val `$labelPaint`: Paint,
    val `$labelBounds`: Rect,
    val `$labelAnchor`: PathPoint,
    val `$pathPreviewStartTarget`: Int?,
    val `$pathPreviewEndTarget`: Int?,
    val `$selectedOverlayStroke$delegate`: MutableState<PreviewLineKey?>,
    val `$previewHighlightColor`: Long,
    val `$isSelected`: Boolean,
    val `$rect`: Rect,
    val `$previewSegment`: Int,
    val `$previewHighlightMaxPoints`: Int?,
) : Function1<DrawScope, Unit> {
  override fun invoke(drawScope: DrawScope) {
    // Many neighbours here share a type: four Long fields, the Boolean flags `$showPreview`,
    // `$dashed`, `$closeLoop` and `$isSelected`, and three nullable Ints. A reordering would
    // compile unnoticed, and `$pathPreviewStartTarget`, `$pathPreviewEndTarget` and
    // `$previewHighlightMaxPoints` may be null.
    mainActivityLambda444(
        `$basis`,
        `$fitReference`,
        `$zoomScale`,
        `$center`,
        `$strokeWidth`,
        `$previewPadding`,
        `$showPreview`,
        `$colorInt`,
        `$trackFillColor`,
        `$labelTextColor`,
        `$dashed`,
        `$pathPointCount`,
        `$displayPoints`,
        `$linePaint`,
        `$closeLoop`,
        `$markerR`,
        `$marker`,
        `$labelText`,
        `$labelPaint`,
        `$labelBounds`,
        `$labelAnchor`,
        `$pathPreviewStartTarget`,
        `$pathPreviewEndTarget`,
        `$selectedOverlayStroke$delegate`,
        `$previewHighlightColor`,
        `$isSelected`,
        `$rect`,
        `$previewSegment`,
        `$previewHighlightMaxPoints`,
        drawScope,
    )
  }
}

/*
 * Builds the editor toolbar's stroked vector icons. Each value draws its outline in a 24 by 24
 * coordinate space through a PathBuilder lambda. The private factory turns that lambda into one
 * unfilled path with round caps and joins. The lazy delegate builds each ImageVector once, on
 * first access.
 */
package com.torrotix.android.editor

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

internal val EditorUndoToolbarIcon: ImageVector by lazy {
    editorToolbarIcon("EditorUndo", strokeLineWidth = 2.1f) {
        moveTo(8.2f, 4.7f)
        lineTo(4f, 8.9f)
        lineTo(8.2f, 13.1f)
        // Starts a separate subpath for the shaft, so it is not joined to the arrowhead.
        moveTo(4.2f, 8.9f)
        lineTo(14.2f, 8.9f)
        curveTo(18.1f, 8.9f, 20.5f, 11.25f, 20.5f, 14.65f)
        curveTo(20.5f, 18.05f, 18.05f, 20.4f, 14.45f, 20.4f)
        lineTo(11.2f, 20.4f)
    }
}

/**
 * Mirrors the undo icon about x = 12: every x becomes 24 minus x, so 8.2 turns into 15.8 and 4.2
 * into 19.8.
 */
internal val EditorRedoToolbarIcon: ImageVector by lazy {
    editorToolbarIcon("EditorRedo", strokeLineWidth = 2.1f) {
        moveTo(15.8f, 4.7f)
        lineTo(20f, 8.9f)
        lineTo(15.8f, 13.1f)
        moveTo(19.8f, 8.9f)
        lineTo(9.8f, 8.9f)
        curveTo(5.9f, 8.9f, 3.5f, 11.25f, 3.5f, 14.65f)
        curveTo(3.5f, 18.05f, 5.95f, 20.4f, 9.55f, 20.4f)
        lineTo(12.8f, 20.4f)
    }
}

internal val EditorKeyboardShiftIcon: ImageVector by lazy {
    editorToolbarIcon("EditorKeyboardShift") {
        moveTo(4f, 11f)
        lineTo(12f, 3f)
        lineTo(20f, 11f)
        lineTo(16f, 11f)
        lineTo(16f, 18f)
        lineTo(8f, 18f)
        lineTo(8f, 11f)
        close()
    }
}

/**
 * Uses the shift arrow raised by one unit, plus a separate bar at y = 21.
 */
internal val EditorKeyboardCapsIcon: ImageVector by lazy {
    editorToolbarIcon("EditorKeyboardCaps") {
        moveTo(4f, 10f)
        lineTo(12f, 2f)
        lineTo(20f, 10f)
        lineTo(16f, 10f)
        lineTo(16f, 16f)
        lineTo(8f, 16f)
        lineTo(8f, 10f)
        close()
        moveTo(8f, 21f)
        lineTo(16f, 21f)
    }
}

internal val EditorKeyboardReturnIcon: ImageVector by lazy {
    editorToolbarIcon("EditorKeyboardReturn") {
        moveTo(20f, 5f)
        lineTo(20f, 11f)
        curveTo(20f, 13f, 19f, 14f, 17f, 14f)
        lineTo(6f, 14f)
        moveTo(10f, 10f)
        lineTo(6f, 14f)
        lineTo(10f, 18f)
    }
}

/**
 * Because fill is null, closed shapes such as the shift arrow show only their outline. The stroke
 * width defaults to 2, and undo and redo pass 2.1.
 */
private fun editorToolbarIcon(
    name: String,
    strokeLineWidth: Float = 2f,
    content: PathBuilder.() -> Unit,
): ImageVector = ImageVector.Builder(
    name = name,
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).addPath(
    pathData = PathBuilder().apply(content).nodes,
    fill = null,
    stroke = SolidColor(Color.Black),
    strokeLineWidth = strokeLineWidth,
    strokeLineCap = StrokeCap.Round,
    strokeLineJoin = StrokeJoin.Round,
).build()

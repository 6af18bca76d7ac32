package com.torrotix.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** Filled icons for the simulation playback bar, built on first access like the toolbar icons. */
private fun playbackIcon(name: String, shape: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24.0f, 24.0f).apply {
        path(fill = SolidColor(Color.Black), pathBuilder = shape)
    }.build()

val cncPlaybackPlayIcon: ImageVector by lazy {
    playbackIcon("PlaybackPlay") {
        moveTo(7.0f, 4.5f)
        lineTo(19.5f, 12.0f)
        lineTo(7.0f, 19.5f)
        close()
    }
}

val cncPlaybackPauseIcon: ImageVector by lazy {
    playbackIcon("PlaybackPause") {
        moveTo(6.5f, 5.0f)
        lineTo(10.0f, 5.0f)
        lineTo(10.0f, 19.0f)
        lineTo(6.5f, 19.0f)
        close()
        moveTo(14.0f, 5.0f)
        lineTo(17.5f, 5.0f)
        lineTo(17.5f, 19.0f)
        lineTo(14.0f, 19.0f)
        close()
    }
}

// Step forward: a triangle against a bar on the right; previous mirrors it.
val cncPlaybackNextIcon: ImageVector by lazy {
    playbackIcon("PlaybackNext") {
        moveTo(5.0f, 5.0f)
        lineTo(15.0f, 12.0f)
        lineTo(5.0f, 19.0f)
        close()
        moveTo(16.0f, 5.0f)
        lineTo(19.0f, 5.0f)
        lineTo(19.0f, 19.0f)
        lineTo(16.0f, 19.0f)
        close()
    }
}

val cncPlaybackPreviousIcon: ImageVector by lazy {
    playbackIcon("PlaybackPrevious") {
        moveTo(19.0f, 5.0f)
        lineTo(9.0f, 12.0f)
        lineTo(19.0f, 19.0f)
        close()
        moveTo(5.0f, 5.0f)
        lineTo(8.0f, 5.0f)
        lineTo(8.0f, 19.0f)
        lineTo(5.0f, 19.0f)
        close()
    }
}

// Replay arrow: back to the start.
val cncPlaybackResetIcon: ImageVector by lazy {
    ImageVector.Builder("PlaybackReset", 24.dp, 24.dp, 24.0f, 24.0f).apply {
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2.2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            // Three quarters of a circle of radius 7.5 around (12, 12.5), clockwise from the top
            // to the left, with the arrowhead at the top pointing back to the left.
            moveTo(10.0f, 5.0f)
            lineTo(12.0f, 5.0f)
            arcTo(7.5f, 7.5f, 0f, isMoreThanHalf = true, isPositiveArc = true, 4.5f, 12.5f)
            moveTo(13.0f, 2.0f)
            lineTo(10.0f, 5.0f)
            lineTo(13.0f, 8.0f)
        }
    }.build()
}

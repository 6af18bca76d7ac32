package com.torrotix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

/**
 * A page over the whole window, in its own dialog window; back calls onDismiss. Past 720dp the
 * page keeps that width over a scrim, and a tap on the scrim dismisses only with scrimDismisses.
 * The window's open/close animation plays only with preserveAnimationOnDispose (it then also plays
 * when the caller drops the modal from composition); keepSystemBackgroundBalanced keeps dark
 * system-bar icons over the light page.
 */
@Composable
fun CncFullScreenModal(
    onDismiss: () -> Unit,
    scrimDismisses: Boolean = false,
    preserveAnimationOnDispose: Boolean = false,
    keepSystemBackgroundBalanced: Boolean = false,
    content: @Composable () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
            dismissOnClickOutside = scrimDismisses,
        ),
    ) {
        val view = LocalView.current
        DisposableEffect(view, preserveAnimationOnDispose, keepSystemBackgroundBalanced) {
            (view.parent as? DialogWindowProvider)?.window?.let { window ->
                if (!preserveAnimationOnDispose) window.setWindowAnimations(0)
                if (keepSystemBackgroundBalanced) {
                    WindowCompat.getInsetsController(window, view).apply {
                        isAppearanceLightStatusBars = true
                        isAppearanceLightNavigationBars = true
                    }
                }
            }
            onDispose {}
        }
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.18f)), contentAlignment = Alignment.Center) {
            if (scrimDismisses) {
                Box(Modifier.matchParentSize().clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss))
            }
            // Surface swallows touches, so only the scrim around the page dismisses.
            Surface(Modifier.widthIn(max = 720.dp).fillMaxSize(), color = CncColors.surface) {
                Box(Modifier.windowInsetsPadding(WindowInsets.safeDrawing)) { content() }
            }
        }
    }
}

/*
 * Draws the viewer's top-bar controls: a full screen toggle that flips the shared fullScreen flag,
 * and an overflow menu whose open state lives in more. Choosing any entry closes the menu before
 * it acts. Mark-up is offered only for references that are not PDFs; it checks hasAccess and then
 * either calls prepareReferenceEditing with the editor state holders or calls onRequireAccess.
 * Rotation reports a new angle through onRotation. ReferenceViewerHeaderNav supplies the close
 * button, which only forwards to onClose.
 */
package com.torrotix.android.references

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateLeft
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncDropdownMenuItem
import kotlinx.coroutines.CoroutineScope

/** Full screen toggle and the menu with mark-up (images only) and rotation. */
@Composable
internal fun ReferenceViewerHeaderActions(
    more: MutableState<Boolean>,
    language: AppLanguage,
    reference: ProgramReference,
    hasAccess: () -> Boolean,
    scope: CoroutineScope,
    appContext: Context,
    requiredFonts: MutableState<List<ReferenceFontAsset>>,
    editImage: MutableState<Bitmap?>,
    bitmap: State<Bitmap?>,
    files: ReferenceFiles,
    editing: MutableState<Boolean>,
    error: MutableState<String?>,
    onRequireAccess: () -> Unit,
    onRotation: (Int) -> Unit,
    preparingEdit: MutableState<Boolean>,
    fullScreen: MutableState<Boolean>,
) {
    // The click only flips the flag; the icon reads it back, so it shows the exit icon while full
    // screen is on.
    IconButton(onClick = { fullScreen.value = !fullScreen.value }) {
        Icon(
            if (fullScreen.value) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
            text(language, "Full Screen", "全屏"),
            tint = CncColors.accent,
        )
    }
    // The Box anchors the dropdown to the overflow button, so the menu opens next to it.
    Box {
        IconButton(onClick = { more.value = true }) {
            Icon(Icons.Default.MoreVert, text(language, "More", "更多"), tint = CncColors.accent)
        }
        DropdownMenu(expanded = more.value, onDismissRequest = { more.value = false }) {
            // PDF references get no mark-up entry, so only images can reach the editor from here.
            if (!reference.isPdf) CncDropdownMenuItem(
                text = { Text(text(language, "Mark Up", "标注")) },
                onClick = {
                    more.value = false
                    if (hasAccess()) {
                        // The access check runs at click time, after the menu has already closed,
                        // so a refused request still dismisses it.
                        prepareReferenceEditing(scope, appContext, reference, files, language, requiredFonts, editImage, bitmap, editing, error, preparingEdit)
                    } else onRequireAccess()
                },
                leadingIcon = referenceImageEditorIcon,
            )
            // The new angle stays in 0..359. For example, 0 with step -90 gives (0 - 90 + 360) %
            // 360 = 270, and 270 with step 90 gives 720 % 360 = 0.
            listOf(-90 to text(language, "Rotate Left", "向左旋转"), 90 to text(language, "Rotate Right", "向右旋转")).forEach { (step, label) ->
                CncDropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        more.value = false
                        onRotation((reference.rotation + step + 360) % 360)
                    },
                    leadingIcon = {
                        Icon(if (step < 0) Icons.AutoMirrored.Filled.RotateLeft else Icons.AutoMirrored.Filled.RotateRight, null, tint = CncColors.accent)
                    },
                )
            }
        }
    }
}

/**
 * Close button for the header's navigation slot; it does nothing but call onClose.
 */
@Composable
internal fun ReferenceViewerHeaderNav(language: AppLanguage, onClose: () -> Unit) {
    IconButton(onClick = onClose) {
        Icon(Icons.Default.Close, text(language, "Close", "关闭"), tint = CncColors.accent)
    }
}

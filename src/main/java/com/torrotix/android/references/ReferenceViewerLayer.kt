/*
 * Shows the reference viewer either as a bordered, shadowed card centred in the window or, when
 * the full-screen flag is set, as an edge-to-edge surface. It takes every piece of viewer state
 * and every callback from its caller and passes them unchanged to ReferenceViewerContent, which
 * draws inside the surface. The full-screen state drives both the system bars and the surface's
 * size, corners, shadow and border, so toggling it switches all of them together.
 */
package com.torrotix.android.references

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrotix.android.AppLanguage
import com.torrotix.android.ui.CncColors
import kotlinx.coroutines.CoroutineScope

/**
 * Holds state objects rather than values, so invoke reads the current full-screen flag on each
 * composition and recomposes when it changes.
 */
internal class ReferenceViewerLayer(
    private val fullScreenState: MutableState<Boolean>,
    private val ref: ProgramReference,
    private val moreState: MutableState<Boolean>,
    private val language: AppLanguage,
    private val hasAccess: () -> Boolean,
    private val scope: CoroutineScope,
    private val appContext: Context,
    private val requiredFontsState: MutableState<List<ReferenceFontAsset>>,
    private val editImageState: MutableState<Bitmap?>,
    private val bitmapState: State<Bitmap?>,
    private val files: ReferenceFiles,
    private val editingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val onRequireAccess: () -> Unit,
    private val onRotation: (Int) -> Unit,
    private val preparingEditState: MutableState<Boolean>,
    private val onClose: () -> Unit,
    private val viewportState: MutableState<ReferenceViewport?>,
    private val pageState: MutableIntState,
    private val onViewport: (ReferenceViewport) -> Unit,
    private val canvasState: MutableState<ReferenceCanvasView?>,
    private val retryState: MutableIntState,
    private val index: Int,
    private val onAdjacent: (Int) -> Unit,
    private val count: Int,
) {
    @Composable
    operator fun invoke() {
        FullScreenBars(fullScreenState.value)
        // BoxWithConstraints supplies the maxWidth and maxHeight that the card width is computed
        // from; centring only matters when the card is smaller than the window.
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Card width is limited by the window and by the height left after margins and toolbars.
            val cardWidth = minOf(700.dp, maxWidth - 32.dp, maxHeight - 32.dp - 64.dp - 45.dp - (if (ref.isPdf) 44.dp else 0.dp))
            // Example: a 400 by 600 dp window showing a PDF gives min(700, 368, 600 - 32 - 64 - 45
            // - 44 = 415) = 368 dp. A 150 dp tall window with no PDF gives a limit of 9 dp, which
            // coerceAtLeast raises to 100 dp. In full screen this width is ignored, and the
            // surface fills the box with square corners, no shadow and no border.
            Surface(modifier = if (fullScreenState.value) Modifier.fillMaxSize() else Modifier.width(cardWidth.coerceAtLeast(100.dp)), shape = RoundedCornerShape(if (fullScreenState.value) 0.dp else 18.dp), color = CncColors.ElevatedSurface, shadowElevation = if (fullScreenState.value) 0.dp else 16.dp, border = if (fullScreenState.value) null else BorderStroke(0.5.dp, CncColors.Border)) {
                // Arguments are positional, and several share a type, such as
                // MutableState<Boolean>. A swap would still compile, so keep the order in step
                // with ReferenceViewerContent.
                ReferenceViewerContent(ref,moreState,language,hasAccess,scope,appContext,requiredFontsState,editImageState,bitmapState,files,editingState,errorState,onRequireAccess,onRotation,preparingEditState,fullScreenState,onClose,viewportState,pageState,onViewport,canvasState,retryState,index,onAdjacent,count)()
            }
        }
    }
}

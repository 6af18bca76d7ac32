/*
 * A bottom-sheet colour picker that works on a packed ARGB Int: the caller owns the colour and
 * passes it in as argb, and each control reports a new value through onColor instead of keeping
 * its own copy, so the panel shows a change only once the caller passes back the updated argb. A
 * mode index switches between a palette grid, a hue/saturation spectrum and RGB sliders, which
 * share an opacity slider, a swatch and a hex field. The hex text and the HSV triple are
 * remembered keyed on argb, so they are rebuilt whenever the caller's colour changes. A photo
 * chosen through the system content picker is loaded in a coroutine into sampleState or
 * failureState, and the sample image then takes taps. When supportsOpacity is false, the alpha
 * passed to the pickers and sliders is pinned at 0xFF.
 */
package com.torrotix.android.ui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CncColorPanel(
    language: AppLanguage,
    title: String,
    argb: Int,
    onColor: (Int) -> Unit,
    onDismiss: () -> Unit,
    supportsOpacity: Boolean = true,
) {
    // Mode index: 0 shows the grid, 1 the spectrum, and any other value the sliders, in the same
    // order as the three tab labels below.
    var mode by remember { mutableIntStateOf(0) }
    // Kept as a State object rather than only a delegate, because pickSample and detectSampleTaps
    // receive the state holder itself; the `by` delegate on the next line reads and writes the
    // same state.
    val sampleState = remember { mutableStateOf<Bitmap?>(null) }
    var sample by sampleState
    val failureState = remember { mutableStateOf<String?>(null) }
    val failure by failureState
    var hexInput by remember { mutableStateOf(false) }
    // Keyed on argb so the field resets to the caller's colour after each change; only the low 24
    // bits are shown, e.g. 0x80FF8000 gives "FF8000".
    var hex by remember(argb) { mutableStateOf(String.format("%06X", argb and 0xFFFFFF)) }
    // Recomputed whenever argb changes; by Android's Color.colorToHSV, hsv[0] is hue in 0..360,
    // and hsv[1] and hsv[2] are saturation and value in 0..1.
    val hsv = remember(argb) {
        FloatArray(3).also { Color.colorToHSV(argb, it) }
    }
    // ushr followed by the mask takes the top byte without sign extension, e.g. 0x80FF8000 ushr 24
    // = 0x80 = 128.
    val alpha = if (supportsOpacity) argb ushr 24 and 0xFF else 0xFF
    val context = LocalContext.current
    // The scope is tied to this composition, so a photo load still running is cancelled if the
    // panel leaves composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Image picker; the result is loaded into the sample bitmap or reported as a failure.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch { pickSample(context, uri, sampleState, failureState) }
    }
    // skipPartiallyExpanded makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 0.dp, bottomStart = 0.dp),
        containerColor = CncColors.elevatedSurface,
        dragHandle = null,
    ) {
        Column(
            modifier = Modifier
                // Cap the panel's own width.
                .widthIn(max = 592.dp)
                .fillMaxWidth()
                .align(Alignment.CenterHorizontally)
                .semantics { contentDescription = text(language, "Colour Panel", "颜色面板") },
        ) {
            // Both actions only call onDismiss; every edit has already been sent through onColor
            // as it happened, so closing sends no further colour.
            CncAppHeaderBar(title = title) {
                Text(text(language, "Cancel", "取消"), modifier = Modifier.clickable(onClick = onDismiss), color = MaterialTheme.colorScheme.primary, fontSize = CncTypeScale.L)
                Text(text(language, "Done", "完成"), modifier = Modifier.clickable(onClick = onDismiss), color = MaterialTheme.colorScheme.primary, fontSize = CncTypeScale.L)
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The tab labels are indexed 0..2 in order, and each tab marks itself selected
                    // for accessibility when it matches mode.
                    listOf(text(language, "Grid", "网格"), text(language, "Spectrum", "光谱"), text(language, "Sliders", "滑块")).forEachIndexed { index, item ->
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .clickable { mode = index }
                                .semantics { selected = mode == index },
                            contentAlignment = Alignment.Center,
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(32.dp)
                                    .background(if (mode == index) CncColors.selectedSurface else CncColors.surface, RoundedCornerShape(12.dp))
                                    .border(1.dp, if (mode == index) CncColors.accent else CncColors.border, RoundedCornerShape(12.dp)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(item, color = if (mode == index) CncColors.accent else MaterialTheme.colorScheme.onSurface, fontSize = CncTypeScale.L)
                            }
                        }
                    }
                }

                when (mode) {
                    0 -> Column(
                        Modifier.pointerInput(alpha) {
                            detectDragGestures { change, _ -> pickGridColor(onColor, alpha, change.position, size.width, size.height) }
                        },
                    ) {
                        // Ten rows of twelve cells, the same 10×12 split that pickGridColor uses,
                        // so a drag lands on the same cell a tap would.
                        for (row in 0 until 10) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                                for (col in 0 until 12) {
                                    val cell = CncColorPalette.color(row, col, alpha)
                                    // A cell gets the accent border and the selected flag only
                                    // when its full ARGB value equals argb, alpha included.
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .aspectRatio(1f)
                                            .background(ComposeColor(cell))
                                            .border(if (cell == argb) 2.dp else 0.dp, if (cell == argb) CncColors.accent else ComposeColor.Transparent)
                                            .clickable { onColor(cell) }
                                            .semantics { contentDescription = String.format("#%06X", 0xFFFFFF and cell); selected = cell == argb },
                                    )
                                }
                            }
                        }
                    }
                    1 -> {
                        Canvas(
                            Modifier.fillMaxWidth().aspectRatio(1.35f).pointerInput(alpha, hsv[2]) {
                                detectTapGestures { pickSpectrumColor(onColor, alpha, hsv, it, size.width, size.height) }
                            }.pointerInput(alpha, hsv[2]) {
                                detectDragGestures { change, _ -> pickSpectrumColor(onColor, alpha, hsv, change.position, size.width, size.height) }
                            },
                        ) {
                            // Thirteen stops at 30° steps span 0..360, so the band returns to red
                            // at the right edge, all drawn at the current brightness.
                            val hues = List(13) { ComposeColor(Color.HSVToColor(floatArrayOf(it * 30f, 1f, hsv[2]))) }
                            drawRect(Brush.horizontalGradient(hues))
                            // An overlay that fades from clear at the top to grey of the same
                            // brightness at the bottom, so saturation falls from 1 to 0 down the
                            // canvas, matching the y mapping in pickSpectrumColor.
                            drawRect(Brush.verticalGradient(listOf(ComposeColor.Transparent, ComposeColor(Color.HSVToColor(floatArrayOf(0f, 0f, hsv[2]))))))
                            // The marker uses the inverse of pickSpectrumColor's mapping: hue 180
                            // and saturation 0.25 on a 400×300 canvas put it at (200, 225).
                            drawCircle(CncColors.accent, radius = 5.dp.toPx(), center = androidx.compose.ui.geometry.Offset((hsv[0] / 360f) * size.width, (1f - hsv[1]) * size.height), style = androidx.compose.ui.graphics.drawscope.Stroke(2.dp.toPx()))
                        }
                        Text(text(language, "Brightness", "明度"), fontSize = CncTypeScale.L)
                        // Keeps the current hue and saturation and replaces only the value.
                        CncValueSlider(value = hsv[2], onValueChange = { onColor(Color.HSVToColor(alpha, floatArrayOf(hsv[0], hsv[1], it))) }, valueRange = 0f..1f)
                    }
                    else -> listOf(text(language, "Red", "红色"), text(language, "Green", "绿色"), text(language, "Blue", "蓝色")).forEachIndexed { index, label ->
                        val shift = 16 - index * 8
                        val value = (argb ushr shift) and 0xFF
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                            Row(verticalAlignment = Alignment.Top) {
                                Text(label, Modifier.weight(1f), fontSize = CncTypeScale.L)
                                Text(value.toString(), color = CncColors.secondaryText, fontSize = CncTypeScale.L, fontFamily = FontFamily.Monospace)
                            }
                            CncValueSlider(
                                value = value.toFloat(),
                                onValueChange = { onColor((argb and (0xFF shl shift).inv() and 0x00FFFFFF) or (alpha shl 24) or (it.roundToInt() shl shift)) },
                                valueRange = 0f..255f,
                            )
                        }
                    }
                }

                // Opacity; hidden when the caller doesn't support it.
                if (supportsOpacity) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                        Row(verticalAlignment = Alignment.Top) {
                            Text(text(language, "Opacity", "不透明度"), Modifier.weight(1f), fontSize = CncTypeScale.L)
                            // Percent shown for the alpha byte, e.g. 128 / 255 × 100 = 50.2, which
                            // rounds to 50%.
                            val pct = ((alpha.toFloat() / 255f) * 100).roundToInt()
                            Text("$pct%", color = CncColors.secondaryText, fontSize = CncTypeScale.L)
                        }
                        CncValueSlider(
                            value = alpha.toFloat(),
                            onValueChange = { onColor((argb and 0x00FFFFFF) or (it.roundToInt() shl 24)) },
                            valueRange = 0f..255f,
                        )
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.size(44.dp).background(ComposeColor(argb), RoundedCornerShape(12.dp)).border(0.5.dp, CncColors.border, RoundedCornerShape(12.dp)),
                    )
                    // Tapping the hex code shows or hides the editable hex field below.
                    TextButton(onClick = { hexInput = !hexInput }, contentPadding = PaddingValues(0.dp)) {
                        Text(
                            buildAnnotatedString {
                                withStyle(SpanStyle(color = CncColors.secondaryText, fontFamily = FontFamily.Monospace)) { append("#") }
                                withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append("%06X".format(argb and 0xFFFFFF)) }
                            },
                        )
                    }
                }

                if (hexInput) {
                    OutlinedTextField(
                        value = hex,
                        onValueChange = {
                            hex = it.filter { char -> char.isDigit() || char.uppercaseChar() in 'A'..'F' }.take(6)
                            if (hex.length == 6) hex.toIntOrNull(16)?.let { color -> onColor(color or (alpha shl 24)) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("RRGGBB") },
                        singleLine = true,
                    )
                }

                HorizontalDivider(color = CncColors.border)
                TextButton(
                    onClick = { picker.launch("image/*") },
                    contentPadding = PaddingValues(0.dp),
                ) { Text(text(language, "Pick Photo", "选择图片")) }

                // Message written into failureState by pickSample when a photo could not be
                // loaded.
                failure?.let { Text(it, color = MaterialTheme.colorScheme.error) }

                sample?.let { bitmap ->
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = text(language, "Tap a colour", "点击取色"),
                        modifier = Modifier.fillMaxWidth().height(180.dp).pointerInput(bitmap) {
                            // pointerInput is keyed on the bitmap, so picking another photo
                            // restarts the tap handler with the new image and the same state
                            // holder.
                            detectSampleTaps(bitmap, onColor, sampleState)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Turns a drag position into a palette cell in proportion to the area's size: with width 600, x =
 * 275 gives 275 / 600 × 12 = 5.5, so column 5. The clamps keep drags past any edge on the outer
 * row or column.
 */
private fun pickGridColor(
    onColor: (Int) -> Unit,
    alpha: Int,
    offset: Offset,
    width: Int,
    height: Int,
) {
    val col = (offset.x / width * 12).toInt().coerceIn(0, 11)
    val row = (offset.y / height * 10).toInt().coerceIn(0, 9)
    onColor(CncColorPalette.color(row, col, alpha))
}

/**
 * Turns a position into a colour: x sets hue across 0..360, y sets saturation from 1 at the top to
 * 0 at the bottom, and brightness comes from hsv[2]. On a 400×300 canvas, the point (100, 75)
 * gives hue 90 and saturation 0.75. The clamps hold drags outside the canvas at its edges.
 */
private fun pickSpectrumColor(
    onColor: (Int) -> Unit,
    alpha: Int,
    hsv: FloatArray,
    offset: Offset,
    width: Int,
    height: Int,
) {
    onColor(
        Color.HSVToColor(
            alpha,
            floatArrayOf(
                (offset.x / width * 360f).coerceIn(0f, 360f),
                (1f - offset.y / height).coerceIn(0f, 1f),
                hsv[2],
            ),
        ),
    )
}

package com.torrotix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.torrotix.android.ui.CncColors

import java.util.Locale

/**
 * Emits rows straight into the caller's Column and keeps no state of its own: it reads and writes
 * only the two draft holders passed in, so the caller decides when to apply or discard them, and
 * preferences is read only for its language.
 */
@Composable
internal fun ColumnScope.PrecisionSettingsSection(
    precisionDraftUsesAutomatic: MutableState<Boolean>,
    preferences: AppPreferenceState,
    precisionDraftStep: MutableFloatState,
) {
            // The Automatic and Custom rows act as a radio pair over one Boolean, and the whole
            // row is the tap target, at least 52 dp tall.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                    // Sets the flag only; the step draft keeps its last value, so switching back
                    // to Custom shows the earlier slider position.
                    precisionDraftUsesAutomatic.value = true
            }
                    .heightIn(
                        min = 52.dp,
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label takes the remaining width through weight(1f), which pushes the check
                // icon to the row's end edge.
                Text(
                    text(
                        preferences.language,
                        "Automatic",
                        "自动",
                    ),
                    modifier = Modifier.weight(
                        1f,
                    ),
                )
                // The check mark appears when the flag is true, and the Custom row tests the
                // opposite, so exactly one row shows it on each recomposition.
                if (precisionDraftUsesAutomatic.value) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        tint = CncColors.accent,
                    )
                }
            }
            // The divider only separates the two choice rows; the text below it depends on which
            // choice is active.
            HorizontalDivider(
                color = CncColors.border,
                thickness = 0.5.dp,
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                    // Choosing Custom reveals the step label and the slider below without changing
                    // the step value.
                    precisionDraftUsesAutomatic.value = false
            }
                    .heightIn(
                        min = 52.dp,
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text(
                        preferences.language,
                        "Custom",
                        "自定义",
                    ),
                    modifier = Modifier.weight(
                        1f,
                    ),
                )
                if (!precisionDraftUsesAutomatic.value) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        tint = CncColors.accent,
                    )
                }
            }
            // In automatic mode only the explanation text is shown, and the step slider is not
            // composed at all.
            if (precisionDraftUsesAutomatic.value) {
                Text(
                    text(
                        preferences.language,
                        "Geometry-aware, about 2 mm and at least three points per degree.",
                        "按几何自适应，约 2 mm 且每度至少 3 点。",
                    ),
                    modifier = Modifier.padding(
                        vertical = 8.dp,
                    ),
                    color = CncColors.secondaryText,
                )
            } else {
                Text(
                    text(
                        preferences.language,
                        "Valid only for this Simulation visit. Saving recalculates arcs and helices.",
                        "仅本次仿真有效；保存后重算圆弧和螺旋线。",
                    ),
                    modifier = Modifier.padding(
                        top = 8.dp,
                    ),
                    color = CncColors.secondaryText,
                )
                // The step row puts the label at the start and the formatted value at the end
                // through SpaceBetween.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            top = 8.dp,
                        ),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text(
                            preferences.language,
                            "Step",
                            "步长",
                        ),
                    )
                    // Locale.US keeps a dot as the decimal separator whatever the device locale
                    // is, and three decimals round the value, so 1.23456 shows as "1.235 mm" and
                    // 0.05 shows as "0.050 mm".
                    Text(
                        "%.3f".format(
                            Locale.US,
                            precisionDraftStep.floatValue,
                        ) + " mm",
                        color = CncColors.secondaryText,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                // The slider has no steps, so it is continuous, and each drag writes straight into
                // the draft state; its range keeps the draft step between 0.05 and 5.
                Slider(
                    value = precisionDraftStep.floatValue,
                    onValueChange = {
                        precisionDraftStep.floatValue = it
                    },
                    valueRange = 0.05f..5f,
                )
            }
}

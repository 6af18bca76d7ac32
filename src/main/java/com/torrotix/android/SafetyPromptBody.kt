/*
 * Renders a simulation safety prompt: a centered title and disclaimer block, then a divider and a
 * 52dp row of two text buttons split by a vertical divider. The language parameter selects every
 * visible string. The composable holds no state of its own and only forwards each button click to
 * onCancel or onConfirm.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncTypeScale

@Composable
internal fun SafetyPromptBody(
    language: AppLanguage,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Fills the width with 20dp padding on every side; spacedBy puts 8dp between the title and
        // the disclaimer.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = text(language, "Simulation Safety Notice", "仿真安全提示"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            // The body style is copied with the CncTypeScale.L size and a fixed 20sp line height,
            // so the disclaimer lines keep even spacing.
            Text(
                text = safetyDisclaimerText(language),
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = CncTypeScale.L,
                    lineHeight = 20.sp,
                ),
                color = CncColors.secondaryText,
                textAlign = TextAlign.Center,
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Fixed 52dp height; each button fills it, so the tap area reaches both dividers.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) on both buttons splits the width left after the vertical divider into
            // equal halves, and RectangleShape keeps the pressed area square against the dividers.
            TextButton(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                onClick = onCancel,
                shape = RectangleShape,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
            ) {
                // with makes the label object the receiver, so its Content renders inside the
                // button.
                with(SimulationSafetyCancelButtonText(language)) { Content() }
            }
            VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // Only this button narrows its horizontal content padding to 4dp, which leaves more of
            // its half for the label; the cancel button keeps the default padding.
            TextButton(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                onClick = onConfirm,
                shape = RectangleShape,
                contentPadding = PaddingValues(horizontal = 4.dp),
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
            ) {
                with(SimulationSafetyConfirmButtonText(language)) { Content() }
            }
        }
    }
}

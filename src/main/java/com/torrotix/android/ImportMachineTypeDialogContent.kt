/*
 * Builds the body of the import machine-type dialog: a centered title and explanation, a row of
 * choice buttons, then a full-width Cancel button. Tapping a choice hands that MachineType to
 * onChoose, and Cancel calls onDismiss. The explanation says the choice covers every unresolved
 * file in the batch, and count fills in how many. This class applies nothing itself; it only
 * forwards the choice to the callbacks.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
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
import com.torrotix.android.data.MachineType
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncTypeScale

/**
 * count is only interpolated into both strings, so zero or negative values show as they are; 0
 * gives "0 file(s) need a machine type".
 */
internal class ImportMachineTypeDialogContent(
    private val onDismiss: () -> Unit,
    private val language: AppLanguage,
    private val count: Int,
    private val onChoose: (MachineType) -> Unit,
) {
    @Composable
    fun Content() {
        // The outer Column stacks the text block, dividers and button rows with no spacing. Only
        // the inner Column gets the 20dp padding and the 8dp gaps.
        Column { Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
                Text(
                    text(language, "Choose Machine Type", "选择机床类型"),
                    fontSize = CncTypeScale.XL_XSAIIZE,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp,
                )
                // The English text writes file(s) instead of picking a plural form, so a count of
                // 1 reads "1 file(s)".
                Text(
                    text(
                        language,
                        "$count file(s) need a machine type. Choose once for every unresolved file in this import batch.",
                        "$count 个文件需要指定机床类型。本次选择将统一应用于这一批中仍无法判型的文件。",
                    ),
                    color = CncColors.SecondaryText,
                    fontSize = CncTypeScale.L_XSAIIZE,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                )
            }; HorizontalDivider(
                thickness = 0.5.dp,
                color = CncColors.Border,
            ); Row(
                modifier = Modifier.fillMaxWidth().height(52.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
            ) {
                // One button per entry in importMachineTypeChoiceOrder, each weight(1f), so the
                // row splits evenly; index 0 gets no divider.
                importMachineTypeChoiceOrder.forEachIndexed { index, type ->
                    if (index > 0) VerticalDivider(thickness = 0.5.dp, color = CncColors.Border)
                    // fillMaxHeight stretches each button over the full 52dp row, so the tap area
                    // and the dividers between buttons run from edge to edge.
                    TextButton(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        onClick = { onChoose(type) },
                        shape = RectangleShape,
                        content = { ImportMachineTypeChoiceLabel(type, language) },
                    )
                } }; HorizontalDivider(
                thickness = 0.5.dp,
                color = CncColors.Border,
            ); TextButton(
                onClick = onDismiss,
                shape = RectangleShape,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                content = { with(ImportMachineTypeCancelLabel(language)) { Content() } },
            ) }
    }
}

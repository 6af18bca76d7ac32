package com.torrotix.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncTypeScale

/** A notice with one button; a tap outside or back counts as that button. */
@Composable
internal fun CncSingleActionNoticeDialog(
    title: String,
    text: AnnotatedString,
    buttonLabel: String,
    onConfirm: () -> Unit
) {
    Dialog(onDismissRequest = onConfirm) {
        Surface(Modifier.width(270.dp), RoundedCornerShape(14.dp), CncColors.elevatedSurface) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(title, Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp), fontSize = CncTypeScale.l, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                Text(text, Modifier.padding(20.dp), CncColors.secondaryText, CncTypeScale.m, textAlign = TextAlign.Center, lineHeight = 20.sp)
                HorizontalDivider(thickness = 0.5.dp, color = CncColors.border)
                TextButton(onConfirm, Modifier.fillMaxWidth().height(52.dp), shape = RectangleShape) {
                    Text(buttonLabel, color = CncColors.accent, fontSize = CncTypeScale.l, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

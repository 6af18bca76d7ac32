/*
 * Shows a modal alert with a centered header and a vertical stack of tappable action rows.
 * IosActionPromptDialog puts the content in a Dialog on a rounded card of fixed width.
 * IosActionPromptDialogContent lays out the title, an optional message and one full-width row per
 * action, in list order. A row tap only runs that action's onClick; nothing here calls onDismiss,
 * so closing after a choice is up to the caller.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncTypeScale

/**
 * Alert in the iOS style: a white rounded card with the header and one row per action. A tap
 * outside or back calls onDismiss.
 */
@Composable
internal fun IosActionPromptDialog(
    title: String,
    message: String?,
    actions: List<IosPromptAction>,
    onDismiss: () -> Unit
) {
    // onDismissRequest fires on a back press or a tap outside the card, but the caller still has
    // to stop composing the dialog for it to go away.
    Dialog(onDismissRequest = onDismiss) {
        // The width is fixed at 270dp, so long titles and labels wrap instead of widening the
        // card.
        Surface(
            modifier = Modifier.width(270.dp),
            shape = RoundedCornerShape(14.dp),
            color = CncColors.elevatedSurface
        ) {
            IosActionPromptDialogContent(title, message, actions)
        }
    }
}

@Composable
private fun IosActionPromptDialogContent(
    title: String,
    message: String?,
    actions: List<IosPromptAction>
) {
    // The outer column adds no spacing between the header and the rows, because each row's divider
    // draws that separation.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The header has 20dp padding on every side and an 8dp gap between title and message, and
        // both are centered.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                fontSize = CncTypeScale.l,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )
            // A null or empty message skips the second Text entirely, so the 8dp gap is not added
            // either.
            if (!message.isNullOrEmpty()) {
                Text(
                    text = message,
                    color = CncColors.secondaryText,
                    fontSize = CncTypeScale.m,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp
                )
            }
        }
        // Each row, including the first, is drawn under a hairline divider that sets it off from
        // the header or the row above. An empty list leaves only the header.
        actions.forEach { action ->
            HorizontalDivider(thickness = 0.5.dp, color = CncColors.border)
            // RectangleShape keeps the press ripple square so it fills the row edge to edge.
            // Color.Unspecified falls back to CncColors.accent, and any other color is used as
            // given.
            TextButton(
                onClick = action.onClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .semantics {
                        // Only a non-null key overrides what accessibility services announce.
                        action.key?.let { contentDescription = it }
                    },
                shape = RectangleShape,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = if (action.color == Color.Unspecified) CncColors.accent else action.color
                )
            ) {
                // The label uses the title's size, and emphasized only switches its weight to
                // SemiBold.
                Text(
                    text = action.label,
                    fontSize = CncTypeScale.l,
                    fontWeight = if (action.emphasized) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
    }
}

package com.torrotix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncRadius
import com.torrotix.android.ui.CncTypeScale

/**
 * One step of an interactive guide, laid over the screen at modifier's place: "index/total", the
 * title and body in the app language, a skip (close) icon and, with primaryLabel, a button that
 * moves the guide on.
 */
@Composable
internal fun InteractiveGuideCoachmark(
    language: AppLanguage,
    index: Int,
    total: Int,
    titleEnglish: String,
    titleChinese: String,
    bodyEnglish: String,
    bodyChinese: String,
    modifier: Modifier = Modifier,
    primaryLabel: String? = null,
    onPrimary: () -> Unit = {},
    onClose: () -> Unit,
) {
    Surface(
        modifier.widthIn(max = 360.dp).padding(horizontal = 16.dp),
        shape = RoundedCornerShape(CncRadius.Panel),
        color = CncColors.elevatedSurface,
        shadowElevation = 8.dp,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("$index/$total", Modifier.weight(1f), color = CncColors.accent, fontSize = CncTypeScale.s)
                IconButton(onClose, Modifier.size(32.dp)) { InteractiveGuideSkipIcon(language).Content() }
            }
            Text(text(language, titleEnglish, titleChinese), fontSize = CncTypeScale.l, fontWeight = FontWeight.SemiBold)
            Text(text(language, bodyEnglish, bodyChinese), color = CncColors.secondaryText, fontSize = CncTypeScale.m)
            if (primaryLabel != null) {
                Button(onPrimary, Modifier.fillMaxWidth()) {
                    with(InteractiveGuideActionLabel(primaryLabel)) { Content() }
                }
            }
        }
    }
}

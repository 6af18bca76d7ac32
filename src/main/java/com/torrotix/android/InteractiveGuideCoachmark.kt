package com.torrotix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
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

/** The library's steps of the G71 and library tours; the library's own handlers move them on. */
@Composable
internal fun BoxScope.LibraryGuideCoachmarks(
    language: AppLanguage,
    step: InteractiveGuideStep?,
    onStepChanged: (InteractiveGuideStep?) -> Unit,
) {
    val (position, texts) = when (step) {
        InteractiveGuideStep.G71_OPEN_MY_PROGRAMS -> (1 to 5) to listOf(
            "Open My Programs", "打开“我的程序”",
            "Tap My Programs. The G71 practice program is there.", "点击“我的程序”，G71 练习程序就在其中。",
        )
        InteractiveGuideStep.G71_SELECT_PROGRAM -> (2 to 5) to listOf(
            "Select the Practice Program", "选择练习程序",
            "Tap the G71 practice program to select it.", "点击 G71 练习程序将其选中。",
        )
        InteractiveGuideStep.G71_OPEN_EDITOR -> (3 to 5) to listOf(
            "Open the Program Editor", "打开程序编辑器",
            "Open the selected program in the Program Editor.", "在程序编辑器中打开选中的程序。",
        )
        InteractiveGuideStep.LIBRARY_OPEN_MY_PROGRAMS -> (1 to 2) to listOf(
            "Open My Programs", "打开“我的程序”",
            "Folders keep your programs. Tap My Programs to open it.", "文件夹用于存放程序，点击“我的程序”打开。",
        )
        InteractiveGuideStep.LIBRARY_SWIPE -> (2 to 2) to listOf(
            "Program Actions", "程序操作",
            "Swipe a program to the left, or tap its actions button, to rename, move, copy or delete it.",
            "向左滑动程序或点击其操作按钮，可重命名、移动、复制或删除。",
        )
        else -> return
    }
    InteractiveGuideCoachmark(
        language = language,
        index = position.first,
        total = position.second,
        titleEnglish = texts[0],
        titleChinese = texts[1],
        bodyEnglish = texts[2],
        bodyChinese = texts[3],
        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp),
        onClose = { onStepChanged(null) },
    )
}

/*
 * Draws the user guide page: a header with a done action above a scrolling list. The list holds an
 * intro item, a button that replays the first-use guide, and one card for each entry of a fixed
 * section list. Each text is given in English and Chinese, and text(language, …) picks the one to
 * show.
 */
package com.torrotix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torrotix.android.ui.CncAppHeaderBar
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncDoneHeaderAction
import com.torrotix.android.ui.CncRadius
import com.torrotix.android.ui.CncTypeScale

/**
 * Each entry lists, in order: icon, tint colour, English title, Chinese title, English body,
 * Chinese body. The English title also serves as the lazy item key, so no two entries may share
 * one, because LazyColumn rejects duplicate keys.
 */
private val userGuideSections = listOf(
    GuideSectionContent(
        Icons.Default.Folder, Color(0xFF007AFF),
        "Program Library", "程序库",
        "Keep programs in folders under My Programs. Built-in samples are grouped by controller and must be copied before editing.",
        "在“我的程序”中按文件夹管理程序。内置示例按控制器分组，编辑前需先复制。",
    ),
    GuideSectionContent(
        Icons.Default.Edit, Color(0xFF34C759),
        "Program Editor", "程序编辑器",
        "Edit with the CNC keyboard, find and replace, undo and redo, and check the syntax of the selected CNC system.",
        "使用 CNC 键盘编辑，支持查找替换、撤销重做，并按所选 CNC 系统检查语法。",
    ),
    GuideSectionContent(
        Icons.Default.PlayCircle, Color(0xFFAF52DE),
        "Simulation", "仿真",
        "Run the program to draw its toolpath, then seek, play, measure and read variables and warnings.",
        "运行程序绘制刀路，可定位、播放、测量，并查看变量与警告。",
    ),
    GuideSectionContent(
        Icons.Default.MenuBook, Color(0xFFFF9500),
        "Learning Center", "学习中心",
        "Look up the instructions of each CNC system, including your custom instructions.",
        "按 CNC 系统查阅指令说明，包括自定义指令。",
    ),
    GuideSectionContent(
        Icons.Default.Warning, Color(0xFFFF3B30),
        "Safety", "安全",
        "Simulation is auxiliary only. Always verify programs on the machine before cutting.",
        "仿真仅作辅助，实际加工前必须在机床上核对程序。",
    ),
)

/** The user guide: intro, replay of the first-use guide, then one card per section. */
@Composable
internal fun UserGuideScreen(
    language: AppLanguage,
    onReplayGuide: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The header is outside the LazyColumn, so it stays fixed while the sections scroll beneath
    // it.
    Column(Modifier.fillMaxSize().background(CncColors.surface)) {
        CncAppHeaderBar(
            title = text(language, "User Guide", "使用指南"),
            actions = { CncDoneHeaderAction(language, onDismiss) },
        )
        // The 12 dp spacing applies between all items, the intro and the replay button included.
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The intro and the replay button are objects that are invoked with the item scope;
            // neither of them takes a key.
            item { UserGuideIntroText(language)(this) }
            item { UserGuideReplayButton(onReplayGuide, language)(this) }
            // The key function casts each element to GuideSectionContent and returns its English
            // title, so a card keeps its item state even if the list order changes. The item body
            // draws the section at the given index.
            items(
                count = userGuideSections.size,
                key = UserGuideSectionKey({ (it as GuideSectionContent).englishTitle }, userGuideSections),
                contentType = UserGuideSectionContentType(UserGuideNullKey, userGuideSections),
            ) { index -> UserGuideSectionItem(userGuideSections, language)(this, index) }
        }
    }
}

/** One guide section: its icon in the section colour beside the title and body. */
@Composable
internal fun GuideSectionCard(language: AppLanguage, section: GuideSectionContent) {
    // The card fills the width, and its background is drawn before the padding, so the rounded
    // panel includes the 16 dp inset.
    Row(
        Modifier
            .fillMaxWidth()
            .background(CncColors.elevatedSurface, RoundedCornerShape(CncRadius.Panel))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // contentDescription is null because the title text beside the icon already names the
        // section.
        Icon(section.icon, contentDescription = null, Modifier.size(28.dp), tint = section.color)
        // Title and body are stacked with 4 dp between them; Alignment.Top keeps the icon level
        // with the title when the body wraps.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The title and the body each pick English or Chinese separately, through the same
            // language value.
            Text(text(language, section.englishTitle, section.chineseTitle), fontSize = CncTypeScale.l, fontWeight = FontWeight.SemiBold)
            Text(text(language, section.englishBody, section.chineseBody), color = CncColors.secondaryText, fontSize = CncTypeScale.m)
        }
    }
}

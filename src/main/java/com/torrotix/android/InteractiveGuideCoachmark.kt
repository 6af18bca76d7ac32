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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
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
    GuideTableCoachmark(
        language, position, texts,
        // 3/5 asks for Edit in the selection bar at the bottom, so it sits at the top.
        if (step == InteractiveGuideStep.G71_OPEN_EDITOR) Modifier.align(Alignment.TopCenter).padding(top = 56.dp)
        else Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp),
        next = null, onStepChanged,
    )
}

/** A step from a table row: (index to total) and the English and Chinese title and body; Next goes to next. */
@Composable
private fun GuideTableCoachmark(
    language: AppLanguage,
    position: Pair<Int, Int>,
    texts: List<String>,
    modifier: Modifier,
    next: InteractiveGuideStep?,
    onStepChanged: (InteractiveGuideStep?) -> Unit,
) = InteractiveGuideCoachmark(
    language = language,
    index = position.first,
    total = position.second,
    titleEnglish = texts[0],
    titleChinese = texts[1],
    bodyEnglish = texts[2],
    bodyChinese = texts[3],
    modifier = modifier,
    primaryLabel = next?.let { text(language, "Next", "下一步") },
    onPrimary = { onStepChanged(next) },
    onClose = { onStepChanged(null) },
)

/** The editor's steps: 4/5 of the G71 tour and the editor tour; the editor's header moves them on. */
@Composable
internal fun BoxScope.EditorGuideCoachmarks(
    language: AppLanguage,
    step: InteractiveGuideStep?,
    onStepChanged: (InteractiveGuideStep?) -> Unit,
) {
    val (position, texts) = when (step) {
        InteractiveGuideStep.G71_OPEN_SIMULATION -> (4 to 5) to listOf(
            "Open the Simulation", "打开仿真",
            "Tap Simulate (▶) at the top to see the program's tool path.", "点击顶部的“仿真”(▶)查看程序的刀路。",
        )
        InteractiveGuideStep.EDITOR_TOOLBAR -> (1 to 3) to listOf(
            "Edit Bar", "编辑栏",
            "Undo, redo, cut, copy, paste and find sit in the bar above the program.", "撤销、重做、剪切、复制、粘贴和查找位于程序上方的工具栏。",
        )
        InteractiveGuideStep.EDITOR_CUSTOM_INSTRUCTIONS -> (2 to 3) to listOf(
            "Custom Instructions", "自定义指令",
            "More > Editor Settings > Custom Instructions maps your machine's own codes to standard ones.",
            "在“更多 > 编辑器设置 > 自定义指令”中，可将机床专用代码映射为标准代码。",
        )
        InteractiveGuideStep.EDITOR_SIMULATION -> (3 to 3) to listOf(
            "Simulate", "仿真",
            "Tap Simulate (▶) at the top to check the program's path.", "点击顶部的“仿真”(▶)检查程序刀路。",
        )
        else -> return
    }
    val next = when (step) {
        InteractiveGuideStep.EDITOR_TOOLBAR -> InteractiveGuideStep.EDITOR_CUSTOM_INSTRUCTIONS
        InteractiveGuideStep.EDITOR_CUSTOM_INSTRUCTIONS -> InteractiveGuideStep.EDITOR_SIMULATION
        else -> null
    }
    // Over the CNC keyboard: every step points at the header or the edit bar.
    GuideTableCoachmark(language, position, texts, Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp), next, onStepChanged)
}

/** The new-program tour's step while the new-program sheet shows sheetStep (1-2 system and type, 3 name, 4 location). */
internal fun newProgramGuideStep(sheetStep: Int): InteractiveGuideStep = when (sheetStep) {
    1, 2 -> InteractiveGuideStep.NEW_PROGRAM_PROPERTIES
    3 -> InteractiveGuideStep.NEW_PROGRAM_NAME_EXTENSION
    else -> InteractiveGuideStep.NEW_PROGRAM_LOCATION
}

/** The new-program tour's steps: the library moves them on from the sheet's steps and ends them on Create. */
internal val newProgramGuideSteps = setOf(
    InteractiveGuideStep.NEW_PROGRAM_PROPERTIES,
    InteractiveGuideStep.NEW_PROGRAM_NAME_EXTENSION,
    InteractiveGuideStep.NEW_PROGRAM_LOCATION,
    InteractiveGuideStep.NEW_PROGRAM_CREATE,
)

/**
 * The new-program tour (1/4 in the library, pointing at New Program, and 1/4 to 4/4 over the sheet),
 * in a popup at the bottom edge of the window, or in the sheet at the top edge, above the controls
 * the step asks for (the name step's Next is at the sheet's top, so that step stays at the bottom).
 */
@Composable
internal fun NewProgramGuideCoachmark(
    language: AppLanguage,
    step: InteractiveGuideStep?,
    inSheet: Boolean,
    onStepChanged: (InteractiveGuideStep?) -> Unit,
) {
    val (index, texts) = when (step) {
        InteractiveGuideStep.NEW_PROGRAM_PROPERTIES -> 1 to listOf(
            "Create a Program", "新建程序",
            "Tap New Program (+) at the top, then choose the CNC system and the program type.",
            "点击顶部的“新建程序”(+)，然后选择 CNC 系统和程序类型。",
        )
        InteractiveGuideStep.NEW_PROGRAM_NAME_EXTENSION -> 2 to listOf(
            "Name and Extension", "名称与后缀",
            "Enter the program name and its extension, then tap Next (✓).", "输入程序名称和后缀，然后点击“下一步”(✓)。",
        )
        InteractiveGuideStep.NEW_PROGRAM_LOCATION -> 3 to listOf(
            "Where to Save", "选择保存位置",
            "Check the folder under Save to, or tap it to choose another.", "确认“保存在”的文件夹，或点击它选择其他文件夹。",
        )
        InteractiveGuideStep.NEW_PROGRAM_CREATE -> 4 to listOf(
            "Create the Program", "创建程序",
            "Tap Create to add the program to the folder.", "点击“创建”将程序添加到文件夹。",
        )
        else -> return
    }
    val atTop = inSheet && step != InteractiveGuideStep.NEW_PROGRAM_NAME_EXTENSION
    Popup(popupPositionProvider = remember(atTop) { WindowEdgePosition(atTop) }) {
        val next = InteractiveGuideStep.NEW_PROGRAM_CREATE.takeIf { step == InteractiveGuideStep.NEW_PROGRAM_LOCATION }
        GuideTableCoachmark(language, index to 4, texts, Modifier.padding(vertical = 24.dp), next, onStepChanged)
    }
}

/** Centres a popup on the top or bottom edge of the window. */
private class WindowEdgePosition(private val top: Boolean) : PopupPositionProvider {
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize) =
        IntOffset((windowSize.width - popupContentSize.width) / 2, if (top) 0 else windowSize.height - popupContentSize.height)
}

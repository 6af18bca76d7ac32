package com.torrotix.android

import androidx.compose.runtime.Composable

/**
 * The safety notice of a first start (and of a review from the settings). A tap outside or back
 * leaves it open: only accepting closes it.
 */
@Composable
internal fun SafetyDialog(language: AppLanguage, onAccept: () -> Unit) {
    IosActionPromptDialog(
        title = text(language, "Safety Notice", "安全提示"),
        message = safetyDisclaimerText(language),
        actions = listOf(
            IosPromptAction(text(language, "Agree and Continue", "同意并继续"), emphasized = true, onClick = onAccept)
        ),
        onDismiss = {}
    )
}

/** The disclaimer shared by the start's safety notice and the simulation's safety prompt. */
internal fun safetyDisclaimerText(language: AppLanguage): String = text(
    language,
    "CNC Path simulation, path display, notices, and analysis are for auxiliary reference only and are not a basis for actual machining. Before machining, independently verify against the actual machine, controller, tools, fixtures, workpiece, process parameters, and site safety rules, and assume responsibility for machining decisions and outcomes.",
    "CNC Path 的仿真、路径显示、提示信息和分析结果仅供辅助参考，不构成实际加工依据。实际加工前，用户应结合真实机床、控制器、刀具、夹具、工件、工艺参数和现场安全规范完成独立验证，并自行承担加工决策及其后果。",
)

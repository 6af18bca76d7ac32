/*
 * Draws the full-screen simulation settings sheet: a header bar whose title, back button and
 * trailing action follow the open sub-page, above an animated body that slides between the root
 * and the sub-pages. simulationSettingsPage is the only navigation state, and null means the root
 * page. The header and the animated body both take their page from one read of it, so they always
 * agree within a composition. Apart from preferences and the three header callbacks, every state
 * holder, draft and callback is handed unchanged to SimulationSettingsPageContent and never read
 * here.
 */
package com.torrotix.android

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torrotix.android.data.CncProgram
import com.torrotix.android.ui.CncAppHeaderBar
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncHeaderIconButton
import com.torrotix.android.ui.CncHeaderTextButton
import com.torrotix.android.ui.cncBackChevronIcon

@Suppress("ktlint:standard:function-naming")
@Composable
internal fun SimulationSurfaceContent(
    preferences: AppPreferenceState,
    simulationSettingsPage: MutableState<SimulationSettingsPage?>,
    returnToSimulationSettingsRoot: () -> Unit,
    closeSimulationSettings: () -> Unit,
    saveSimulationPrecisionAndDismiss: () -> Unit,
    onSimulationShowAxesChanged: (Boolean) -> Unit,
    showRapidPath: MutableState<Boolean>,
    program: CncProgram?,
    applySimulationPresentationSettings: () -> Unit,
    returnToSimulationSettingsAfterAxisMapping: MutableState<Boolean>,
    showingSimulationSettings: MutableState<Boolean>,
    showingMillingAxisMapping: MutableState<Boolean>,
    showingCoordinateCompensation: MutableState<Boolean>,
    showingReferenceSettings: MutableState<Boolean>,
    rapidFeedDraft: MutableState<String>,
    precisionDraftUsesAutomatic: MutableState<Boolean>,
    axisSizeDraft: MutableFloatState,
    toolMarkerSizeDraft: MutableFloatState,
    measurementMarkerSizeDraft: MutableFloatState,
    programFontSizeDraft: MutableFloatState,
    hudFontSizeDraft: MutableFloatState,
    confirmingSimulationReset: MutableState<Boolean>,
    didResetSimulationSettings: MutableState<Boolean>,
    precisionDraftStep: MutableFloatState,
    expandedSimulationColor: MutableState<SimulationColorRole?>,
) {
    // The surface fills the screen, but safe-drawing inset padding keeps the header and the pages
    // clear of system bars and display cutouts.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
        color = CncColors.surface,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This single read feeds both the header and AnimatedContent. The title when below has
            // no else branch, so the compiler requires it to cover null and every
            // SimulationSettingsPage entry. Adding a page therefore fails to compile until a title
            // is added here.
            val page = simulationSettingsPage.value
            CncAppHeaderBar(
                title = when (page) {
                    // Each title gets the current language plus its English and Chinese wording;
                    // null is the root page.
                    null -> text(preferences.language, "Simulation Settings", "仿真设置")
                    SimulationSettingsPage.SPEED -> text(preferences.language, "Speed Preset", "速度预设")
                    SimulationSettingsPage.PRECISION -> text(preferences.language, "Simulation Precision", "仿真精度")
                    SimulationSettingsPage.MARKERS -> text(preferences.language, "View Markers", "视图标记")
                    SimulationSettingsPage.PROGRAM_DISPLAY -> text(preferences.language, "Program Display", "程序显示")
                    SimulationSettingsPage.VIEW_COLORS -> text(preferences.language, "View Colors", "视图颜色")
                },
                navigationIcon = if (page == null) {
                    { }
                } else {
                    {
                        // The back chevron appears only on sub-pages, and the root gets an empty
                        // navigation slot. Its handler is supplied by the caller rather than
                        // setting simulationSettingsPage here.
                        CncHeaderIconButton(cncBackChevronIcon, text(preferences.language, "Back", "返回"), onClick = returnToSimulationSettingsRoot)
                    }
                },
                actions = when (page) {
                    // Only the root page offers Close.
                    null -> {
                        {
                            CncHeaderTextButton(text(preferences.language, "Close", "关闭"), onClick = closeSimulationSettings)
                        }
                    }
                    // PRECISION is the only sub-page with a trailing Save button. Every other
                    // sub-page falls into the empty else slot, so Back is its only header control.
                    SimulationSettingsPage.PRECISION -> {
                        {
                            CncHeaderTextButton(text(preferences.language, "Save", "保存"), onClick = saveSimulationPrecisionAndDismiss)
                        }
                    }
                    else -> {
                        { }
                    }
                },
            )

            // AnimatedContent passes the lambda a targetPage for each copy it keeps on screen.
            // During a slide, the outgoing copy is composed with its old page, not with the
            // current value of simulationSettingsPage. Whatever SimulationSettingsPageContent
            // returns is then invoked with this AnimatedContent scope and that page.
            AnimatedContent(
                targetState = page,
                transitionSpec = {
                    if (initialState == null && targetState != null) {
                        // Root to sub-page: the new page enters from the right edge while the root
                        // drifts only a quarter width left. With a 1080 px width, the page starts
                        // at 1080 and the root ends at -270, both over 220 ms.
                        slideInHorizontally(
                            animationSpec = tween(durationMillis = 220),
                            initialOffsetX = { fullWidth -> fullWidth },
                        ) togetherWith slideOutHorizontally(
                            animationSpec = tween(durationMillis = 220),
                            targetOffsetX = { fullWidth -> -fullWidth / 4 },
                        )
                    } else if (initialState != null && targetState == null) {
                        // Sub-page to root is the mirror image: the root slides in from a full
                        // width left while the sub-page exits a quarter to the right. With 1080
                        // px, the root starts at -1080 and the sub-page ends at 270.
                        slideInHorizontally(
                            animationSpec = tween(durationMillis = 220),
                            initialOffsetX = { fullWidth -> -fullWidth },
                        ) togetherWith slideOutHorizontally(
                            animationSpec = tween(durationMillis = 220),
                            targetOffsetX = { fullWidth -> fullWidth / 4 },
                        )
                    } else {
                        // Any other change, such as one sub-page to another, is a full-width slide
                        // leftward in both directions. This gives a forward motion even when the
                        // page order has no defined sequence.
                        slideInHorizontally(
                            animationSpec = tween(durationMillis = 220),
                            initialOffsetX = { fullWidth -> fullWidth },
                        ) togetherWith slideOutHorizontally(
                            animationSpec = tween(durationMillis = 220),
                            targetOffsetX = { fullWidth -> -fullWidth },
                        )
                    }
                },
                label = "simulationSettingsPage",
            ) { targetPage ->
                SimulationSettingsPageContent(
                    preferences = preferences,
                    simulationSettingsPage = simulationSettingsPage,
                    onSimulationShowAxesChanged = onSimulationShowAxesChanged,
                    showRapidPath = showRapidPath,
                    program = program,
                    applySimulationPresentationSettings = applySimulationPresentationSettings,
                    returnToSimulationSettingsAfterAxisMapping = returnToSimulationSettingsAfterAxisMapping,
                    showingSimulationSettings = showingSimulationSettings,
                    showingMillingAxisMapping = showingMillingAxisMapping,
                    showingCoordinateCompensation = showingCoordinateCompensation,
                    showingReferenceSettings = showingReferenceSettings,
                    rapidFeedDraft = rapidFeedDraft,
                    precisionDraftUsesAutomatic = precisionDraftUsesAutomatic,
                    axisSizeDraft = axisSizeDraft,
                    toolMarkerSizeDraft = toolMarkerSizeDraft,
                    measurementMarkerSizeDraft = measurementMarkerSizeDraft,
                    programFontSizeDraft = programFontSizeDraft,
                    hudFontSizeDraft = hudFontSizeDraft,
                    confirmingSimulationReset = confirmingSimulationReset,
                    didResetSimulationSettings = didResetSimulationSettings,
                    precisionDraftStep = precisionDraftStep,
                    expandedSimulationColor = expandedSimulationColor,
                ).invoke(this, targetPage)
            }
        }
    }
}

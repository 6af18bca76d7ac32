/*
 * Compose screen for editing how the linear auxiliary axes U, V and W map onto the Cartesian axes
 * of one milling program, with save to that program or globally. MillingAxisMappingSettings owns
 * all the state: it seeds a draft from the mapping in force, then on every recomposition
 * normalizes and validates it and compares it with that mapping. It hands the results, the shared
 * MutableState holders and the repository callbacks to the content class, whose invoke lays out
 * the header, the scope selector and the per-axis editor. Edits flow back through draftUpdater
 * into the draft, which recomposes the outer function and re-derives normalized,
 * validationMessages and changed. The cancel and use-global paths only raise flags; the dialogs
 * drawn by the outer function act on those flags.
 */
package com.torrotix.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torrotix.android.simulation.MillingAxisMappingEntry
import com.torrotix.android.simulation.MillingAxisMappingProfile
import com.torrotix.android.simulation.MillingAxisMappingRepository
import com.torrotix.android.simulation.MillingCartesianAxis
import com.torrotix.android.simulation.MillingAxisMappingState
import com.torrotix.android.simulation.MillingProgramAxis
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncAppHeaderBar

/**
 * Body of the milling axis-mapping settings screen: header bar, active-mapping summary,
 * save-scope selector and the U/V/W mapping editor.
 */
private class MillingAxisMappingSettingsContent(
    private val language: AppLanguage,
    private val changed: Boolean,
    private val onClose: () -> Unit,
    private val showingUnsavedConfirmation: MutableState<Boolean>,
    private val canSave: Boolean,
    private val saveScope: MutableState<AxisMappingSaveScope>,
    private val onSaveProgram: (MillingAxisMappingProfile) -> Unit,
    private val normalized: MillingAxisMappingProfile,
    private val onSaveGlobal: (MillingAxisMappingProfile) -> Unit,
    private val draft: MutableState<MillingAxisMappingProfile>,
    private val validationMessages: List<String>,
    private val programOverride: MillingAxisMappingProfile?,
    private val state: MillingAxisMappingState,
    private val showingUseGlobalConfirmation: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The header bar sits outside the scrolling column, so Cancel and Save stay at the top
        // while the body scrolls. The body is capped at 560dp and centred on wide screens.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = {
                CncAppHeaderBar(
                    title = text(
                        language,
                        "Linear Auxiliary-Axis Mapping",
                        "直线辅助轴映射"
                    ),
                    navigationIcon = {
                        headerNavigationIcon(
                            language,
                            changed,
                            onClose,
                            showingUnsavedConfirmation
                        )
                    },
                    actions = {
                        headerActions(
                            language,
                            canSave,
                            saveScope,
                            onSaveProgram,
                            normalized,
                            onSaveGlobal,
                            onClose
                        )
                    }
                )
                Column(
                    Modifier
                        .fillMaxWidth()
                        .widthIn(max = 560.dp)
                        .align(Alignment.CenterHorizontally)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(
                                    CncColors.elevatedSurface
                                )
                                .padding(
                                    start = 16.dp, top = 16.dp, end = 16.dp, bottom = 16.dp
                                ),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            content = {
                                Icon(
                                    imageVector = if (programOverride == null) Icons.Filled.Public else Icons.Filled.Description,
                                    contentDescription = null,
                                    tint = CncColors.accent
                                )
                                Column(
                                    content = {
                                        val content =
                                            if (programOverride != null) "Using current-program mapping" else if (state.hasStoredGlobal) "Using global mapping" else "Using standard mapping"
                                        val content2 =
                                            if (programOverride != null) "当前使用本程序映射" else if (state.hasStoredGlobal) "当前使用全局映射" else "当前使用标准默认映射"
                                        Text(
                                            text = text(language, content, content2),
                                            fontWeight = FontWeight.SemiBold
                                        )
                                        val content3 =
                                            "Priority: current program > global > standard default."
                                        val content4 =
                                            "优先级：当前程序 > 全局 > 标准默认值。"
                                        Text(
                                            text = text(language, content3, content4),
                                            color = CncColors.secondaryText,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                )
                            }
                        )
                        val content5 = "Applies To"
                        val content6 = "生效范围"
                        Text(
                            text = text(language, content5, content6),
                            modifier = Modifier.padding(
                                start = 16.dp,
                                top = 18.dp,
                                end = 0.dp,
                                bottom = 8.dp
                            ),
                            color = CncColors.secondaryText,
                            fontWeight = FontWeight.SemiBold
                        )
                        Column(
                            Modifier
                                .padding(horizontal = 16.dp)
                                .border(
                                    width = 1.dp,
                                    color = CncColors.border,
                                    shape = RoundedCornerShape(
                                        8.dp
                                    )
                                )
                                .background(
                                    color = CncColors.elevatedSurface,
                                    shape = RoundedCornerShape(
                                        8.dp
                                    )
                                ),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                            content = {
                                listOf(
                                    AxisMappingSaveScope.PROGRAM to text(
                                        language,
                                        "Current Program",
                                        "当前程序"
                                    ),
                                    AxisMappingSaveScope.GLOBAL to text(
                                        language,
                                        "Global",
                                        "全局"
                                    )
                                ).forEachIndexed { index, pair ->
                                    Surface(
                                        onClick = { saveScope.value = pair.first },
                                        color = if (saveScope.value == pair.first) CncColors.selectedSurface else Color.Transparent,
                                        content = {
                                            scopeOptionLabel(pair, saveScope)
                                        }
                                    )
                                    // Only two options exist, so a divider after index 0 (PROGRAM)
                                    // separates them without leaving a trailing line under GLOBAL.
                                    if (index == 0) {
                                        HorizontalDivider(
                                            modifier = Modifier.padding(start = 14.dp),
                                            thickness = 0.5.dp,
                                            color = CncColors.border
                                        )
                                    }
                                }
                            }
                        )
                        val content7 =
                            "Program settings affect only this program. Global settings apply to milling programs without a program override."
                        val content8 =
                            "当前程序设置只影响本程序；全局设置用于没有程序级覆盖的铣削程序。"
                        Text(
                            text = text(language, content7, content8),
                            modifier = Modifier.padding(
                                start = 16.dp,
                                top = 8.dp,
                                end = 16.dp,
                                bottom = 8.dp
                            ),
                            color = CncColors.secondaryText,
                            style = MaterialTheme.typography.bodySmall
                        )
                        AxisMappingSection(
                            language = language,
                            title = text(
                                language,
                                "Linear auxiliary axes U / V / W",
                                "直线辅助轴 U / V / W"
                            ),
                            axes = listOf(
                                MillingProgramAxis.U,
                                MillingProgramAxis.V,
                                MillingProgramAxis.W
                            ),
                            unit = "mm",
                            profile = draft.value,
                            onProfileChange = remember(draft) { draftUpdater(draft) }
                        )
                        validationMessages.firstOrNull()?.let { message ->
                            Text(
                                text = message,
                                modifier = Modifier.padding(16.dp),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        val content9 =
                            "An alternate name such as TABLE_U is used as TABLE_U=90. Standard U90 remains valid."
                        val content10 =
                            "替代名例如 TABLE_U 时，程序写作 TABLE_U=90；标准写法 U90 仍然有效。"
                        Text(
                            text = text(language, content9, content10),
                            modifier = Modifier.padding(
                                start = 16.dp,
                                top = 8.dp,
                                end = 16.dp,
                                bottom = 8.dp
                            ),
                            color = CncColors.secondaryText,
                            style = MaterialTheme.typography.bodySmall
                        )
                        val content11 =
                            "Milling only. U/V/W add linear motion along the mapped program axis. Rotary A/B/C mapping is not part of the current released capability."
                        val content12 =
                            "仅用于铣削。U/V/W 沿映射后的程序轴叠加直线位移；旋转轴 A/B/C 映射不属于当前发布能力。"
                        Text(
                            text = text(language, content11, content12),
                            modifier = Modifier.padding(16.dp),
                            color = CncColors.secondaryText,
                            style = MaterialTheme.typography.bodySmall
                        )
                        if (programOverride != null) {
                            OutlinedButton(
                                onClick = {
                                    showingUseGlobalConfirmation.value = true
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(
                                        start = 16.dp,
                                        top = 8.dp,
                                        end = 16.dp,
                                        bottom = 8.dp
                                    )
                                    .heightIn(min = 44.dp),
                                content = {
                                    Text(useGlobalLabel(language))
                                }
                            )
                        }
                        Spacer(
                            Modifier.height(20.dp)
                        )
                    }
                )
            }
        )

    }
}

// Cancel asks first when the draft differs from the mapping in force.
@Composable
private fun headerNavigationIcon(
    language: AppLanguage,
    changed: Boolean,
    onClose: () -> Unit,
    showingUnsavedConfirmation: MutableState<Boolean>,
) {
    // The first positional argument is onClick. With no pending change it closes at once;
    // otherwise it only sets the flag, and the outer function shows the discard dialog.
    TextButton({ if (changed) showingUnsavedConfirmation.value = true else onClose() }) {
        Text(text(language, "Cancel", "取消"))
    }
}

/**
 * Save writes the normalized profile, not the raw draft, so stored aliases and entries are the
 * same values that were validated and compared. The caller passes validationMessages.isEmpty() as
 * canSave, so the button stays disabled while any message exists.
 */
@Composable
private fun headerActions(
    language: AppLanguage,
    canSave: Boolean,
    saveScope: MutableState<AxisMappingSaveScope>,
    onSaveProgram: (MillingAxisMappingProfile) -> Unit,
    normalized: MillingAxisMappingProfile,
    onSaveGlobal: (MillingAxisMappingProfile) -> Unit,
    onClose: () -> Unit,
) {
    // The scope is read at click time, so the last selection wins. The screen closes right after
    // the save callback returns, which is why no unsaved-changes prompt follows a save.
    TextButton(
        onClick = {
            if (saveScope.value == AxisMappingSaveScope.PROGRAM) onSaveProgram(normalized) else onSaveGlobal(normalized)
            onClose()
        },
        enabled = canSave,
    ) {
        Text(text(language, "Save", "保存"))
    }
}

/**
 * Draws one scope row. It reads saveScope.value, so the check mark moves as soon as the Surface
 * click in the content changes the scope.
 */
@Composable
private fun scopeOptionLabel(pair: Pair<AxisMappingSaveScope, String>, saveScope: MutableState<AxisMappingSaveScope>) {
    // The 46dp minimum height gives each row a comfortable touch target. The weight(1f) on the
    // label pushes the check icon to the trailing edge.
    Row(Modifier.fillMaxWidth().heightIn(min = 46.dp).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(pair.second, Modifier.weight(1f))
        if (saveScope.value == pair.first) Icon(Icons.Filled.Check, contentDescription = null, tint = CncColors.accent)
    }
}

/**
 * The same label is used for the button in the content and for the dialog's confirm button, so
 * both always read alike.
 */
private fun useGlobalLabel(language: AppLanguage): String =
    text(language, "Use Global Mapping for This Program", "本程序改用全局映射")

/**
 * The call site remembers this lambda keyed on the draft holder, so one instance is reused across
 * recompositions. Writing draft.value recomposes MillingAxisMappingSettings, which recomputes
 * normalized, validationMessages and changed.
 */
private fun draftUpdater(draft: MutableState<MillingAxisMappingProfile>): (MillingAxisMappingProfile) -> Unit =
    { draft.value = it }

/** One row per axis: the target axis X / Y / Z, the direction and the alternate name. */
@Composable
private fun AxisMappingSection(
    language: AppLanguage,
    title: String,
    axes: List<MillingProgramAxis>,
    unit: String,
    profile: MillingAxisMappingProfile,
    onProfileChange: (MillingAxisMappingProfile) -> Unit,
) {
    Text(title, Modifier.padding(start = 16.dp, top = 18.dp, bottom = 8.dp), color = CncColors.secondaryText, fontWeight = FontWeight.SemiBold)
    Column(
        Modifier.padding(horizontal = 16.dp)
            .border(1.dp, CncColors.border, RoundedCornerShape(8.dp))
            .background(CncColors.elevatedSurface, RoundedCornerShape(8.dp)),
    ) {
        // The profile is never changed in place: each edit builds a copy whose entries gain this
        // axis paired with the edited entry, and passes that copy to onProfileChange.
        axes.forEachIndexed { index, axis ->
            val entry = profile.entry(axis)
            val update = { next: MillingAxisMappingEntry -> onProfileChange(profile.copy(entries = profile.entries + (axis to next))) }
            Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The unit comes from the caller. The content passes "mm", so the U row reads
                    // "U (mm)".
                    Text("${axis.name} ($unit)", fontWeight = FontWeight.SemiBold)
                    // One chip per Cartesian axis, selected when it matches the entry's target.
                    // Clicking the already selected chip writes the same target again.
                    MillingCartesianAxis.entries.forEach { target ->
                        FilterChip(entry.target == target, { update(entry.copy(target = target)) }, label = { Text(target.name) })
                    }
                    // Selected when direction is negative. A click negates the value, so it
                    // toggles: 1 becomes -1 and -1 becomes 1 again.
                    FilterChip(entry.direction < 0, { update(entry.copy(direction = -entry.direction)) }, label = { Text(text(language, "Reverse", "反向")) })
                }
                // Each keystroke writes the raw text into the draft. Normalization runs only in
                // the outer function, so the field shows exactly what was typed, while comparison,
                // validation and save use the normalized form.
                OutlinedTextField(
                    value = entry.alias,
                    onValueChange = { update(entry.copy(alias = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(text(language, "Alternate name", "替代名")) },
                    singleLine = true,
                )
            }
            // Draws dividers between rows only. For U, V and W, lastIndex is 2, so dividers follow
            // U and V.
            if (index < axes.lastIndex) HorizontalDivider(thickness = 0.5.dp, color = CncColors.border)
        }
    }
}

/**
 * The axis-mapping screen of one milling program: edits a draft of the mapping in force and saves
 * it for the program or globally.
 */
@Composable
internal fun MillingAxisMappingSettings(
    language: AppLanguage,
    programId: String,
    state: MillingAxisMappingState,
    repository: MillingAxisMappingRepository,
    onClose: () -> Unit,
) {
    // The mapping in force for this program, as state computes it. It is recomputed on every
    // recomposition, unlike the draft.
    val effective = state.effectiveProfile(programId)
    // Keyless remember: the draft is seeded from the effective mapping on first composition only.
    // Later changes to state or programId do not reset it while the screen stays composed.
    val draft = remember { mutableStateOf(effective) }
    // Each time the screen opens, saving targets the current program until the user picks Global.
    val saveScope = remember { mutableStateOf(AxisMappingSaveScope.PROGRAM) }
    val showingUnsavedConfirmation = remember { mutableStateOf(false) }
    val showingUseGlobalConfirmation = remember { mutableStateOf(false) }
    // Derived fresh from the draft on every recomposition. This normalized value, not the draft,
    // is what gets validated, compared and saved.
    val normalized = draft.value.normalized()
    val validationMessages = normalized.validationMessages()
    // Comparing the normalized draft means an edit that normalizes back to the effective mapping
    // counts as unchanged, so Cancel and Back close without asking.
    val changed = normalized != effective
    // System back follows the same rule as the Cancel button: with pending changes it raises the
    // discard dialog; otherwise it closes.
    BackHandler { if (changed) showingUnsavedConfirmation.value = true else onClose() }
    Surface(color = CncColors.canvas) {
        // Built fresh and invoked on each recomposition. The program save callback captures
        // programId, and programOverride is state.programOverrides[programId]. A null override
        // drives both the "global" or "standard" summary and the hidden use-global button.
        MillingAxisMappingSettingsContent(
            language, changed, onClose, showingUnsavedConfirmation, validationMessages.isEmpty(), saveScope,
            { repository.saveProgram(programId, it) }, normalized, repository::saveGlobal, draft, validationMessages,
            state.programOverrides[programId], state, showingUseGlobalConfirmation,
        ).invoke()
    }
    // Discard clears the flag and closes without saving anything. Keep Editing, or dismissing the
    // dialog, only clears the flag, so the draft survives.
    if (showingUnsavedConfirmation.value) {
        AlertDialog(
            onDismissRequest = { showingUnsavedConfirmation.value = false },
            confirmButton = { TextButton({ showingUnsavedConfirmation.value = false; onClose() }) { Text(text(language, "Discard", "放弃")) } },
            dismissButton = { TextButton({ showingUnsavedConfirmation.value = false }) { Text(text(language, "Keep Editing", "继续编辑")) } },
            title = { Text(text(language, "Discard the mapping changes?", "放弃映射更改？")) },
        )
    }
    // Confirming clears the flag, removes this program's stored mapping through the repository and
    // closes. Any edits in the draft are dropped, not saved.
    if (showingUseGlobalConfirmation.value) {
        AlertDialog(
            onDismissRequest = { showingUseGlobalConfirmation.value = false },
            confirmButton = {
                TextButton({ showingUseGlobalConfirmation.value = false; repository.clearProgram(programId); onClose() }) {
                    Text(useGlobalLabel(language))
                }
            },
            dismissButton = { TextButton({ showingUseGlobalConfirmation.value = false }) { Text(text(language, "Cancel", "取消")) } },
            title = { Text(text(language, "Remove this program's own mapping?", "删除本程序的映射？")) },
        )
    }
}

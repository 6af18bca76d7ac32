/*
 * Draws the app's root Scaffold, hands every shared holder and repository to CncAppContent, and
 * then composes a series of global dialogs, each shown only while the state in those holders
 * allows it. The dialogs report back only by writing the same holders. Leaving or saving the
 * editor sets screen. Saving a sample defers navigation through pendingAfterSampleCopy until the
 * sample notice is confirmed. The membership lock sends the user to the contact or membership
 * screen. An update check launched when this enters composition parks a release in
 * pendingAutomaticReleaseHolder, and the release becomes updatePrompt only once no other prompt is
 * open.
 */
package com.torrotix.android

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.editor.EditorDraftStorage
import com.torrotix.android.membership.MembershipEntitlement
import com.torrotix.android.membership.MembershipProtectedFeature
import com.torrotix.android.membership.MembershipRepository
import com.torrotix.android.parser.instructions.CustomInstructionDefinition
import com.torrotix.android.parser.instructions.CustomInstructionRepository
import com.torrotix.android.simulation.CoordinateCompensationRepository
import com.torrotix.android.simulation.MillingAxisMappingRepository
import com.torrotix.android.simulation.MillingAxisMappingState
import com.torrotix.android.simulation.ToolCompensationEntry
import com.torrotix.android.simulation.ToolCompensationRepository
import com.torrotix.android.ui.CncColors
import kotlinx.coroutines.CoroutineScope

/**
 * Root scaffold of the app with the global dialogs (unsaved editor changes, trial introduction,
 * membership lock, copied sample notice and update prompts) drawn above it.
 */
internal class AppScaffoldContent(
    private val selected: CncProgram?,
    private val draftStorage: EditorDraftStorage,
    private val editorDraft: EditorDraftSnapshot,
    private val confirmEditorExitHolder: MutableState<Boolean>,
    private val screenHolder: MutableState<Screen>,
    private val pendingEditorDestinationHolder: MutableState<Screen>,
    private val repository: ProgramRepository,
    private val editorReturnScreenHolder: MutableState<Screen>,
    private val simulationSessionIdHolder: MutableIntState,
    private val selectedIdHolder: MutableState<String?>,
    private val copiedSampleNameHolder: MutableState<String?>,
    private val pendingAfterSampleCopyHolder: MutableState<Screen?>,
    private val membershipRepository: MembershipRepository,
    private val appPreferences: AppPreferences,
    private val androidReleaseUpdate: AndroidReleaseUpdate,
    private val preferenceStateHolder: State<AppPreferenceState>,
    private val reviewingSafetyHolder: MutableState<Boolean>,
    private val saveableStateHolder: SaveableStateHolder,
    private val libraryContent: @Composable (Boolean) -> Unit,
    private val auxiliaryReturnScreenHolder: MutableState<Screen>,
    private val guidedProgramIdHolder: MutableState<String?>,
    private val interactiveGuideStepHolder: MutableState<InteractiveGuideStep?>,
    private val simulationReturnScreenHolder: MutableState<Screen>,
    private val customInstructionRepository: CustomInstructionRepository,
    private val programsHolder: State<List<CncProgram>>,
    private val libraryFoldersHolder: State<List<CncFolder>>,
    private val customInstructionsHolder: State<List<CustomInstructionDefinition>>,
    private val simulationCachedResultHolder: MutableState<CachedSimulationAnalysis?>,
    private val lockedMembershipFeatureHolder: MutableState<MembershipProtectedFeature?>,
    private val toolCompensationRepository: ToolCompensationRepository,
    private val millingAxisMappingRepository: MillingAxisMappingRepository,
    private val coordinateCompensationRepository: CoordinateCompensationRepository,
    private val toolCompensationsHolder: State<List<ToolCompensationEntry>>,
    private val millingAxisMappingStateHolder: State<MillingAxisMappingState>,
    private val updateScope: CoroutineScope,
    private val checkingForUpdateHolder: MutableState<Boolean>,
    private val manualUpdateCheckPendingHolder: MutableState<Boolean>,
    private val pendingAutomaticReleaseHolder: MutableState<AndroidRelease?>,
    private val updatePromptHolder: MutableState<AndroidUpdatePrompt?>,
    private val membershipEntitlementHolder: MutableState<MembershipEntitlement>,
    private val requestedLibraryProgramIdHolder: MutableState<String?>
) {
    // These delegates read and write the shared holders directly. A change here is also seen by
    // CncAppContent, which receives the same holders.
    private var confirmEditorExit by confirmEditorExitHolder
    // Current destination; dialog callbacks write it to navigate, and the membership dialog reads
    // it to record where to return from Screen.CONTACT.
    private var screen by screenHolder
    // Target chosen before the unsaved-changes dialog opened; both leaving and saving navigate to
    // it, directly or after the sample notice.
    private var pendingEditorDestination by pendingEditorDestinationHolder
    // Read only by the sample notice, to tell whether the editor was opened from the simulation.
    private var editorReturnScreen by editorReturnScreenHolder
    // Non-null shows the sample-copied notice, and the value is the name inserted into its text.
    private var copiedSampleName by copiedSampleNameHolder
    // Destination held back while the sample notice is open; null means confirming the notice only
    // closes it.
    private var pendingAfterSampleCopy by pendingAfterSampleCopyHolder
    // Read-only view of preferences; its flags gate the trial introduction and the automatic
    // update prompt, and its language picks every label.
    private val preferenceState by preferenceStateHolder
    // While true, both the trial introduction and promotion of a pending automatic release are
    // held back.
    private var reviewingSafety by reviewingSafetyHolder
    // Set to the current screen just before the membership dialog switches to Screen.CONTACT.
    private var auxiliaryReturnScreen by auxiliaryReturnScreenHolder
    // Cleared together with interactiveGuideStep by both navigating actions of the membership
    // dialog.
    private var guidedProgramId by guidedProgramIdHolder
    // A non-null step holds back the trial introduction and the automatic update prompt.
    private var interactiveGuideStep by interactiveGuideStepHolder
    // Non-null shows the membership-required dialog and, while set, blocks the trial introduction
    // and a pending automatic release.
    private var lockedMembershipFeature by lockedMembershipFeatureHolder
    // Selects the update dialog at the end of invoke; non-null also hides the trial introduction
    // and keeps a pending release waiting, so only one update dialog is up at a time.
    private var updatePrompt by updatePromptHolder
    // Refreshed from the repository's cached entitlement just before the lock dialog opens
    // Screen.MEMBERSHIP.
    private var membershipEntitlement by membershipEntitlementHolder

    // Composes the scaffold and then each dialog in a fixed order; the conditions read the
    // delegates, so any write from a callback recomposes this and re-decides which dialogs appear.
    @Composable
    operator fun invoke() {
        // The content gets the holders, not their values, so CncAppContent reads and writes the
        // same state that the dialogs below react to.
        Scaffold(
            containerColor = CncColors.canvas,
            content = { padding ->
                CncAppContent(
                    padding = padding,
                    appPreferenceState = preferenceStateHolder,
                    appPreferences = appPreferences,
                    reviewingSafety = reviewingSafetyHolder,
                    screenStateHolder = saveableStateHolder,
                    libraryContent = libraryContent,
                    selected = selected,
                    screenState = screenHolder,
                    auxiliaryReturnScreen = auxiliaryReturnScreenHolder,
                    repository = repository,
                    guidedProgramId = guidedProgramIdHolder,
                    selectedId = selectedIdHolder,
                    editorDraft = editorDraft,
                    interactiveGuideStep = interactiveGuideStepHolder,
                    editorReturnScreen = editorReturnScreenHolder,
                    simulationReturnScreen = simulationReturnScreenHolder,
                    simulationSessionId = simulationSessionIdHolder,
                    customInstructionRepository = customInstructionRepository,
                    draftStorage = draftStorage,
                    copiedSampleName = copiedSampleNameHolder,
                    pendingAfterSampleCopy = pendingAfterSampleCopyHolder,
                    membershipRepository = membershipRepository,
                    pendingEditorDestination = pendingEditorDestinationHolder,
                    confirmEditorExit = confirmEditorExitHolder,
                    programs = programsHolder,
                    libraryFolders = libraryFoldersHolder,
                    customInstructions = customInstructionsHolder,
                    simulationCachedResult = simulationCachedResultHolder,
                    lockedFeature = lockedMembershipFeatureHolder,
                    toolCompensationRepository = toolCompensationRepository,
                    millingAxisMappingRepository = millingAxisMappingRepository,
                    coordinateCompensationRepository = coordinateCompensationRepository,
                    toolCompensations = toolCompensationsHolder,
                    millingAxisMappingState = millingAxisMappingStateHolder,
                    updateScope = updateScope,
                    updateClient = androidReleaseUpdate,
                    isCheckingForUpdate = checkingForUpdateHolder,
                    manualReleaseCheckPending = manualUpdateCheckPendingHolder,
                    pendingAutomaticRelease = pendingAutomaticReleaseHolder,
                    updatePrompt = updatePromptHolder,
                    membershipEntitlement = membershipEntitlementHolder,
                    requestedLibraryProgramId = requestedLibraryProgramIdHolder
                )
            }
        )
        // Both actions need selected for its id and content. Saving without a draft stores an
        // empty program, because a null draft becomes "" through orEmpty.
        if (confirmEditorExit && selected != null) {
            // Leaving deletes the stored draft for this program and clears the in-memory one
            // before navigating, so neither copy of the discarded edits is kept.
            EditorUnsavedChangesDialog(
                language = preferenceState.language,
                onLeaveWithoutSaving = {
                    draftStorage.delete(selected.id)
                    editorDraft.value = null
                    confirmEditorExit = false
                    screen = pendingEditorDestination
                },
                onDismissRequest = { confirmEditorExit = false },
                onSaveChanges = {
                    val saved = editorDraft.value.orEmpty()
                    repository.save(selected.copy(content = saved))
                        .also { stored ->
                            val sampleCopy = stored.id != selected.id
                            // The code treats a stored id that differs from selected.id as a
                            // sample copy. handleStoredProgram gets both ids and the holders for
                            // the draft, return screen, simulation session, selection and
                            // copied-sample name.
                            handleStoredProgram(
                                draftStorage = draftStorage,
                                editorDraft = editorDraft,
                                editorReturnScreenHolder = editorReturnScreenHolder,
                                simulationSessionIdHolder = simulationSessionIdHolder,
                                simulationCachedResultHolder = simulationCachedResultHolder,
                                selectedIdHolder = selectedIdHolder,
                                copiedSampleNameHolder = copiedSampleNameHolder,
                                previousId = selected.id,
                                storedProgram = stored
                            )
                            // Runs after handleStoredProgram, so any read of editorDraft inside
                            // that call still sees the saved text.
                            editorDraft.value = null
                            // Closing the dialog before navigating avoids a frame in which it
                            // shows over the new screen.
                            confirmEditorExit = false
                            // For a sample copy, screen stays unchanged and the destination waits
                            // in pendingAfterSampleCopy. For example, saving a sample on the way
                            // to Screen.SIMULATION reaches the simulation only after the notice
                            // below is confirmed.
                            if (sampleCopy) {
                                pendingAfterSampleCopy = pendingEditorDestination
                            } else screen = pendingEditorDestination
                        }
                }
            )
        }
        // The trial introduction appears only on the library screen, after the safety notice and
        // first-use guide, while no account is cached and no guide step, lock or update prompt is
        // open. Every action dismisses it, either directly or through TrialIntroductionDismisser.
        if (
            preferenceState.acceptedSafetyDisclaimer &&
            preferenceState.completedFirstUseGuide &&
            !preferenceState.dismissedTrialIntroduction &&
            !reviewingSafety &&
            screen == Screen.LIBRARY &&
            membershipRepository.cachedAccount() == null &&
            interactiveGuideStep == null &&
            lockedMembershipFeature == null &&
            updatePrompt == null
        ) {
            // The clipboard is read here, during composition, because the onClick lambdas run
            // outside composition where a CompositionLocal cannot be read.
            val clipboard = LocalClipboardManager.current
            // Each text is given as an English and a Chinese string, and language.text picks one.
            // The first two actions dismiss the introduction and then open Screen.MEMBERSHIP, and
            // only the first writes to the clipboard.
            IosActionPromptDialog(
                title = preferenceState.language.text(
                    "Apply for a 7-day trial",
                    "申请 7 天免费体验"
                ),
                message = preferenceState.language.text(
                    "Contact WeChat example_support with your Member ID. After manual review, redeem your personal trial code to start seven days. Reinstalling does not grant a new trial.",
                    "请携会员编号联系微信 example_support，人工审核后领取专属体验码。兑换成功后开启 7 天体验，重装不会自动获得新体验。"
                ),
                actions = listOf(
                    IosPromptAction(
                        preferenceState.language.text("Copy WeChat example_support", "复制微信 example_support"),
                        onClick = {
                            appPreferences.dismissTrialIntroduction()
                            clipboard.setText(
                                AnnotatedString("example_support")
                            )
                            screen = Screen.MEMBERSHIP
                        }
                    ),
                    IosPromptAction(
                        preferenceState.language.text("Enter activation code", "输入兑换码"),
                        onClick = {
                            appPreferences.dismissTrialIntroduction()
                            screen = Screen.MEMBERSHIP
                        }
                    ),
                    IosPromptAction(
                        preferenceState.language.text("Later", "暂不开启"),
                        onClick = TrialIntroductionDismisser(appPreferences)
                    )
                ),
                onDismiss = TrialIntroductionDismisser(appPreferences)
            )
        }
        // Shown whenever a feature is locked. Every action clears the lock. Contact and membership
        // also drop guide state, and paidVerificationDue is re-read on each recomposition.
        lockedMembershipFeature?.let { feature ->
            MembershipRequiredDialog(
                language = preferenceState.language,
                feature = feature,
                paidVerificationDue = membershipRepository.paidVerificationDue(),
                onContact = {
                    lockedMembershipFeature = null
                    interactiveGuideStep = null
                    guidedProgramId = null
                    auxiliaryReturnScreen = screen
                    screen = Screen.CONTACT
                },
                onViewMembership = {
                    lockedMembershipFeature = null
                    interactiveGuideStep = null
                    guidedProgramId = null
                    membershipEntitlement = membershipRepository.cachedEntitlement()
                    screen = Screen.MEMBERSHIP
                },
                onClose = { lockedMembershipFeature = null }
            )
        }
        // it is the copied program's name, taken from the holder at the moment this composes.
        copiedSampleName?.let {
            // onConfirm copies pendingAfterSampleCopy into a local before clearing both holders,
            // because the when must branch on the value that was pending.
            CncSingleActionNoticeDialog(
                title = preferenceState.language.text("Sample copied", "示例已复制"),
                text = buildAnnotatedString {
                    // The message is assembled in three appends so that only the program name
                    // carries its own style.
                    append(
                        preferenceState.language.text(
                            "Built-in samples cannot be modified. The edited program was saved as ",
                            "内置示例不能直接修改。编辑后的程序已作为 "
                        )
                    )
                    // Only the quoted name takes this color; the sentence around it keeps the
                    // default style.
                    withStyle(SpanStyle(color = Color(0xFFFF3B30))) {
                        // Typographic quotes are added here in both languages, since neither
                        // translated fragment contains them.
                        append("“$it”")
                    }
                    // The Chinese suffix carries its own quotes around the folder name, while the
                    // English one does not.
                    append(
                        preferenceState.language.text(
                            " in My Programs.",
                            " 保存到“我的程序”。"
                        )
                    )
                },
                buttonLabel = preferenceState.language.text("Understood", "知道了"),
                onConfirm = {
                    val destination = pendingAfterSampleCopy
                    copiedSampleName = null
                    pendingAfterSampleCopy = null
                    when (destination) {
                        // For a deferred simulation, an editor opened from the simulation just
                        // returns there. Otherwise enterSimulationFromEditor is called with the
                        // lock, guide, session, cache, return-screen and screen holders, so it
                        // decides what opens next.
                        Screen.SIMULATION -> {
                            if (editorReturnScreen == Screen.SIMULATION) {
                                screen = Screen.SIMULATION
                            } else {
                                // This call writes screen through screenHolder itself, which is
                                // why nothing is assigned here.
                                enterSimulationFromEditor(
                                    selected = selected,
                                    membershipRepository = membershipRepository,
                                    guidedProgramIdHolder = guidedProgramIdHolder,
                                    interactiveGuideStepHolder = interactiveGuideStepHolder,
                                    lockedMembershipFeatureHolder = lockedMembershipFeatureHolder,
                                    simulationSessionIdHolder = simulationSessionIdHolder,
                                    simulationCachedResultHolder = simulationCachedResultHolder,
                                    simulationReturnScreenHolder = simulationReturnScreenHolder,
                                    screenHolder = screenHolder
                                )
                            }
                        }

                        // Null means the save was not tied to a navigation. Any other pending
                        // screen is applied as is.
                        null -> Unit
                        else -> screen = destination
                    }
                }
            )
        }
        // The automatic update check runs on start; a release it keeps waits until the safety
        // notice, the first-use guide and every other prompt are gone.
        LaunchedEffect(Unit) {
            // Runs the shared update check in automatic mode: verboseErrors is false, and the
            // manual-check holder is passed so both modes use the same flags. This launches once
            // when the scaffold enters composition.
            checkForAndroidUpdate(
                updateScope, androidReleaseUpdate, checkingForUpdateHolder, manualUpdateCheckPendingHolder,
                pendingAutomaticReleaseHolder, updatePromptHolder, preferenceStateHolder, verboseErrors = false
            )
        }
        // Read through the holder on each composition, so a release stored by the check recomposes
        // this and re-tests the gate.
        val pendingRelease = pendingAutomaticReleaseHolder.value
        // The same gate as the trial introduction, minus the library and account checks. The
        // release waits until the safety notice and guide are finished and no guide step, lock or
        // update prompt is present.
        if (
            pendingRelease != null &&
            preferenceState.acceptedSafetyDisclaimer &&
            preferenceState.completedFirstUseGuide &&
            !reviewingSafety &&
            interactiveGuideStep == null &&
            lockedMembershipFeature == null &&
            updatePrompt == null
        ) {
            // The writes run in SideEffect, after this composition is applied, rather than while
            // it is running.
            SideEffect {
                // Clearing the pending release first makes the gate false on the next
                // recomposition, so the release is promoted exactly once.
                pendingAutomaticReleaseHolder.value = null
                updatePrompt = AndroidUpdatePrompt.Available(pendingRelease)
            }
        }
        // Exactly one update dialog per prompt type; a callback can replace one kind with the
        // other by writing updatePrompt.
        when (val prompt = updatePrompt) {
            is AndroidUpdatePrompt.Available -> {
                // Captured so the Later, Ignore and dismiss callbacks record the version code of
                // the release that was shown.
                val release = prompt.release
                // Only chooses the wording of the primary button; opening the page is delegated to
                // openDestination in either case.
                val officialStore = androidReleaseUpdate.destination() ==
                        UpdateDestination.ORIGINAL_STORE
                // Dismissing the dialog behaves like Later, recording remindLater for this version
                // code, so closing it never permanently ignores the release.
                IosActionPromptDialog(
                    title = preferenceState.language.text("Update available", "发现新版本"),
                    message = buildString {
                        // The message is a localized prefix, the version name and a localized
                        // suffix, then the notes on a new line.
                        append(preferenceState.language.text("CNC Path ", "CNC Path "))
                        append(release.versionName)
                        append(
                            preferenceState.language.text(
                                " is available.",
                                " 已发布。"
                            )
                        )
                        // Notes come in both languages on the release and are picked the same way
                        // as the labels.
                        val notes = preferenceState.language.text(
                            release.notesEn,
                            release.notesZh
                        )
                        // Blank notes add nothing, so a release with empty notes in the current
                        // language shows a one-line message with no trailing break.
                        if (notes.isNotBlank()) append("\n$notes")
                    },
                    actions = listOf(
                        IosPromptAction(
                            preferenceState.language.text(
                                if (officialStore) "Open original store"
                                else "View official updates",
                                if (officialStore) "前往原应用商店"
                                else "查看官网更新"
                            ),
                            color = CncColors.accent,
                            emphasized = true,
                            onClick = {
                                updatePrompt = null
                                if (!androidReleaseUpdate.openDestination()) {
                                    // The prompt was cleared just above in the same callback, so
                                    // on failure the final value is this Message, and the
                                    // Available dialog is replaced by a plain notice.
                                    updatePrompt = AndroidUpdatePrompt.Message(
                                        preferenceState.language.text(
                                            "Unable to open the update page. Search CNC Path in your original store or visit downloads.example/android.",
                                            "无法打开更新页面。请在原应用商店搜索 CNC Path，或访问 downloads.example/android。"
                                        )
                                    )
                                }
                            }
                        ),
                        IosPromptAction(
                            preferenceState.language.text(
                                "Later (7 days)",
                                "稍后（7 天）"
                            ),
                            onClick = {
                                androidReleaseUpdate.remindLater(release.versionCode)
                                updatePrompt = null
                            }
                        ),
                        IosPromptAction(
                            preferenceState.language.text(
                                "Ignore this version",
                                "忽略此版本"
                            ),
                            onClick = {
                                androidReleaseUpdate.ignore(release.versionCode)
                                updatePrompt = null
                            }
                        )
                    ),
                    onDismiss = {
                        androidReleaseUpdate.remindLater(release.versionCode)
                        updatePrompt = null
                    }
                )
            }

            is AndroidUpdatePrompt.Message -> IosActionPromptDialog(
                title = "CNC Path",
                message = prompt.text,
                actions = listOf(
                    IosPromptAction(
                        preferenceState.language.text("OK", "确定"),
                        color = CncColors.accent,
                        emphasized = true,
                        onClick = { updatePrompt = null }
                    )
                ),
                onDismiss = { updatePrompt = null }
            )

            // No prompt means no update dialog; a pending automatic release may still be waiting
            // in its own holder.
            null -> Unit
        }
    }
}

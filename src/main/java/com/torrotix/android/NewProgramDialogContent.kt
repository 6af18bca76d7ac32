/*
 * Shows the body of a bottom sheet for creating a program, switching between three screens driven
 * by shared MutableState flags: a folder picker when choosingFolder is true, a folder-name form
 * when creatingFolder is true, and otherwise a four-step program wizard. All state is owned by the
 * caller and passed in, so this class only reads and writes those holders, and the sheet
 * recomposes from them. The wizard keeps its progress and field values in one NewProgramDraft,
 * replacing it with copy, next or back on each edit. Step changes are reported through
 * onStepChanged, and finishing calls onCreate with a CncProgram built from the draft. Folder
 * creation goes through onCreateFolder, whose null result is turned into a bilingual error
 * message.
 */
package com.torrotix.android

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.Dp

import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncHeaderTextButton
import com.torrotix.android.ui.CncTypeScale

/** 新建程序底部表单的内容：选择文件夹、新建文件夹与分步创建程序。 */
internal class NewProgramDialogContent(
    private val focus: FocusManager,
    private val onDismiss: () -> Unit,
    private val creatingFolder: MutableState<Boolean>,
    private val folderDraft: MutableState<String>,
    private val error: MutableState<String?>,
    private val onCreateFolder: (String, String) -> CncFolder?,
    private val selectedFolder: CncFolder,
    private val folderId: MutableState<String>,
    private val choosingFolder: MutableState<Boolean>,
    private val destinations: List<CncFolder>,
    private val pathFor: (CncFolder) -> String,
    private val language: AppLanguage,
    private val folderName: (CncFolder) -> String,
    private val draft: MutableState<NewProgramDraft>,
    private val heading: String,
    private val extensionMenu: MutableState<Boolean>,
    private val height: Dp,
    private val onStepChanged: (Int) -> Unit,
    private val onCreate: (CncProgram) -> Boolean,
) {
    /**
     * Must be called from inside a Column, because it is declared on ColumnScope. It reads
     * choosingFolder first and creatingFolder second, so if both flags were true the picker would
     * win for both the title and the body.
     */
    @Composable
    fun ColumnScope.Content() {
    /* 系统返回优先关闭当前内层页面。 */
    BackHandler(choosingFolder.value || creatingFolder.value) {
        // The handler is enabled only while an inner screen is open, so on the main wizard a
        // system back press reaches other handlers instead. Closing the folder form also clears
        // folderDraft, so reopening it starts empty. Closing the picker leaves folderId as it was.
        if (creatingFolder.value) {
            creatingFolder.value = false
            folderDraft.value = ""
        } else {
            choosingFolder.value = false
        }
    }

    // Uses a fixed height supplied by the caller, with vertical scrolling so that long content,
    // such as the metadata step, can still be reached.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This is a 60dp header bar that overlays three pieces in one Box: a centred title, a
        // Cancel button on the start side, and, only on the folder form, a Create button on the
        // end side.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
        ) {
            // The title follows the same priority as the body below: picker, then folder form,
            // then program. Each string is picked by text() from the English and Chinese variants
            // for the current language.
            Text(
                text =
                if (choosingFolder.value) text(
                    language,
                    "Choose Folder",
                    "选择文件夹"
                )
                else if (creatingFolder.value) text(
                    language,
                    "New Folder",
                    "新建文件夹"
                )
                else text(language, "New Program", "新建程序"),
                modifier = Modifier.align(Alignment.Center),
                fontSize = CncTypeScale.l,
                fontWeight = FontWeight.SemiBold
            )

            // Aligning this box to CenterStart keeps Cancel on the leading edge, while the title
            // stays centred over the full width.
            Box(
                modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 16.dp)
            ) {
                CncHeaderTextButton(
                    text = text(language, "Cancel", "取消")
                ) {
                    // Cancel works like the back handler but also covers the main wizard. It
                    // closes the picker, or closes the folder form and clears its draft. Only from
                    // the wizard does it call dismiss, which clears focus before calling
                    // onDismiss.
                    if (choosingFolder.value) choosingFolder.value =
                        false
                    else if (creatingFolder.value) {
                        creatingFolder.value =
                            false
                        folderDraft.value = ""
                    } else dismiss(focus, onDismiss)
                }
            }

            // The Create button exists only while the folder form is showing, so the picker and
            // wizard have nothing on the header's end side.
            if (creatingFolder.value) {
                Box(
                    modifier =
                    Modifier
                        .align(
                            Alignment
                                .CenterEnd
                        )
                        .padding(
                            end =
                            16.dp
                        )
                ) {
                    // The accent only highlights the button when the name has a non-blank
                    // character. A blank name can still be submitted, and in that case
                    // onCreateFolder decides the outcome.
                    CncHeaderTextButton(
                        text = text(language, "Create", "创建"),
                        accent = folderDraft.value.isNotBlank()
                    ) {
                        // The name is trimmed before it is sent, so "  Jigs " is passed as "Jigs",
                        // together with the id of selectedFolder. A non-null result is the new
                        // folder.
                        onCreateFolder(
                            folderDraft.value.trim(),
                            selectedFolder.id
                        )?.let {
                            // On success, the new folder becomes the chosen destination, and the
                            // form closes with its draft reset, so the next visit starts blank.
                            folderId.value =
                                it.id
                            creatingFolder.value =
                                false
                            folderDraft.value =
                                ""
                        } ?: {
                            // The lambda after the elvis is called straight away with (). So this
                            // block runs only when onCreateFolder returns null, and it sets the
                            // shared error text that the caller shows. The folder form stays open
                            // with the typed name intact.
                            error.value = text(
                                language,
                                "A folder with this name already exists or the location is unavailable.",
                                "已存在同名文件夹，或当前位置不可用。"
                            )
                        }()
                    }
                }
            }
        }

        // In picker mode the body lists every destination. Tapping one writes its id into folderId
        // and returns to the previous screen in the same click.
        if (choosingFolder.value) {
            // Rows are ordered by the string from pathFor rather than by the displayed folderName.
            // Folders therefore sort by their full path, while each row shows only the short name.
            destinations
                .sortedBy(pathFor)
                .forEach { folder ->
                    Surface(
                        onClick = {
                            folderId.value =
                                folder.id
                            choosingFolder.value =
                                false
                        },
                        color =
                        CncColors.canvas
                    ) {
                        Text(
                            text = folderName(folder),
                        )
                    }
                }
        } else if (creatingFolder.value) {
            // This is the folder-name form. It edits only folderDraft, and submission happens
            // through the header's Create button rather than a button inside the form.
            Column(
                modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 20.dp,
                        vertical =
                        18.dp
                    ),
                verticalArrangement =
                Arrangement.spacedBy(
                    8.dp
                ),
                horizontalAlignment =
                Alignment.Start
            ) {
                Text(
                    text = text(
                        language,
                        "Folder Name",
                        "文件夹名称"
                    ),
                    color = CncColors.secondaryText,
                    fontSize = CncTypeScale.m,
                    fontWeight = FontWeight.Medium
                )
                // Every keystroke replaces folderDraft with the raw text. Trimming is delayed
                // until the header's Create click.
                LibraryNameField(
                    value = folderDraft.value,
                    onValueChange = {
                        folderDraft.value =
                            it
                    },
                    label = text(
                        language,
                        "Folder Name",
                        "文件夹名称"
                    )
                )
            }
        } else {
            // This is the program wizard: a progress indicator, the current step's form in an
            // animated crossfade, and the Back and Next/Create buttons, spaced 24dp apart.
            Column(
                modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(
                        top = 18.dp,
                        bottom =
                        20.dp
                    ),
                verticalArrangement =
                Arrangement.spacedBy(
                    24.dp
                ),
                horizontalAlignment =
                Alignment.Start
            ) {
                Column(
                    verticalArrangement =
                    Arrangement.spacedBy(
                        8.dp
                    ),
                    horizontalAlignment =
                    Alignment
                        .CenterHorizontally
                ) {
                    // The progress bar has four equal-weight segments, matching the four wizard
                    // steps.
                    Row(
                        horizontalArrangement =
                        Arrangement
                            .spacedBy(
                                6.dp
                            ),
                        verticalAlignment =
                        Alignment.Top
                    ) {
                        // A segment is filled when its index is below the current step. For
                        // example, at step 2, segments 0 and 1 use the accent colour and segments
                        // 2 and 3 use the border colour. At step 4 all four are filled.
                        repeat(4) { index ->
                            Box(
                                modifier =
                                    Modifier
                                        .weight(
                                            1f
                                        )
                                        .height(
                                            4.dp
                                        )
                                        .background(
                                            color =
                                                if (index <
                                                    draft.value.step
                                                )
                                                    CncColors.accent
                                                else
                                                    CncColors.border,
                                            shape =
                                                RoundedCornerShape(
                                                    2.dp
                                                )
                                        )
                            )
                        }
                    }
                    // The visible text is just "step/4", such as "3/4". The semantics block adds
                    // the heading so screen readers announce which step it is.
                    Text(
                        text = "${draft.value.step}/4",
                        color = CncColors.secondaryText,
                        fontSize = CncTypeScale.s,
                        modifier =
                        Modifier.semantics {
                            // For example, at step 2 with a heading of "Title" this reads "2/4,
                            // Title". The heading is a fixed constructor value, not derived from
                            // the step.
                            describe(
                                "${draft.value.step}/4, $heading"
                            )
                        }
                    )
                }

                // Keyed on the step number, so moving between steps crossfades the old form out
                // and the new one in over 160ms. Plain edits within a step do not change the key
                // and therefore do not animate.
                AnimatedContent(
                    targetState = draft.value.step,
                    transitionSpec = {
                        fadeIn(
                            tween(160)
                        ).togetherWith(
                            fadeOut(
                                tween(160)
                            )
                        )
                    },
                    label =
                    "library-create-step"
                ) { step ->
                    if (step == 1) {
                        // Step 1 edits the file name. Each edit also clears the draft's error, so
                        // a message about the name disappears as soon as the user changes it.
                        CncLabeledTextInput(
                            label = text(
                                language,
                                "File Name",
                                "文件名称"
                            ),
                            value =
                            draft.value.name,
                            onValueChange = {
                                draft.value =
                                    draft.value.copy(
                                        name =
                                        it,
                                        error =
                                        null
                                    )
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                    } else if (step ==
                        2
                    ) {
                        // Step 2 edits the title. Unlike the name and code editors, this update
                        // leaves the draft's error field untouched.
                        CncLabeledTextInput(
                            label = text(
                                language,
                                "Title",
                                "标题"
                            ),
                            value =
                            draft.value.title,
                            onValueChange = {
                                draft.value =
                                    draft.value.copy(
                                        title =
                                        it
                                    )
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                    } else if (step ==
                        3
                    ) {
                        // Step 3 combines an extension picker row, a divider and a code editor on
                        // a surface background.
                        Surface(
                            color =
                            CncColors.surface,
                        ) {
                            Box(
                                modifier =
                                Modifier.fillMaxSize()
                            ) {
                                Column(
                                    modifier =
                                    Modifier.fillMaxSize(),
                                    horizontalAlignment =
                                    Alignment
                                        .CenterHorizontally
                                ) {
                                    // The extension row uses the shared CncLayout padding and
                                    // spacing, with the label on the left and the picker taking
                                    // the remaining width.
                                    Row(
                                        modifier =
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(
                                                horizontal =
                                                CncLayout
                                                    .formPadding,
                                                vertical =
                                                CncLayout
                                                    .compactSpacing
                                            ),
                                        horizontalArrangement =
                                        Arrangement
                                            .spacedBy(
                                                CncLayout
                                                    .formSpacing
                                            ),
                                        verticalAlignment =
                                        Alignment
                                            .CenterVertically
                                    ) {
                                        Text(
                                            text = text(
                                                language,
                                                "Extension",
                                                "扩展名"
                                            ),
                                            color =
                                            CncColors
                                                .secondaryText,
                                        )
                                        // The weighted Box takes the width left after the label.
                                        // It holds both the clickable row and its dropdown, so the
                                        // menu is anchored to this area.
                                        Box(
                                            modifier =
                                            Modifier.weight(
                                                1f
                                            )
                                        ) {
                                            // The whole row, including the icon, the current
                                            // extension and the arrow, opens the menu. Only the
                                            // arrow carries a content description, and the program
                                            // icon is hidden from accessibility.
                                            Row(
                                                modifier =
                                                Modifier
                                                    .clickable {
                                                        // Opening the menu only sets the shared flag. The
                                                        // DropdownMenu below reads the same flag, and its
                                                        // dismiss handler resets it.
                                                        extensionMenu.value =
                                                            true
                                                    }
                                                    .padding(
                                                        horizontal =
                                                        CncLayout
                                                            .compactSpacing
                                                    ),
                                                verticalAlignment =
                                                Alignment
                                                    .CenterVertically
                                            ) {
                                                Icon(
                                                    CncIcons.Program,
                                                    contentDescription =
                                                        null,
                                                    tint =
                                                        CncColors.accent
                                                )
                                                // Shows the draft's current extension string as it
                                                // is stored. The weight pushes the arrow icon to the
                                                // end of the row.
                                                Text(
                                                    text = draft.value.extension,
                                                    modifier =
                                                    Modifier
                                                        .weight(
                                                            1f
                                                        )
                                                        .padding(
                                                            start =
                                                            8.dp,
                                                            end =
                                                            8.dp
                                                        ),
                                                    fontWeight =
                                                    FontWeight.Medium
                                                )
                                                Icon(
                                                    Icons
                                                        .Filled
                                                        .ArrowDropDown,
                                                    contentDescription =
                                                        text(
                                                            language,
                                                            "Choose file extension",
                                                            "选择文件扩展名"
                                                        )
                                                )
                                            }
                                            // Expansion is fully controlled by extensionMenu. A
                                            // tap outside or a back press while it is open sets
                                            // the flag back to false.
                                            DropdownMenu(
                                                expanded =
                                                extensionMenu.value,
                                                onDismissRequest =
                                                    {
                                                        extensionMenu.value =
                                                            false
                                                    }
                                            ) {
                                                // One menu item is made for each entry in
                                                // SupportedCodeLanguages. Each entry is used both as
                                                // the item label and as the value stored in the
                                                // draft's extension.
                                                SupportedCodeLanguages
                                                    .forEach {
                                                        // Selecting an item stores that string as the
                                                        // extension and closes the menu in the same click.
                                                        // The code text and error are left unchanged.
                                                        DropdownMenuItem(
                                                            text =
                                                            {
                                                                Text(
                                                                    it
                                                                )
                                                            },
                                                            onClick =
                                                                {
                                                                    draft.value =
                                                                        draft.value.copy(
                                                                            extension =
                                                                            it
                                                                        )
                                                                    extensionMenu.value =
                                                                        false
                                                                }
                                                        )
                                                    }
                                            }
                                        }
                                    }
                                    // Separates the extension row from the editor below.
                                    HorizontalDivider(
                                        color =
                                        CncColors.border
                                    )
                                    // The code editor is at least 200dp tall and takes the
                                    // leftover height through weight. Like the name field, each
                                    // edit clears the draft's error.
                                    CncCodeEditor(
                                        value =
                                        draft.value.code,
                                        onValueChange = {
                                            draft.value =
                                                draft.value.copy(
                                                    code =
                                                    it,
                                                    error =
                                                    null
                                                )
                                        },
                                        modifier =
                                        Modifier
                                            .fillMaxWidth()
                                            .heightIn(
                                                200.dp
                                            )
                                            .weight(
                                                1f
                                            )
                                    )
                                }
                            }
                        }
                    } else {
                        // Any step other than 1, 2 or 3 shows the metadata list, which in normal
                        // use is step 4. The whole map is replaced on each change, and blank
                        // values are kept in the draft until creation.
                        LibraryMetadataList(
                            metadata =
                            draft.value.metadata,
                            onMetadataChange = {
                                draft.value =
                                    draft.value.copy(
                                        metadata =
                                        it
                                    )
                            },
                            language =
                            language
                        )
                    }
                }

                // The footer puts Back and Next/Create side by side with equal weight. When Back
                // is hidden on step 1, Next fills the row alone.
                Row(
                    horizontalArrangement =
                    Arrangement.spacedBy(
                        12.dp
                    ),
                    verticalAlignment =
                    Alignment.Top
                ) {
                    // Back appears only after the first step, so it never asks the draft to move
                    // below step 1.
                    if (draft.value.step >
                        1
                    ) {
                        LibraryFormButton(
                            text =
                            text(
                                language,
                                "Back",
                                "返回"
                            ),
                            modifier =
                            Modifier.weight(
                                1f
                            ),
                            accent =
                            false
                        ) {
                            // Focus is cleared before the step changes, so it does not stay on a
                            // field that the crossfade is about to remove.
                            focus.clearFocus()
                            // The step is moved through the draft's own back(), and the caller is
                            // then told the resulting step number rather than the old one.
                            draft.value =
                                draft.value.back()
                            onStepChanged(
                                draft.value.step
                            )
                        }
                    }
                    // The primary button reads Next on steps 1 to 3 and Create on step 4. Whether
                    // it can be pressed is left entirely to the draft's canAdvance, so per-step
                    // validation lives there.
                    LibraryFormButton(
                        text = text(
                            language,
                            if (draft.value.step ==
                                4
                            )
                                "Create"
                            else
                                "Next",
                            if (draft.value.step ==
                                4
                            )
                                "创建"
                            else
                                "下一步"
                        ),
                        modifier =
                        Modifier.weight(
                            1f
                        ),
                        enabled =
                        draft.value.canAdvance
                    ) {
                        // Focus is cleared first, for the same reason as Back: the current field
                        // is about to be replaced, or the sheet is being submitted.
                        focus.clearFocus()
                        // Below step 4 the button only advances the draft and reports the new
                        // step. At step 4 it builds the program instead and leaves the draft as it
                        // is.
                        if (draft.value.step < 4) {
                            draft.value =
                                draft.value.next()
                            onStepChanged(
                                draft.value.step
                            )
                        } else {
                            // The program takes selectedFolder.id as its id, a trimmed name, and
                            // the extension and code unchanged. The line ending is computed from
                            // the code text through inferLineEnding.
                            onCreate(
                                CncProgram(
                                    id =
                                    selectedFolder.id,
                                    name =
                                    draft.value.name.trim(),
                                    extension =
                                    draft.value.extension,
                                    code =
                                    draft.value.code,
                                    metadata =
                                    draft.value.metadata
                                        .filterValues(
                                            String::isNotBlank
                                        )
                                        .mapValues {
                                            // Metadata is cleaned in two passes: entries with
                                            // blank values are dropped, and the remaining values
                                            // are trimmed. For example, {"Tool" to " T1 ", "Note"
                                            // to "  "} becomes {"Tool" to "T1"}.
                                            it.value
                                                .trim()
                                        },
                                    lineEnding =
                                    inferLineEnding(
                                        draft.value.code
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
    }
    }
}

/** 设置无障碍内容描述。 */
private fun SemanticsPropertyReceiver.describe(value: String) {
    // Sets the accessibility description that replaces what screen readers announce for the node
    // this is applied to.
    contentDescription = value
}

/**
 * Clears focus before calling the dismiss callback, so no field is left focused while the sheet
 * closes. The focus manager and callback are passed in, which lets this helper stay a top-level
 * function.
 */
private fun dismiss(focusManager: FocusManager, dismiss: () -> Unit) {
    focusManager.clearFocus()
    dismiss()
}

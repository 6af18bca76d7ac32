/*
 * Runs the bottom sheet that builds a new CNC program over four steps and hands the finished
 * CncProgram to the caller. NewProgramDialog keeps the draft, the chosen folder id, the picker and
 * new-folder flags and the error text in saveable state, so all of them survive a configuration
 * change. The sheet shows one of three views: the new-folder form, the location picker, or the
 * current step with its header. Next and Create both go through the advance function, which moves
 * the draft forward or builds the program and calls onCreate. A false result from onCreate sets
 * the error text, and a dialog outside the sheet shows it until it is dismissed.
 */
package com.torrotix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncTypeScale

// Stores the draft as a list of strings so it survives configuration changes.
private val DraftSaver = Saver<NewProgramDraft, List<String>>(
    save = { draft ->
        listOf(
            draft.step.toString(),
            draft.controller.name,
            draft.machineType.name,
            draft.name,
            draft.extension,
            draft.customExtension.toString()
        )
    },
    restore = { saved ->
        NewProgramDraft(
            step = saved[0].toInt(),
            controller = Controller.valueOf(saved[1]),
            machineType = MachineType.valueOf(saved[2]),
            name = saved[3],
            extension = saved[4],
            customExtension = saved[5].toBoolean()
        )
    }
)

/**
 * Four-step sheet for a new program: CNC system, program type, name, then save location. onCreate
 * returning false keeps the sheet open and shows the duplicate-name error. A folder can be created
 * from the location picker without leaving the sheet. During the new-program tour its coachmark
 * shows over the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NewProgramDialog(
    language: AppLanguage,
    currentFolder: CncFolder,
    destinations: List<CncFolder>,
    pathFor: (CncFolder) -> String,
    folderName: (CncFolder) -> String,
    onCreateFolder: (String, String) -> CncFolder?,
    onStepChanged: (Int) -> Unit,
    onDismiss: () -> Unit,
    onCreate: (CncProgram) -> Boolean,
    interactiveGuideStep: InteractiveGuideStep?,
    onInteractiveGuideStepChanged: (InteractiveGuideStep?) -> Unit
) {
    // Kept as a MutableState object and not only as a delegate, because the same state object is
    // handed to NewProgramAdvance, and advance writes the next step into it.
    val draftState = rememberSaveable(stateSaver = DraftSaver) { mutableStateOf(NewProgramDraft()) }
    var draft by draftState
    // Starts at the folder the library is showing. rememberSaveable has no keys here, so a later
    // change to currentFolder does not reset a folder the user already picked.
    var selectedFolderId by rememberSaveable { mutableStateOf(currentFolder.id) }
    // True while the location picker replaces the step view. It is saveable, so the picker stays
    // open across rotation.
    var destinationPicker by rememberSaveable { mutableStateOf(false) }
    // Set only from the picker's New Folder action, and destinationPicker stays true while it is
    // set.
    var creatingFolder by rememberSaveable { mutableStateOf(false) }
    var newFolderName by rememberSaveable { mutableStateOf("") }
    // Empty while there is no error to show.
    val errorState = rememberSaveable { mutableStateOf("") }
    // Plain remember, not saveable, so after a configuration change the name error stays hidden
    // until Check is pressed again on step 3.
    var showNameValidation by remember { mutableStateOf(false) }
    // Falls back to currentFolder when the saved id is not in destinations, so the summary rows
    // and onCreateFolder always get a folder.
    val selectedFolder = destinations.firstOrNull { it.id == selectedFolderId } ?: currentFolder
    val focusManager = LocalFocusManager.current

    // Focus is cleared before onDismiss so the keyboard closes with the sheet. Both the close icon
    // and the sheet's own dismiss request use this.
    fun dismiss() {
        focusManager.clearFocus()
        onDismiss()
    }

    // Built from the same seven values, in the same order, that the advance function below takes.
    // The Check icon calls it with no arguments, and step 4's Create button receives it as its
    // onCreate.
    val advance = NewProgramAdvance(focusManager, onStepChanged, onCreate, selectedFolder, language, draftState, errorState)

    // Only steps 1 to 3 are matched, so step 4 and any other value get the Save Location title.
    val stepTitle = when (draft.step) {
        1 -> text(language, "CNC System", "CNC 系统")
        2 -> text(language, "Program Type", "程序类型")
        3 -> text(language, "Program Name", "程序名称")
        else -> text(language, "Save Location", "保存位置")
    }
    // Each value is a height in dp. The cases are checked in order and the first true one wins, so
    // the picker's 560 applies whenever destinationPicker is set.
    val sheetHeight = when {
        destinationPicker -> 560
        creatingFolder -> 220
        draft.step == 3 -> 320
        draft.step == 4 -> 380
        else -> 390
    }
    // Screen height in dp from the current configuration, read again when the configuration
    // changes.
    val screenHeight = LocalConfiguration.current.screenHeightDp
    // The step's preferred height, capped so the sheet still fits on short screens.
    val sheetContentHeight = sheetHeight.coerceAtMost((screenHeight - 60).coerceAtLeast(240)).dp
    // With the partial state skipped, the sheet opens fully expanded instead of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // dragHandle is null, so the sheet has no built-in handle; the step view draws its own bar.
    ModalBottomSheet(
        onDismissRequest = ::dismiss,
        sheetState = sheetState,
        sheetMaxWidth = 640.dp,
        shape = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp),
        containerColor = CncColors.canvas,
        scrimColor = Color.Black.copy(alpha = 0.18f),
        dragHandle = null
    ) {
        // Placed inside the sheet content and before the Column, so the tour's coachmark belongs
        // to the sheet's window instead of sitting under it.
        NewProgramGuideCoachmark(language, interactiveGuideStep, inSheet = true, onInteractiveGuideStepChanged)
        // The fixed height comes first in the modifier chain, so it sets the size the content is
        // laid out in.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(sheetContentHeight)
                .height(IntrinsicSize.Min)
                .background(CncColors.canvas)
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp)
        ) {
            // The three views are chosen by priority: the folder form beats the picker, and the
            // picker beats the step view. This is why the form shows even though destinationPicker
            // is still true.
            if (creatingFolder) {
                NewFolderSheetContent(
                    language = language,
                    name = newFolderName,
                    onNameChange = { newFolderName = it },
                    onCancel = {
                        newFolderName = ""
                        creatingFolder = false
                    },
                    onCreate = {
                        val created = onCreateFolder(newFolderName, selectedFolder.id)
                        if (created != null) {
                            // On success the new folder becomes the selection and the form closes.
                            // destinationPicker is still set, so the user lands back on the picker
                            // list. On null, nothing changes and the typed name is kept.
                            selectedFolderId = created.id
                            newFolderName = ""
                            creatingFolder = false
                        }
                    }
                )
            } else if (destinationPicker) {
                // Closing the picker through Back leaves selectedFolderId unchanged. Choosing a
                // row both selects it and closes the picker.
                DestinationPickerSheetContent(
                    language = language,
                    destinations = destinations,
                    selectedId = selectedFolderId,
                    pathFor = pathFor,
                    folderName = folderName,
                    onCreateRequest = {
                        newFolderName = ""
                        creatingFolder = true
                    },
                    onBack = { destinationPicker = false },
                    onSelect = {
                        selectedFolderId = it
                        destinationPicker = false
                    }
                )
            } else {
                // A decorative bar standing in for the drag handle that was turned off. It has no
                // gesture of its own.
                Box(
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .width(40.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(percent = 50))
                        .background(CncColors.secondaryText.copy(alpha = 0.45f))
                        .align(Alignment.CenterHorizontally)
                )
                // The header row puts the close icon and the Check icon at either end, with the
                // title column taking the width left between them.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp, bottom = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tapping the icon dismisses through dismiss(), the same path as the sheet's
                    // own dismiss request.
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = text(language, "Cancel", "取消"),
                        tint = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier
                            .size(CncTypeScale.XXL.value.dp)
                            .clickable { dismiss() }
                    )
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = stepTitle,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = CncTypeScale.XXL,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Shows progress such as 3/4, taken straight from draft.step.
                        Text(
                            text = "${draft.step}/4",
                            color = CncColors.secondaryText,
                            fontSize = CncTypeScale.kpiValue
                        )
                    }
                    // The description reads Next on steps 1 to 3 and Create on step 4. The tap
                    // still goes through the same advance call either way.
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = text(
                            language,
                            if (draft.step < 4) "Next" else "Create",
                            if (draft.step < 4) "下一步" else "创建"
                        ),
                        tint = CncColors.accent,
                        modifier = Modifier
                            .size(CncTypeScale.XXL.value.dp)
                            .clickable {
                                // An invalid name keeps the user on the name step and shows the error.
                                if (draft.step == 3 && !draft.validName) {
                                    // Once set, the flag stays true for the life of the sheet, so
                                    // the name error keeps updating live as the user types.
                                    showNameValidation = true
                                } else {
                                    // On steps 1 and 2 this moves on with the current default
                                    // choice, without the user tapping a row.
                                    advance()
                                }
                            }
                    )
                }
                // Shared by steps 2 and 3. It shows the folder's name, while step 4 shows the full
                // path from pathFor.
                val collapsedSelector: @Composable () -> Unit = {
                    LibrarySelectionSummaryRow(
                        label = text(language, "Save to", "保存在"),
                        value = selectedFolder.name,
                        onClick = { destinationPicker = true }
                    )
                }
                // The step decides the body below the header. Step 4 and any value above 3 fall to
                // the summary.
                when (draft.step) {
                    // Picking a style moves straight to step 2 and reports it through
                    // onStepChanged; selectController gives the controller's default extension.
                    1 -> LibraryProgramStylePicker(
                        selectedStyle = draft.controller.key,
                        language = language,
                        onSelect = {
                            draft = draft.selectController(CncMachineConfiguration.fromKey(it).controller).copy(step = 2)
                            onStepChanged(2)
                        }
                    )
                    2 -> {
                        // Picking a machine type moves straight to step 3 and reports it.
                        LibraryMachineTypePicker(
                            selectedMachineType = draft.machineType,
                            language = language,
                            onSelect = {
                                draft = draft.copy(machineType = it, step = 3)
                                onStepChanged(3)
                            }
                        )
                        // The fixed gap keeps the location row apart from the choice rows above
                        // it.
                        Spacer(modifier = Modifier.height(24.dp))
                        collapsedSelector()
                    }
                    3 -> Column {
                        // Changing the extension by typing clears customExtension. The toggle only
                        // flips it, and a variable is added to the name wrapped in angle brackets,
                        // for example adding X to "O1" gives "O1<X>".
                        LibraryProgramNameForm(
                            name = draft.name,
                            extension = draft.extension,
                            customExtension = draft.customExtension,
                            nameError = showNameValidation && !draft.validName,
                            variables = draft.controller.libraryProgramNameVariables(draft.machineType),
                            language = language,
                            onNameChange = { draft = draft.copy(name = it) },
                            onExtensionChange = { draft = draft.copy(extension = it, customExtension = false) },
                            onCustomExtensionToggle = {
                                draft = draft.copy(customExtension = !draft.customExtension)
                            },
                            onAppendVariable = {
                                draft = draft.copy(name = draft.name + "<$it>")
                            }
                        )
                        // The same fixed gap as on step 2, placed before the shared location row.
                        Spacer(Modifier.height(24.dp))
                        collapsedSelector()
                    }
                    else -> DestinationSummarySheetContent(
                        language = language,
                        fileName = "${draft.name.trim()}.${draft.extension}",
                        folderPath = pathFor(selectedFolder),
                        onChooseFolder = { destinationPicker = true },
                        onCreate = advance
                    )
                }
            }
        }
    }
    // The dialog sits outside the sheet and shows only while the text is non-empty. Both OK and
    // dismissing it clear the text, and because errorState is saveable the message comes back
    // after rotation.
    errorState.value.takeIf { it.isNotEmpty() }?.let { message ->
        IosActionPromptDialog(
            title = text(language, "Unable to Create", "无法创建"),
            message = message,
            actions = listOf(
                IosPromptAction(
                    text(language, "OK", "确定"),
                    CncColors.accent,
                    true,
                    onClick = { errorState.value = "" }
                )
            ),
            onDismiss = { errorState.value = "" }
        )
    }
}

// The new-program sheet's Next and Create (through NewProgramAdvance). Steps below 4 only move
// forward. Step 4 creates, but only when canCreate holds; otherwise nothing happens.
internal fun advance(
    focus: FocusManager,
    onStepChanged: (Int) -> Unit,
    onCreate: (CncProgram) -> Boolean,
    selectedFolder: CncFolder?,
    language: AppLanguage,
    draftState: MutableState<NewProgramDraft>,
    errorState: MutableState<String>,
) {
    // Delegating to draftState means each assignment below writes straight into the sheet's saved
    // state, so the sheet recomposes at the new step.
    var draft by draftState
    // Focus is cleared first, so the keyboard from the name step closes before the view changes or
    // a program is created.
    focus.clearFocus()
    // On steps 1 to 3, draft.next() gives the new draft, and its step is then reported through
    // onStepChanged. For example, from step 3 the sheet goes to the location summary.
    if (draft.step < 4) {
        // Only the result of next() decides the new step; this function never sets the step number
        // itself.
        draft = draft.next()
        // The step is read after the assignment, so the caller hears the new step and not the old
        // one.
        onStepChanged(draft.step)
    } else if (draft.canCreate && !onCreate(
            CncProgram(
                name = draft.name.trim(),
                fileExtension = draft.extension.lowercase(),
                controller = draft.controller,
                machineType = draft.machineType,
                content = "",
                folderId = selectedFolder?.id,
                folder = selectedFolder?.name.orEmpty()
            )
        )
    ) {
        // Because && stops early, onCreate runs only when canCreate holds. For example, the name "
        // O1000 " with extension "NC" is sent as "O1000" and "nc", with empty content. With no
        // selected folder, folderId is null and folder is an empty string.
        errorState.value = text(
            language,
            "A program with the same name and extension already exists in this folder.",
            "此文件夹中已存在同名且后缀相同的程序。"
        )
    }
}

/**
 * One option row for the two pickers. The whole Surface takes the tap, and the selected state
 * changes the background, border, text and icon together.
 */
@Composable
private fun LibraryChoiceRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The selected state gives a 12% accent background and a 45% accent border; otherwise the
    // canvas colour and the normal border are used.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        color = if (selected) CncColors.accent.copy(alpha = 0.12f) else CncColors.canvas,
        border = BorderStroke(
            0.5.dp,
            if (selected) CncColors.accent.copy(alpha = 0.45f) else CncColors.border
        )
    ) {
        // A minimum height of 48 dp keeps each row a comfortable tap size even when the title is
        // one line.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the title take all the width the icon leaves, which pushes the icon
            // to the end of the row.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = if (selected) CncColors.accent else MaterialTheme.colorScheme.onSurface,
                fontSize = CncTypeScale.XL,
                fontWeight = FontWeight.Medium
            )
            // The icon has no content description; the selected state shows only through its look.
            Icon(
                imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                contentDescription = null,
                tint = if (selected) CncColors.accent else CncColors.secondaryText,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

/**
 * A single-line text field inside a rounded Surface, used for the program name, the extension and
 * the folder name.
 */
@Composable
private fun LibraryNameField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier
) {
    // The caller's modifier goes on the Surface, so weights and widths from the parent Row size
    // the whole field.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = CncColors.surface,
        border = BorderStroke(0.5.dp, CncColors.border)
    ) {
        // The field is fixed at 44 dp tall, and singleLine keeps Enter from adding a new line.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .height(44.dp)
                .padding(horizontal = 12.dp),
            textStyle = TextStyle(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = CncTypeScale.XL
            ),
            singleLine = true,
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only while the value is empty. It is drawn before
                    // inner, so the text field sits on top of it in the Box.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = CncColors.secondaryText,
                            fontSize = CncTypeScale.XL
                        )
                    }
                    // inner is the editable text itself. The decoration box must call it, or the
                    // field would show no text.
                    inner()
                }
            }
        )
    }
}

/**
 * A full-width rounded button. The primary style uses the accent colour with white text, and the
 * other style uses the surface colour.
 */
@Composable
private fun LibraryFormButton(
    title: String,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // When enabled is false the Surface ignores taps. fillMaxWidth is added after the caller's
    // modifier, so inside a Row with a weight it fills that share of the row.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        color = when {
            // A disabled primary button fades the accent to 45% alpha. A non-primary button looks
            // the same whether it is enabled or not.
            primary -> CncColors.accent.copy(alpha = if (enabled) 1f else 0.45f)
            else -> CncColors.surface
        }
    ) {
        // A minimum height of 44 dp keeps the button tall enough even with short text.
        Box(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // White text is used only on the accent background of a primary button.
            Text(
                text = title,
                color = if (primary) Color.White else MaterialTheme.colorScheme.onSurface,
                fontSize = CncTypeScale.XL,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/** The new-program sheet's choice of CNC system; key is what the style picker hands back. */
internal enum class CncMachineConfiguration(val key: String, val controller: Controller, val title: String) {
    /**
     * Entry order is the order the style picker lists the rows in.
     */
    FANUC("fanuc", Controller.FANUC, "FANUC"),
    SIEMENS("siemens", Controller.SIEMENS, "SIEMENS");

    companion object {
        /**
         * An unknown key, an empty one included, falls back to FANUC instead of failing.
         */
        fun fromKey(key: String): CncMachineConfiguration = entries.firstOrNull { it.key == key } ?: FANUC
    }
}

/**
 * first throws NoSuchElementException for a controller that has no entry here, so every controller
 * the draft can hold needs a matching entry.
 */
internal val Controller.key: String
    get() = CncMachineConfiguration.entries.first { it.controller == this }.key

/** Name variables the name step offers as chips; no controller has any yet. */
internal fun Controller.libraryProgramNameVariables(machineType: MachineType): List<String> = emptyList()

/**
 * Lists every configuration. A row counts as selected when its key equals selectedStyle, and a tap
 * sends that row's key back.
 */
@Composable
private fun LibraryProgramStylePicker(selectedStyle: String, language: AppLanguage, onSelect: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        CncMachineConfiguration.entries.forEach { style ->
            LibraryChoiceRow(style.title, style.key == selectedStyle) { onSelect(style.key) }
        }
    }
}

/**
 * Offers exactly two machine types, Turning and Milling. Each row is checked when it matches
 * selectedMachineType.
 */
@Composable
private fun LibraryMachineTypePicker(selectedMachineType: MachineType, language: AppLanguage, onSelect: (MachineType) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        LibraryChoiceRow(text(language, "Turning", "车削"), selectedMachineType == MachineType.TURNING) { onSelect(MachineType.TURNING) }
        LibraryChoiceRow(text(language, "Milling", "铣削"), selectedMachineType == MachineType.MILLING) { onSelect(MachineType.MILLING) }
    }
}

@Composable
private fun LibraryProgramNameForm(
    name: String,
    extension: String,
    customExtension: Boolean,
    nameError: Boolean,
    variables: List<String>,
    language: AppLanguage,
    onNameChange: (String) -> Unit,
    onExtensionChange: (String) -> Unit,
    onCustomExtensionToggle: () -> Unit,
    onAppendVariable: (String) -> Unit
) {
    // The form stacks three parts: the name row, the error line and the variable chips.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The name field takes all the width the fixed 96 dp extension field and the dot leave.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            LibraryNameField(name, onNameChange, text(language, "Enter program name", "请输入程序名称"), Modifier.weight(1f))
            Text(".", fontSize = CncTypeScale.XL)
            // Whitespace and dots are trimmed from both ends before the draft sees the extension.
            // For example, " .nc " becomes "nc", so the dot shown between the fields is never
            // doubled in the file name.
            LibraryNameField(extension, { onExtensionChange(it.trim().trim('.')) }, text(language, "Extension", "后缀"), Modifier.width(96.dp))
        }
        // The error text comes from the caller's nameError, which is true only after Check was
        // pressed on step 3 and while the name is still invalid.
        if (nameError) {
            Text(text(language, "Enter a name and an extension of 1-8 letters or digits.", "请输入名称和 1-8 位字母或数字的后缀。"), color = Color.Red, fontSize = CncTypeScale.kpiValue)
        }
        // The chips row appears only when there are variables, and each chip takes an equal share
        // of the width.
        if (variables.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            variables.forEach { variable ->
                LibraryFormButton("<$variable>", Modifier.weight(1f), primary = false) { onAppendVariable(variable) }
            }
        }
    }
}

/** "Label  value ›" row that opens the location picker from steps 2 and 3. */
@Composable
private fun LibrarySelectionSummaryRow(label: String, value: String, onClick: () -> Unit) {
    // The whole row is one tap target that runs onClick.
    Surface(onClick = onClick, shape = RoundedCornerShape(12.dp), color = CncColors.surface, modifier = Modifier.fillMaxWidth()) {
        // A minimum height of 48 dp gives the row the same tap size as the choice rows.
        Row(Modifier.heightIn(min = 48.dp).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = CncColors.secondaryText, fontSize = CncTypeScale.XL)
            // The weighted spacer pushes the value and the arrow to the end of the row.
            Spacer(Modifier.weight(1f))
            // A long value is cut with an ellipsis on one line, so the row stays one line high.
            Text(value, fontSize = CncTypeScale.XL, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("  ›", color = CncColors.secondaryText, fontSize = CncTypeScale.XL)
        }
    }
}

@Composable
private fun DestinationPickerSheetContent(
    language: AppLanguage,
    destinations: List<CncFolder>,
    selectedId: String,
    pathFor: (CncFolder) -> String,
    folderName: (CncFolder) -> String,
    onCreateRequest: () -> Unit,
    onBack: () -> Unit,
    onSelect: (String) -> Unit
) {
    // The header has Back on the left, the title in the middle and New Folder on the right. The
    // title's weight takes the space between the two actions.
    Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text(language, "Back", "返回"), color = CncColors.accent, fontSize = CncTypeScale.XL,
            modifier = Modifier.clickable(onClick = onBack)
        )
        Text(
            text(language, "Choose Folder", "选择文件夹"), fontSize = CncTypeScale.XL, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp)
        )
        Text(
            text(language, "New Folder", "新建文件夹"), color = CncColors.accent, fontSize = CncTypeScale.XL,
            modifier = Modifier.clickable(onClick = onCreateRequest)
        )
    }
    // The list scrolls because the picker's height can be capped well below 560 dp on short
    // screens.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        // The rows are ordered by the text pathFor returns, not by the order of destinations.
        destinations.sortedBy(pathFor).forEach { folder ->
            Row(
                Modifier.fillMaxWidth().clickable { onSelect(folder.id) }.heightIn(min = 52.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(folderName(folder), fontSize = CncTypeScale.XL, maxLines = 1)
                    Text(pathFor(folder), color = CncColors.secondaryText, fontSize = CncTypeScale.kpiValue, maxLines = 1)
                }
                // Only the row whose id equals selectedId gets the check mark.
                if (folder.id == selectedId) Icon(Icons.Filled.Check, text(language, "Selected", "已选择"), tint = CncColors.accent)
            }
        }
    }
}

/**
 * The step 4 view: a file row, a location row that reopens the picker, and the Create button.
 */
@Composable
private fun DestinationSummarySheetContent(
    language: AppLanguage,
    fileName: String,
    folderPath: String,
    onChooseFolder: () -> Unit,
    onCreate: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The file row gets an empty click handler, so tapping it does nothing. The name shown is
        // trimmed, but the extension is shown as typed and is lowercased only when the program is
        // created.
        LibrarySelectionSummaryRow(text(language, "File", "文件"), fileName) {}
        LibrarySelectionSummaryRow(text(language, "Save to", "保存在"), folderPath, onChooseFolder)
        LibraryFormButton(text(language, "Create", "创建"), onClick = onCreate)
    }
}

/**
 * The new-folder form. Cancel and Create both hand their action back to the sheet, which decides
 * whether the form closes.
 */
@Composable
private fun NewFolderSheetContent(
    language: AppLanguage,
    name: String,
    onNameChange: (String) -> Unit,
    onCancel: () -> Unit,
    onCreate: () -> Unit
) {
    Column(Modifier.padding(top = 20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(text(language, "New Folder", "新建文件夹"), fontSize = CncTypeScale.XL, fontWeight = FontWeight.Bold)
        LibraryNameField(name, onNameChange, text(language, "Folder Name", "文件夹名称"), Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            LibraryFormButton(text(language, "Cancel", "取消"), Modifier.weight(1f), primary = false, onClick = onCancel)
            // Create is enabled only when the name has a non-space character, so a name of only
            // spaces leaves it disabled.
            LibraryFormButton(text(language, "Create", "创建"), Modifier.weight(1f), enabled = name.isNotBlank(), onClick = onCreate)
        }
    }
}

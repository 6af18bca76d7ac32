/*
 * Edits a mark-up project held in Compose state and keeps undo and redo stacks of whole
 * ReferenceProject snapshots. Every committed change to marks goes through commitProject, while
 * edits to an open text draft change only the draft until confirmText commits it. Font changes
 * first look for missing downloadable font assets. If any are missing, requestFonts stores them
 * with a closure that reruns the same call with the same arguments. close compares the project
 * with the one the editor opened with, to choose between closing and asking to discard.
 */
package com.torrotix.android.references

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import org.json.JSONArray
import kotlin.math.max

// The mark-up editor's actions, on the state holders ReferenceImageEditor remembers.

internal fun commitProject(
    project: MutableState<ReferenceProject>,
    undo: MutableState<List<ReferenceProject>>,
    redo: MutableState<List<ReferenceProject>>,
    next: ReferenceProject,
) {
    // A next equal to the current project adds no undo entry and leaves redo as it is, so
    // reapplying the same style costs nothing.
    if (next != project.value) {
        undo.value = undo.value + project.value
        // Each new commit starts a new branch from the current state, so the redo history is
        // dropped.
        redo.value = emptyList()
        project.value = next
    }
}

/**
 * While a text draft is open, edits go to the draft and skip undo. Otherwise the selected mark is
 * changed through a commit. With no selection this does nothing.
 */
internal fun changeSelected(
    textDraft: MutableState<ReferenceMark?>,
    selected: MutableState<String?>,
    project: MutableState<ReferenceProject>,
    undo: MutableState<List<ReferenceProject>>,
    redo: MutableState<List<ReferenceProject>>,
    transform: (ReferenceMark) -> ReferenceMark,
) {
    val draft = textDraft.value
    if (draft != null) {
        textDraft.value = transform(draft)
    } else {
        val id = selected.value ?: return
        commitProject(project, undo, redo, project.value.copy(marks = project.value.marks.map { if (it.id == id) transform(it) else it }))
    }
}

/** Keeps the five most recent fonts, one entry per font family; null is stored as "__system__". */
internal fun recordFont(fontPreferences: SharedPreferences, recentFonts: MutableState<List<String>>, name: String?) {
    // The new name goes first, so distinctBy keeps it and drops older entries of the same family.
    // For example, [A, B, C, D, E] plus F gives [F, A, B, C, D], and re-recording C gives [C, A,
    // B, D, E]. The family key falls back from the typography choice to the download asset, then
    // to the raw name.
    recentFonts.value = (listOf(name ?: "__system__") + recentFonts.value)
        .distinctBy { ReferenceTypography.choice(it)?.family ?: ReferenceFontDownloads.asset(it)?.family ?: it }
        .take(5)
    fontPreferences.edit().putString("recent-fonts-v1", JSONArray(recentFonts.value).toString()).apply()
}

/**
 * Records only the needed assets and the action to rerun after them, and closes the width panel.
 * Nothing here starts or awaits a download.
 */
internal fun requestFonts(
    requestedFonts: MutableState<List<ReferenceFontAsset>>,
    afterFontDownload: MutableState<(() -> Unit)?>,
    widthOpen: MutableState<Boolean>,
    assets: List<ReferenceFontAsset>,
    after: () -> Unit,
) {
    requestedFonts.value = assets
    afterFontDownload.value = after
    widthOpen.value = false
}

internal fun formatText(
    language: AppLanguage,
    textDraft: MutableState<ReferenceMark?>,
    project: MutableState<ReferenceProject>,
    selected: MutableState<String?>,
    requestedFonts: MutableState<List<ReferenceFontAsset>>,
    afterFontDownload: MutableState<(() -> Unit)?>,
    widthOpen: MutableState<Boolean>,
    fontCatalogOpen: MutableState<Boolean>,
    error: MutableState<String?>,
    textDesign: MutableState<ReferenceFontDesign>,
    textFontName: MutableState<String?>,
    textWeight: MutableFloatState,
    undo: MutableState<List<ReferenceProject>>,
    redo: MutableState<List<ReferenceProject>>,
    fontPreferences: SharedPreferences,
    recentFonts: MutableState<List<String>>,
    fontName: String?,
    weight: Float,
    design: ReferenceFontDesign? = null,
) {
    // The target is the open draft, or else the selected mark if it is a text mark. With neither,
    // it is null, and only the default text style below changes.
    val target = textDraft.value
        ?: project.value.marks.firstOrNull { it.id == selected.value && it.kind == MarkKind.TEXT }
    val missing = ReferenceTypography.missingAsset(fontName, weight)
    if (missing != null) {
        requestFonts(requestedFonts, afterFontDownload, widthOpen, listOf(missing)) {
            formatText(language, textDraft, project, selected, requestedFonts, afterFontDownload, widthOpen, fontCatalogOpen, error, textDesign, textFontName, textWeight, undo, redo, fontPreferences, recentFonts, fontName, weight, design)
        }
        return
    }
    val choice = ReferenceTypography.choice(fontName)
        ?: ReferenceFontDownloads.requiredAsset(fontName, weight)?.let { ReferenceTypography.choice(it.name) }
    // The system font (null) always passes. A named font fails when no choice resolves or the
    // target's text has glyphs the font lacks. The panels close so the error is seen.
    if (fontName != null && (choice == null || target != null && !choice.supports(target.text))) {
        widthOpen.value = false
        fontCatalogOpen.value = false
        error.value = text(
            language,
            "$fontName is unavailable or lacks glyphs for this text. Choose another font.",
            "$fontName 不可用或缺少当前文字字形，请选择其他字体。"
        )
        return
    }
    // Snaps the requested weight to one the chosen font provides.
    val resolvedWeight = choice?.resolveWeight?.invoke(weight) ?: weight
    // An explicit design wins. With the system font, the target's design or the current default is
    // kept, and a named font forces SYSTEM.
    val resolvedDesign = design
        ?: if (fontName == null) target?.fontDesign ?: textDesign.value else ReferenceFontDesign.SYSTEM
    val draft = textDraft.value
    // On a draft only the draft's style changes. The defaults and recent fonts are updated by
    // confirmText.
    if (draft != null) {
        textDraft.value = draft.copy(fontDesign = resolvedDesign, fontWeight = resolvedWeight, fontName = fontName)
    } else {
        textDesign.value = resolvedDesign
        textFontName.value = fontName
        textWeight.floatValue = resolvedWeight
        changeSelected(textDraft, selected, project, undo, redo) { it.copy(fontDesign = resolvedDesign, fontWeight = resolvedWeight, fontName = fontName) }
        // Records the font only when it actually changes on an existing mark, so weight-only edits
        // keep the recent list's order.
        if (target != null && target.fontName != fontName) recordFont(fontPreferences, recentFonts, fontName)
    }
}

/**
 * Clearing the draft also lets close treat the editor as having no pending text.
 */
internal fun dismissText(focus: FocusManager, keyboard: SoftwareKeyboardController?, textDraft: MutableState<ReferenceMark?>) {
    textDraft.value = null
    focus.clearFocus()
    keyboard?.hide()
}

internal fun confirmText(
    language: AppLanguage,
    textDraft: MutableState<ReferenceMark?>,
    requestedFonts: MutableState<List<ReferenceFontAsset>>,
    afterFontDownload: MutableState<(() -> Unit)?>,
    widthOpen: MutableState<Boolean>,
    error: MutableState<String?>,
    project: MutableState<ReferenceProject>,
    undo: MutableState<List<ReferenceProject>>,
    redo: MutableState<List<ReferenceProject>>,
    fontPreferences: SharedPreferences,
    recentFonts: MutableState<List<String>>,
    textDesign: MutableState<ReferenceFontDesign>,
    textFontName: MutableState<String?>,
    textWeight: MutableFloatState,
    selected: MutableState<String?>,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
) {
    val draft = textDraft.value ?: return
    // A blank draft is never committed and goes straight to dismissal.
    if (draft.text.isNotBlank()) {
        val missing = ReferenceTypography.missingAssets(listOf(draft))
        if (missing.isNotEmpty()) {
            requestFonts(requestedFonts, afterFontDownload, widthOpen, missing) {
                confirmText(language, textDraft, requestedFonts, afterFontDownload, widthOpen, error, project, undo, redo, fontPreferences, recentFonts, textDesign, textFontName, textWeight, selected, focus, keyboard)
            }
            return
        }
        if (!ReferenceTypography.valid(draft)) {
            error.value = text(
                language,
                "The chosen font is unavailable or lacks glyphs. Choose another font before confirming.",
                "所选字体不可用或缺少字形，请选择其他字体后确认。"
            )
            return
        }
        val existing = project.value.marks.any { it.id == draft.id }
        // The 500-mark limit applies only when adding. Editing an existing mark passes even at
        // 500.
        if (!existing && project.value.marks.size >= 500) {
            error.value = text(language, "Maximum 500 marks per image.", "每张图片最多 500 个标记。")
            return
        }
        // New text marks get a bounding box sized to the text length.
        val first = draft.points.first()
        // Needs at least one point in the draft. For example, "Hello" (5 chars) at (0.2, 0.3)
        // gives a width of max(0.08, 0.125) = 0.125 and a second point of (0.325, 0.345). A 2-char
        // text gets 0.05, raised to the 0.08 floor.
        val mark = if (existing) draft else draft.copy(
            points = listOf(first, RefPoint(first.x + max(.08f, draft.text.length * .025f), first.y + .045f))
        )
        val marks = project.value.marks
        commitProject(project, undo, redo, project.value.copy(marks = if (existing) marks.map { if (it.id == mark.id) mark else it } else marks + mark))
        // On confirm the font is recorded whatever changed, the draft's style becomes the default
        // for the next text, and the committed mark is selected.
        recordFont(fontPreferences, recentFonts, draft.fontName)
        textDesign.value = draft.fontDesign
        textFontName.value = draft.fontName
        textWeight.floatValue = draft.fontWeight
        selected.value = mark.id
    }
    dismissText(focus, keyboard, textDraft)
}

internal fun close(
    initial: ReferenceProject,
    onClose: () -> Unit,
    project: MutableState<ReferenceProject>,
    textDraft: MutableState<ReferenceMark?>,
    discard: MutableState<Boolean>,
) {
    // The whole project is compared. Undoing back to the opening state therefore closes directly,
    // while any remaining change or an open draft asks to discard.
    if (project.value == initial && textDraft.value == null) onClose() else discard.value = true
}

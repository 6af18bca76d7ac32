package com.torrotix.android.editor

/** Snapshot of one editor's content, selection and viewport. */
data class EditorDraft(
    val programId: String,
    val content: String,
    val selectionStart: Int,
    val selectionEnd: Int,
    val firstVisibleLine: Int = 1,
    val savedAt: Long = System.currentTimeMillis()
)

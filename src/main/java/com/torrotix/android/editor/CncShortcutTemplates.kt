/*
 * Keeps the built-in shortcut list and converts between templates and newline-separated titles.
 * defaultText writes the default titles one per line. fromText reads such text back, reusing
 * matching templates from existing and making plain ones for unknown titles. normalizedText runs
 * that round trip with no existing templates.
 */
package com.torrotix.android.editor

public object CncShortcutTemplates {
    public val defaults: List<CncShortcutTemplate> = listOf(
        CncShortcutTemplate("G00", "G00 "),
        CncShortcutTemplate("G01", "G01 "),
        CncShortcutTemplate("G02", "G02 "),
        CncShortcutTemplate("G03", "G03 "),
        CncShortcutTemplate("M03", "M03"),
        CncShortcutTemplate("M05", "M05"),
        CncShortcutTemplate("M30", "M30"),
        CncShortcutTemplate("GOTO", "GOTO "),
        CncShortcutTemplate("GOTOF", "GOTOF "),
        CncShortcutTemplate("GOTOB", "GOTOB "),
        CncShortcutTemplate("WHILE", "WHILE "),
        CncShortcutTemplate("DO", "DO "),
        CncShortcutTemplate("ENDWHILE", "ENDWHILE "),
        CncShortcutTemplate("MCALL", "MCALL "),
        CncShortcutTemplate("IF", "IF[]GOTO", 3),
        CncShortcutTemplate("END1", "END1"),
    )

    public val defaultText: String = defaults.joinToString(separator = "\n") { it.title }

    public fun fromText(
        text: String,
        existing: List<CncShortcutTemplate> = emptyList(),
    ): List<CncShortcutTemplate> {
        // Each match is removed from this copy, so a title that appears twice reuses a matching
        // template only once. The second occurrence takes another template with the same title if
        // there is one, or else becomes a new template whose text is its title.
        val remaining = existing.toMutableList()
        // Empty lines are dropped but lines are not trimmed, so a line of spaces becomes its own
        // template. Given the defaults, the line IF keeps text IF[]GOTO and offset 3, while an
        // unknown line XYZ gets text XYZ.
        return text.lineSequence()
            .filter { it.isNotEmpty() }
            .map { title ->
                val index = remaining.indexOfFirst { it.title == title }
                if (index >= 0) {
                    remaining.removeAt(index)
                } else {
                    CncShortcutTemplate(title = title, text = title)
                }
            }
            .toList()
    }

    public fun normalizedText(text: String): String = fromText(text).joinToString("\n") { it.title }
}

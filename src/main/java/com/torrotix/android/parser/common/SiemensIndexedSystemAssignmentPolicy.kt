/*
 * Detects assignments to an indexed dollar variable, such as "$NAME[...] =" or "$$NAME[...] =",
 * and reports whether the parentheses in the line balance. Quoted text is blanked first, so
 * neither the prefix test nor the parenthesis count can be affected by the contents of a quoted
 * string.
 */
package com.torrotix.android.parser.common

object SiemensIndexedSystemAssignmentPolicy {
    data class Match(
        val hasBalancedParentheses: Boolean,
    )

    /**
     * The pattern needs optional leading whitespace, one or two dollar signs, an identifier, a
     * non-empty bracket index and then "=".
     */
    private val assignmentPrefix = Regex(
        """^\s*\${'$'}{1,2}[A-Z_][A-Z0-9_]*\s*\[[^]]+]\s*=""",
        RegexOption.IGNORE_CASE,
    )

    fun match(text: String): Match? {
        if (!assignmentPrefix.containsMatchIn(text.maskQuotedText())) return null
        return Match(hasBalancedParentheses = text.maskQuotedText().hasBalancedParentheses())
    }

    // Replaces quote characters and everything inside quotes with spaces, keeping the length.
    private fun String.maskQuotedText(): String {
        var quoted = false
        return buildString(length) {
            this@maskQuotedText.forEach { character ->
                if (character == '"') {
                    // Each quote toggles the state, so an unterminated quote blanks the rest of
                    // the line.
                    quoted = !quoted
                    append(' ')
                } else {
                    append(if (quoted) ' ' else character)
                }
            }
        }
    }

    private fun String.hasBalancedParentheses(): Boolean {
        var depth = 0
        indices.forEach {
            when (this[it]) {
                '(' -> depth += 1
                ')' -> {
                    // A ")" with no open "(" fails at once, so ")(" is unbalanced even though its
                    // counts match.
                    if (depth == 0) return false
                    depth -= 1
                }
            }
        }
        return depth == 0
    }
}

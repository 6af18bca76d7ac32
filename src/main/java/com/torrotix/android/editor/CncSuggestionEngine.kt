/*
 * Finds the token being typed just before the caret and lists instruction names that could
 * complete it on a given CncSystem. context scans the text to produce a prefix with its
 * replaceable range, and that prefix is then passed to suggestions, which filters
 * InstructionLibrary definitions. The two methods share no state.
 */
package com.torrotix.android.editor

import com.torrotix.android.parser.contract.CncSystem
import com.torrotix.android.parser.instructions.InstructionLibrary

object CncSuggestionEngine {

    /**
     * Walks left over letters, digits, $ and _ and then restarts at the last letter that follows a
     * digit. For "G01X12Y" with cursor 7, the walk reaches 0 and the restarts land on X and then
     * Y, giving prefix "Y" over 6 until 7. A cursor of 0 returns null.
     */
    fun context(text: String, cursor: Int): CncSuggestionContext? {
        if (cursor !in 1..text.length) return null

        var start = cursor
        while (start > 0 && isTokenCharacter(text[start - 1])) {
            start--
        }

        // Autocomplete is for instruction names, not for continuing the numeric
        // argument already entered after the letter.
        if (cursor - start > 1) {
            for (index in (start + 1) until cursor) {
                if (text[index].isLetter() && isNumberBody(text[index - 1])) {
                    start = index
                }
            }
        }
        if (start >= cursor) return null

        val prefix = text
            .substring(start, cursor)
            .uppercase()
        // Rejects tokens that begin with a digit or _, such as "12" typed after a space.
        if (!prefix.first().isLetter() && prefix.first() != '$') return null

        return CncSuggestionContext(
            prefix = prefix,
            start = start,
            endExclusive = cursor
        )
    }

    /**
     * Matching ignores case, and an empty prefix gives no results; candidates are ordered by
     * length, then alphabetically.
     */
    fun suggestions(prefix: String, system: CncSystem): List<String> {
        val normalizedPrefix = prefix.uppercase()
        if (normalizedPrefix.isEmpty()) return emptyList()

        return InstructionLibrary.definitions.asSequence()
            .filter { it.appliesTo(system) }
            .flatMap { definition ->
                when {
                    // Outside Siemens, END is offered only through its aliases.
                    definition.code == "END" && !system.isSiemens -> {
                        definition.aliases.asSequence()
                    }

                    else -> {
                        (definition.aliases + definition.code).asSequence()
                    }
                }
            }
            .map { it.uppercase() }
            .distinct()
            .filter { candidate ->
                candidate.startsWith(normalizedPrefix) &&
                    candidate.all(::isInsertableCodeCharacter)
            }
            .sortedWith(compareBy({ it.length }, { it }))
            .toList()
    }

    private fun isTokenCharacter(character: Char): Boolean =
        character.isLetterOrDigit() || character == '$' || character == '_'

    private fun isNumberBody(character: Char): Boolean =
        character.isDigit() || character == '.'

    private fun isInsertableCodeCharacter(character: Char): Boolean =
        character.isLetterOrDigit() || character == '$' || character == '_'
}

/*
 * Finds G28, G53 and SUPA in a block, none of which the simulation supports, together with the
 * coordinate axis words on the same line. match reports the controls and axes in fixed orders.
 * sanitizedText calls match, then cuts the control text and those axis words out of the line.
 * warningMessage turns a Match into the message shown to the user.
 */
package com.torrotix.android.parser.common

import java.util.Locale

object UnsupportedMachineReferenceBlockPolicy {
    data class Match(
        val controls: List<String>,
        val coordinateAxes: List<String>,
    ) {
        val hasPositionAxes: Boolean get() = coordinateAxes.isNotEmpty()
    }

    private val orderedControlCodes = listOf("G28", "G53", "SUPA")
    private val orderedCoordinateAxes = listOf("X", "Y", "Z", "A", "B", "C", "U", "V", "W")
    /**
     * The lookbehind rejects a control preceded by a letter, digit, underscore or dot. The
     * lookahead rejects "G280" and "G28.1". Whitespace is allowed inside the code, as in "G 28".
     */
    private val controlPattern = Regex(
        """(?<![A-Z0-9_.])(?:G\s*(?:28|53)(?![0-9.])|SUPA(?![A-Z0-9_]))""",
        RegexOption.IGNORE_CASE,
    )

    fun match(text: String): Match? {
        val controlMatches = controlMatches(text)
        // Normalizing "g 28" to "G28" lets the set line up with orderedControlCodes.
        val controls = controlMatches.map { it.value.uppercase(Locale.ROOT).filterNot(Char::isWhitespace) }.toSet()
        if (controls.isEmpty()) return null
        // Axis words that overlap a control match are not counted as coordinates.
        val usedAxes = CommonWordParser().parseWords(text).mapNotNull { word ->
            val letter = (word.kind as? CommonWordParser.Kind.Address)?.letter ?: return@mapNotNull null
            // A word's end is exclusive and a match's last index is inclusive, so this test
            // catches any shared character.
            letter.takeIf { it in orderedCoordinateAxes && controlMatches.none { m -> word.start <= m.range.last && m.range.first < word.end } }
        }.toSet()
        // The output follows the fixed lists rather than text order, and the sets remove
        // duplicates.
        return Match(
            orderedControlCodes.filter { it in controls },
            orderedCoordinateAxes.filter { it in usedAxes },
        )
    }

    fun sanitizedText(text: String): String {
        val match = match(text) ?: return text
        val removed = match.coordinateAxes.toSet()
        // Every address word with a matched axis letter is removed, alongside each control match,
        // and the ranges may overlap.
        val removableRanges = (controlMatches(text).map { it.range.first until it.range.last + 1 } + CommonWordParser().parseWords(text).filter {
            (it.kind as? CommonWordParser.Kind.Address)?.letter in removed
        }.map { it.start until it.end }).sortedBy { it.first }

        val result = buildString {
            var cursor = 0
            for (range in removableRanges) {
                if (range.first > cursor) append(text.substring(cursor, range.first))
                // maxOf keeps overlapping ranges from re-emitting text. For "G28 X0 Y5" the ranges
                // 0..2, 4..5 and 7..8 leave the two separating spaces.
                cursor = maxOf(cursor, range.last + 1)
            }
            append(text.substring(cursor))
        }
        return result
    }

    fun warningMessage(match: Match): String {
        val controls = match.controls.joinToString("/")
        // When the Match has no axes, the message leaves out the coordinate part.
        return if (match.hasPositionAxes) {
            "当前仿真不支持 $controls 指令及该行 ${match.coordinateAxes.joinToString("/")} 坐标，已略过；该行其他受支持信息继续处理。"
        } else {
            "当前仿真不支持 $controls 指令，已略过；该行其他受支持信息继续处理。"
        }
    }

    private fun controlMatches(text: String): List<MatchResult> = controlPattern.findAll(text).toList()
}

/*
 * Turns one normalized line into a ParsedLine. It copies the line number and both texts, pulls an
 * optional leading sequence number and label by regex, and hands word splitting to
 * CommonWordParser.
 */
package com.torrotix.android.parser.common

/**
 * Builds a shallow parsed-line representation from normalized text.
 */
class CommonLineParser(
    private val wordParser: CommonWordParser = CommonWordParser()
) {
    data class ParsedLine(
        val lineNumber: Int,
        val rawText: String,
        val normalizedText: String,
        val sequenceNumber: Int?,
        val label: String?,
        val words: List<CommonWordParser.ParsedWord>
    )

    fun parse(line: NcTextNormalizer.NormalizedLine): ParsedLine =
        ParsedLine(
            lineNumber = line.lineNumber,
            rawText = line.rawText,
            normalizedText = line.text,
            sequenceNumber = sequenceNumberPattern.find(line.text)?.groupValues?.get(1)?.toIntOrNull(),
            label = labelPattern.find(line.text)?.groupValues?.get(1)?.uppercase(),
            words = wordParser.parseWords(line.text)
        )

    private companion object {
        /**
         * For N0010 G1 this captures 10, and toIntOrNull gives null when the digits overflow Int.
         */
        val sequenceNumberPattern = Regex("^\\s*N(\\d+)", RegexOption.IGNORE_CASE)
        /**
         * For N10 LOOP1: the label is LOOP1, and the trailing colon is required.
         */
        val labelPattern = Regex("^\\s*(?:N\\d+\\s+)?([A-Za-z_][A-Za-z0-9_]*):", RegexOption.IGNORE_CASE)
    }
}

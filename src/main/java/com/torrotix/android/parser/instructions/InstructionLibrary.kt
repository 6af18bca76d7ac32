/*
 * Recognizes G-codes, M-codes and keywords in a CNC program line against a catalogue of
 * instruction definitions, each valid for a set of CNC systems. The catalogue comes from
 * InstructionContentData. On first lookup it is indexed into one map per CncSystem, keyed by
 * category and a normalized code, so "g01", "G1" and "G1.0" reach the same entry. recognizeWords
 * merges G and M words from CommonWordParser with identifier runs found by a regex. It drops
 * Siemens frame selectors, CALL operands and $-prefixed names, filters address-like runs, and
 * returns the results in line order as Known or Unknown recognitions.
 */
package com.torrotix.android.parser.instructions

import com.torrotix.android.parser.common.CncTokenClassifier
import com.torrotix.android.parser.common.CommonWordParser
import com.torrotix.android.parser.contract.CncSystem
import java.util.Locale

object InstructionLibrary {

    enum class Category { G_CODE, M_CODE, KEYWORD }

    enum class SupportLevel {
        SIMULATED,
        RECOGNIZED_ONLY,
        CUSTOM_RECOGNIZED_ONLY,
    }

    /**
     * Text fields fall back along a chain, so an entry given only a code uses it as title, English
     * title and usage, and gets a content category such as "g_code" from its Category.
     */
    data class Definition(
        val code: String,
        val category: Category,
        val systems: Set<CncSystem>,
        val supportLevel: SupportLevel,
        val aliases: Set<String> = emptySet(),
        val title: String = code,
        val englishTitle: String = title,
        val contentCategory: String = category.name.lowercase(),
        val usage: String = code,
        val englishUsage: String = usage,
        val detail: String = "",
        val englishDetail: String = detail,
    ) {
        fun appliesTo(system: CncSystem): Boolean = systems.contains(system)

        /**
         * Compares case-insensitively but without number normalization, so "G01" does not match a
         * code of "G1".
         */
        fun matches(value: String): Boolean {
            return code.equals(value, ignoreCase = true) || aliases.any { it.equals(value, ignoreCase = true) }
        }
    }

    sealed interface Recognition {
        /**
         * Known and the Unknown variants carry the normalized lookup key in rawCode, not the
         * caller's original text.
         */
        data class Known(val definition: Definition, val rawCode: String) : Recognition
        data class UnknownGCode(val rawCode: String) : Recognition
        data class UnknownMCode(val rawCode: String) : Recognition
        data class UnknownKeyword(val rawCode: String) : Recognition
    }

    private val allSystems = CncSystem.entries.toSet()
    private val fanucSystems = setOf(CncSystem.FANUC_MILLING, CncSystem.FANUC_TURNING)
    private val siemensSystems = setOf(CncSystem.SIEMENS_MILLING, CncSystem.SIEMENS_TURNING)
    private val turningSystems = setOf(CncSystem.FANUC_TURNING, CncSystem.SIEMENS_TURNING)

    /**
     * Matches a frame field access such as $P_UIFR[1, X, TR]; group 1 captures only the TR, FI or
     * RT selector.
     */
    private val siemensFrameFieldPattern = Regex(
        """\${'$'}P_UIFR\s*\[\s*[^,\]]+\s*,\s*[XYZABCUVW]\s*,\s*(TR|FI|RT)\s*]""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * MULTILINE lets ^ match at each line start; CALL may follow an optional N block number and a
     * label ending in a colon, and group 1 is the called name, quoted or bare.
     */
    private val siemensCallOperandPattern = Regex(
        """^\s*(?:N\d+\s*)?(?:[A-Z_][A-Z0-9_]*:\s*)?CALL\s+("[^"]+"|[A-Z_][A-Z0-9_]*)""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE),
    )

    /**
     * The category is not taken from the content but inferred from the code text.
     */
    val definitions: List<Definition> = InstructionContentData.definitions.map { content ->
        Definition(
            code = content.code,
            category = when {
                // An uppercase G followed by a digit makes a G-code, so G0 and G54.1 qualify while
                // GOTO falls through to KEYWORD; the test is case-sensitive, so a lowercase g0
                // becomes a KEYWORD.
                content.code.matches(Regex("""^G(?:\d|\d.*-).*$""")) -> Category.G_CODE
                content.code.matches(Regex("""^M(?:\d|\d.*-).*$""")) -> Category.M_CODE
                else -> Category.KEYWORD
            },
            systems = content.systems,
            supportLevel = content.supportLevel,
            aliases = content.aliases,
            title = content.title,
            englishTitle = content.englishTitle,
            contentCategory = content.category,
            usage = content.usage,
            englishUsage = content.englishUsage,
            detail = content.detail,
            englishDetail = content.englishDetail,
        )
    }

    private val legacyDefinitions: List<Definition> = buildList {
        addAll(
            listOf("0", "1", "2", "3", "4", "17", "18", "19", "40", "41", "42", "43", "44", "49", "53", "90", "91").map {
                buildGCode(it, aliases = *arrayOf(if (it in setOf("0", "1", "2", "3", "4")) it.padStart(2, '0') else it))
            },
        )
        addAll((54..59).map { buildGCode(it.toString()) })

        add(buildMCode("0", level = SupportLevel.RECOGNIZED_ONLY))
        add(buildMCode("1", level = SupportLevel.RECOGNIZED_ONLY))
        add(buildMCode("2"))
        add(buildMCode("3"))
        add(buildMCode("4"))
        add(buildMCode("5"))
        add(buildMCode("6"))
        add(buildMCode("8", level = SupportLevel.RECOGNIZED_ONLY))
        add(buildMCode("9", level = SupportLevel.RECOGNIZED_ONLY))
        add(buildMCode("19", level = SupportLevel.RECOGNIZED_ONLY))
        add(buildMCode("30"))

        addAll(
            listOf("15", "16", "20", "21", "28", "50", "51", "52", "54.1", "65", "66", "67", "68", "69", "80", "81", "82", "83", "84", "85", "86", "98", "99").map {
                buildGCode(it, fanucSystems, supportLevel = if (it in setOf("28", "50", "51", "54.1")) SupportLevel.RECOGNIZED_ONLY else SupportLevel.SIMULATED)
            },
        )
        add(buildGCode("32", setOf(CncSystem.FANUC_TURNING)))
        addAll((70..76).map { buildGCode(it.toString(), fanucSystems) })
        add(buildGCode("92", setOf(CncSystem.FANUC_TURNING)))
        add(buildGCode("94", fanucSystems))
        add(buildGCode("95", setOf(CncSystem.FANUC_MILLING)))
        add(buildGCode("96", turningSystems))
        add(buildGCode("97", turningSystems))

        add(buildMCode("29", fanucSystems, SupportLevel.RECOGNIZED_ONLY))
        add(buildMCode("98", fanucSystems))
        add(buildMCode("99", fanucSystems))
        addAll(listOf("IF", "GOTO", "WHILE", "DO1", "DO2", "DO3", "END1", "END2", "END3").map { keyword(it, fanucSystems) })

        add(buildGCode("64", siemensSystems, SupportLevel.RECOGNIZED_ONLY))
        add(buildGCode("500", siemensSystems))
        addAll((505..540).map { buildGCode(it.toString(), siemensSystems, SupportLevel.RECOGNIZED_ONLY) })
        add(buildGCode("94", siemensSystems))
        add(buildGCode("95", siemensSystems))
        add(buildGCode("96", turningSystems))
        add(buildGCode("97", turningSystems))
        add(buildMCode("7", siemensSystems, SupportLevel.RECOGNIZED_ONLY))
        add(buildMCode("17", siemensSystems))
        add(buildMCode("40", siemensSystems, SupportLevel.RECOGNIZED_ONLY))
        add(buildMCode("41", siemensSystems, SupportLevel.RECOGNIZED_ONLY))
        add(buildMCode("42", siemensSystems, SupportLevel.RECOGNIZED_ONLY))
        add(buildMCode("43", siemensSystems, SupportLevel.RECOGNIZED_ONLY))
        add(buildMCode("44", siemensSystems, SupportLevel.RECOGNIZED_ONLY))
        add(buildMCode("45", siemensSystems, SupportLevel.RECOGNIZED_ONLY))
        addAll(
            listOf(
                "IF", "ELSE", "ENDIF", "GOTO", "GOTOF", "GOTOB", "WHILE", "ENDWHILE",
                "FOR", "ENDFOR", "REPEAT", "REPEATB", "UNTIL", "LOOP", "ENDLOOP",
                "PROC", "ENDPROC", "CALL", "MCALL", "RET", "DEF", "MSG", "LIMS",
                "CR", "CHR", "CHF", "RND", "RP", "AP", "IC",
                "TRANS", "ATRANS", "ROT", "AROT", "SCALE", "ASCALE", "MIRROR", "AMIRROR",
                "HOLES1", "HOLES2",
            ).map {
                keyword(
                    it,
                    siemensSystems,
                    supportLevel = if (it == "MSG") SupportLevel.RECOGNIZED_ONLY else SupportLevel.SIMULATED,
                )
            },
        )
        addAll((81..86).map { keyword("CYCLE$it", siemensSystems) })
    }

    /**
     * Built on first use from definitions alone; keywords are keyed uppercased, and numeric codes
     * keep their first letter uppercased with the rest canonicalized, so an alias G00 is stored as
     * G0.
     */
    private val definitionsBySystem: Map<CncSystem, Map<Pair<Category, String>, Definition>> by lazy {
        CncSystem.entries.associateWith { system ->
            buildMap {
                definitions.forEach { definition ->
                    if (!definition.appliesTo(system)) return@forEach
                    (listOf(definition.code) + definition.aliases).forEach { code ->
                        val key = when (definition.category) {
                            Category.KEYWORD -> code.uppercase(Locale.ROOT)
                            else -> code.first().uppercaseChar() + canonicalNumber(code.drop(1))
                        }
                        // When two codes or aliases normalize to the same key for one system, the
                        // first definition in list order wins and later ones are ignored.
                        putIfAbsent(definition.category to key, definition)
                    }
                }
            }
        }
    }

    fun recognizeGCode(rawCode: String, system: CncSystem): Recognition =
        recognizeNumeric(rawCode, 'G', system)

    fun recognizeMCode(rawCode: String, system: CncSystem): Recognition =
        recognizeNumeric(rawCode, 'M', system)

    /**
     * Lookup only uppercases the text; that uppercased text is what Known or UnknownKeyword
     * carries.
     */
    fun recognizeKeyword(rawCode: String, system: CncSystem): Recognition {
        val key = rawCode.uppercase(Locale.ROOT)
        return definitionsBySystem.getValue(system)[Category.KEYWORD to key]
            ?.let { Recognition.Known(it, key) }
            ?: Recognition.UnknownKeyword(key)
    }

    /**
     * Tokenizes the line and delegates; words passed to the other overload must come from the same
     * line, because their start offsets are matched against ranges and regex positions in it.
     */
    fun recognizeWords(
        line: String,
        system: CncSystem,
        wordParser: CommonWordParser = CommonWordParser(),
    ): List<Recognition> = recognizeWords(line, system, wordParser.parseWords(line))

    fun recognizeWords(
        line: String,
        system: CncSystem,
        words: List<CommonWordParser.ParsedWord>,
    ): List<Recognition> {
        // Only Siemens systems compute excluded ranges; for every other system nothing is
        // excluded.
        val siemensExcludedRanges = if (system.isSiemens) {
            // Frame field selectors ($P_UIFR[..., TR|FI|RT]) and CALL operands
            // are not instructions and are skipped during recognition.
            buildList {
                siemensFrameFieldPattern.findAll(line).forEach { match ->
                    add(match.groups[1]!!.range)
                }
                siemensCallOperandPattern.findAll(line).forEach { match ->
                    add(match.groups[1]!!.range)
                }
            }
        } else {
            emptyList()
        }
        val numericCodes = words.mapNotNull { word ->
            if (siemensExcludedRanges.any { word.start in it }) {
                return@mapNotNull null
            }
            when (word.kind) {
                is CommonWordParser.Kind.GCode ->
                    word.start to recognizeGCode(word.rawText, system)
                is CommonWordParser.Kind.MCode ->
                    word.start to recognizeMCode(word.rawText, system)
                else -> null
            }
        }
        // Keywords come from a separate regex scan of the raw line, not from the parsed words, and
        // both result lists are merged by offset afterwards.
        val keywords = namedWord.findAll(line).mapNotNull { match ->
            if (siemensExcludedRanges.any { match.range.first in it }) {
                return@mapNotNull null
            }
            // On Siemens a name directly after '$' is a system variable such as P_UIFR in $P_UIFR,
            // so it is skipped.
            if (system.isSiemens && match.range.first > 0 && line[match.range.first - 1] == '$') {
                return@mapNotNull null
            }
            val key = match.value.uppercase(Locale.ROOT)
            // Runs that look like addresses or codes are dropped, then CncTokenClassifier decides
            // from the whole line whether the name is checked at all; either rejection skips the
            // token instead of reporting UnknownKeyword.
            if (!key.isKeywordCandidate() || !CncTokenClassifier.shouldValidateKeyword(key, line)) {
                return@mapNotNull null
            }
            match.range.first to recognizeKeyword(key, system)
        }.toList()
        // Sorting by start offset restores line order; sortedBy is stable, so on equal offsets a
        // numeric result stays ahead of a keyword.
        return (numericCodes + keywords).sortedBy { it.first }.map { it.second }
    }

    private fun recognizeNumeric(rawCode: String, letter: Char, system: CncSystem): Recognition {
        // Drops the first character whatever it is and prefixes the given letter: "g01" becomes G1
        // and "G1.50" becomes G1.5.
        val key = letter + canonicalNumber(rawCode.drop(1))
        val category = if (letter == 'G') Category.G_CODE else Category.M_CODE
        return definitionsBySystem.getValue(system)[category to key]
            ?.let { Recognition.Known(it, key) }
            ?: if (letter == 'G') Recognition.UnknownGCode(key) else Recognition.UnknownMCode(key)
    }

    /**
     * Normalizes the code and each alias the way the lookup maps do, so an alias written with or
     * without the leading G ends up as, for example, G0.
     */
    private fun buildGCode(
        value: String,
        systems: Set<CncSystem> = allSystems,
        supportLevel: SupportLevel = SupportLevel.SIMULATED,
        vararg aliases: String,
    ) = Definition(
        code = "G" + canonicalNumber(value),
        category = Category.G_CODE,
        systems = systems,
        supportLevel = supportLevel,
        aliases = aliases.map { "G" + canonicalNumber(it.removePrefix("G")) }.toSet(),
    )

    private fun buildMCode(
        value: String,
        systems: Set<CncSystem> = allSystems,
        level: SupportLevel = SupportLevel.SIMULATED,
        vararg aliases: String,
    ) = Definition(
        code = "M" + canonicalNumber(value),
        category = Category.M_CODE,
        systems = systems,
        supportLevel = level,
        aliases = aliases.map { "M" + canonicalNumber(it.removePrefix("M")) }.toSet(),
    )

    private fun keyword(
        value: String,
        systems: Set<CncSystem> = allSystems,
        supportLevel: SupportLevel = SupportLevel.SIMULATED,
        vararg aliases: String,
    ) = Definition(
        code = value.uppercase(Locale.ROOT),
        category = Category.KEYWORD,
        systems = systems,
        supportLevel = supportLevel,
        aliases = aliases.map { it.uppercase(Locale.ROOT) }.toSet(),
    )

    /**
     * Also matches runs like G1 or X10, which isKeywordCandidate then rejects.
     */
    private val namedWord = Regex("[A-Za-z_][A-Za-z0-9_]*")

    /**
     * Numeric text is compared by value: "01" gives 1, "2.0" gives 2 and "54.10" gives 54.1; other
     * text is trimmed and uppercased, so "#1" stays "#1".
     */
    private fun canonicalNumber(value: String): String {
        val number = value.trim().toDoubleOrNull()
        if (number != null) {
            val integer = number.toLong()
            return if (number == integer.toDouble()) integer.toString() else number.toString().trimEnd('0').trimEnd('.')
        }
        return value.trim().uppercase(Locale.ROOT)
    }

    private fun String.isKeywordCandidate(): Boolean {
        val first = firstOrNull() ?: return true
        // G and M are not address letters here; their codes are rejected by a separate check
        // below.
        val addressLike = first in "XYZABCUVWIJKRFSTPQLNODH"
        // A lone address letter such as X is rejected, while a lone G or M passes.
        if (length == 1) return !addressLike
        if ((first == 'G' || first == 'M') && matches(Regex("""^[GM]\d+(?:\.\d+)?$"""))) return false
        if (first == 'N' && matches(Regex("""^[N]\d+$"""))) return false
        if (addressLike && matches(Regex("""^[XYZABCUVWIJKRFSTPQLNODH][-+]?(?:\d.*|\.\d.*|#.*|R\d+.*|\(.*)$"""))) return false
        // Rejects a block number run straight into a code, as in N10G1, which the plain N check
        // above does not catch.
        if (first == 'N' && matches(Regex("""^N\d+[GM].*"""))) return false
        return true
    }
}

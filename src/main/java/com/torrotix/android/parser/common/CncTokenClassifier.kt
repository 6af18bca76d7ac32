/*
 * Decides whether an upper-cased NC word should be validated as a keyword. It rejects block
 * numbers, address-value words, G/M codes, GOTO jumps, operators and bracketed function calls, and
 * accepts only the plain identifiers that remain.
 */
package com.torrotix.android.parser.common

/**
 * Shared classification rules for NC words that should not be validated.
 */
object CncTokenClassifier {
    val expressionFunctions = setOf(
        "SIN", "COS", "TAN", "ATAN", "ATAN2", "ATANT", "ASIN", "ACOS",
        "SQRT", "ABS", "ROUND", "FIX", "FUP", "TRUNC", "BCD", "BIN",
        "LN", "EXP", "POW", "POT", "MIN", "MAX", "MOD", "DEG", "RAD"
    )

    val addressLetters = setOf(
        "X", "Y", "Z", "A", "B", "C", "U", "V", "W",
        "I", "J", "K", "R", "F", "S", "T", "P", "Q", "L", "N", "O", "H", "D"
    )

    /**
     * Matches one or two leading dollar signs followed by an identifier, so $AA_IM and $$P_X match
     * but $1X does not.
     */
    private val systemVariable = Regex("^\\\${1,2}[A-Za-z_][A-Za-z0-9_]*$")

    private val operators = setOf(
        "EQ", "NE", "GT", "GE", "LT", "LE", "AND", "OR", "NOT",
        "TO", "STEP", "DO", "THEN", "ELSE", "ENDIF"
    )

    fun isSiemensSystemVariable(token: String): Boolean =
        token.matches(systemVariable)

    fun shouldValidateKeyword(keyword: String, instruction: String): Boolean {
        val upper = keyword.uppercase()
        if (upper.length <= 1) return false
        if (upper.matches(Regex("^[NO]\\d+$"))) return false
        if (upper.matches(Regex("^[XYZABCUVWIJKRFSTPQLNODH][+-]?\\d+(?:\\.\\d+)?$"))) return false
        // Rejects runs of packed words such as G1X10.Y-5 or M3S1000, where a decimal may lack
        // digits on one side.
        if (upper.matches(
                Regex("^(?:(?:G\\d+(?:\\.\\d+)?|M\\d+|[XYZABCUVWIJKRFSTPQLNODH][+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)))+$")
            )
        ) return false
        // Any word starting with G or M plus a digit is skipped, including ones with trailing text
        // such as G17ABC.
        if (upper.contains(Regex("^[GM]\\d"))) return false
        if (upper.matches(Regex("^GOTO\\d+$"))) return false
        if (upper in addressLetters) return false
        if (upper == "TURN" || upper == "PI") return false
        if (upper in operators) return false
        // Expression functions followed by a bracketed argument list are not validated.
        if (upper in expressionFunctions && Regex("""\b$upper\s*[\[(]""").containsMatchIn(instruction.uppercase())) return false
        // A word that reaches this point is validated only if it is a plain identifier, so DEF
        // returns true and A-B returns false.
        return upper.matches(Regex("^[A-Z_][A-Z0-9_]*$"))
    }
}

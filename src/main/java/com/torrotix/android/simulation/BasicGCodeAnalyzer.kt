package com.torrotix.android.simulation

internal object BasicGCodeAnalyzer {
    /**
     * The lookbehind skips letters inside words, so in "CHR=1" the R is not read as an address.
     * Only uppercase input matches.
     */
    private val word = Regex("(?<![A-Z])([XYZUVWIJKRFSQP])\\s*=?\\s*([-+]?\\d*\\.?\\d+)")
    private val semicolonCommentPattern = Regex(";.*$")
    private val parenthesizedCommentPattern = Regex("\\([^)]*\\)")
    private val executablePrefixPattern = Regex(
        "^\\s*(?:N\\d+\\s*)?(?:[A-Z_][A-Z0-9_]*:\\s*)?",
        RegexOption.IGNORE_CASE,
    )
    private val diamonPattern = Regex("\\bDIAMON\\b")
    private val diamofPattern = Regex("\\bDIAMOF\\b")
    private val gCodePattern = Regex("G\\s*(\\d+(?:\\.\\d+)?)")
    /**
     * Leading zeros are dropped, so "M03" captures "3". The lookarounds reject "DIAMON" and
     * "M3.5".
     */
    private val mCodePattern = Regex("(?<![A-Z_])M\\s*0*(\\d+)(?![\\d.])", RegexOption.IGNORE_CASE)
    private val toolPattern = Regex("\\bT\\s*=?\\s*(\\d+)", RegexOption.IGNORE_CASE)
    private val compensationPattern =
        Regex("\\b[DH]\\s*=?\\s*(\\d+)", RegexOption.IGNORE_CASE)
    /**
     * Only whole lines of G0/G00/G1/G01 followed by numeric axis, feed or speed words match.
     * "G010" is rejected.
     */
    private val plainFanucLinearMotionPattern = Regex(
        "^\\s*(?:N\\d+\\s*)?G\\s*0?[01](?!\\d)\\s*" +
            "(?:[XYZUVWFS]\\s*[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)\\s*)+$",
        RegexOption.IGNORE_CASE,
    )
    private val turnPattern = Regex("\\bTURN\\b", RegexOption.IGNORE_CASE)
    private val resolvedAssignmentPattern =
        Regex("^(?:#\\d+|R\\d+|[A-Z_][A-Z0-9_]*)\\s*=")
    private val resolvedCannedCyclePattern =
        Regex("\\bG\\s*0*(7[3-6]|8[1-6])\\b")
    private val resolvedSiemensCyclePattern =
        Regex("\\b(CYCLE\\d+|MCALL|HOLES[12])\\b")
    private val resolvedControlFlowPattern =
        Regex("^(?:IF|WHILE|END|FOR|REPEAT|UNTIL|LOOP|GOTO|CALL|RET)\\b")
    private val resolvedMotionCodePattern =
        Regex("\\bG\\s*0*([0-3])\\b", RegexOption.IGNORE_CASE)
    private val executableProgramNamePattern = Regex("^O\\d+\\b", RegexOption.IGNORE_CASE)
    private val executableAssignmentPattern =
        Regex(
            "^(?:#\\d+|R\\d+|[A-Z_][A-Z0-9_]*)\\s*=",
            RegexOption.IGNORE_CASE,
        )
    private val executableCodePattern =
        Regex("\\b(?:G|M|F|S|T)\\s*=?\\s*[-+]?\\d", RegexOption.IGNORE_CASE)
    private val cornerCommaPattern =
        Regex(
            ",\\s*([CR])\\s*([-+]?(?:\\d*\\.?\\d+|#\\d+|R\\d+))\\s*$",
            RegexOption.IGNORE_CASE,
        )
    private val cornerNamedPattern =
        Regex(
            "\\b(CHR|CHF|RNDM|RND)\\s*=\\s*([-+]?(?:\\d*\\.?\\d+|R\\d+|[A-Z_][A-Z0-9_]*))\\s*$",
            RegexOption.IGNORE_CASE,
        )
    private val nativeScalarAddresses =
        listOf("RP", "AP", "FB", "TURN", "RPL", "LIMS")
    private val assignedAddressPatterns =
        ("XYZUVWIJKRFSPQ".map { it.toString() } + nativeScalarAddresses).associateWith { address ->
            val prefix = if (address.length == 1) "\\b" else "(?<![A-Z_])"
            Regex(
                "$prefix$address\\s*=\\s*(#\\d+|R\\d+|[A-Z_][A-Z0-9_]*|[-+]?\\d*\\.?\\d+)",
                RegexOption.IGNORE_CASE,
            )
        }
    private val incrementalAddressPatterns =
        "XYZUVW".associate { address ->
            address.toString() to Regex(
                "(?<![A-Z_])$address\\s*=\\s*IC\\s*\\(\\s*(R\\d+|[A-Z_][A-Z0-9_]*|[-+]?\\d*\\.?\\d+)\\s*\\)",
                RegexOption.IGNORE_CASE,
            )
        }
    private val addressTokenPatterns =
        "XYZUVWIJKRFSPQ".associate { address ->
            address.toString() to Regex(
                "\\b$address\\s*=?\\s*(#\\d+|R\\d+|[A-Z_][A-Z0-9_]*|[-+]?\\d*\\.?\\d+)",
                RegexOption.IGNORE_CASE,
            )
        }
    private val fanucMillingCycleCodes =
        setOf("G73", "G76", "G81", "G82", "G83", "G84", "G85", "G86")
    /**
     * Entries carry no leading zeros, so "G00" matches only after its zeros are stripped.
     */
    private val supportedCanonicalGCodes = setOf(
        "G0", "G1", "G2", "G3", "G4", "G15", "G16", "G17", "G18", "G19",
        "G20", "G21", "G32", "G40", "G41", "G42", "G43", "G44", "G49",
        "G50", "G50.1", "G51.1", "G52", "G53", "G54", "G55", "G56", "G57",
        "G58", "G59", "G65", "G66", "G67", "G68", "G69", "G70", "G71",
        "G72", "G73", "G74", "G75", "G76", "G80", "G90", "G91", "G92",
        "G94", "G95", "G96", "G97", "G98", "G99", "G500",
    ) + fanucMillingCycleCodes
    private val handledKeywords = setOf(
        "DIAMON", "DIAMOF", "TRANS", "ATRANS", "ROT", "AROT",
        "MIRROR", "AMIRROR", "RPL", "IC", "RP", "AP", "RP/AP",
        "FB", "TURN", "CHR", "CHF", "RND", "RNDM", "MCALL",
        "HOLES1", "HOLES2", "CYCLE81", "CYCLE82", "CYCLE83",
        "CYCLE84", "CYCLE85", "CYCLE86", "LIMS",
    )

}

package com.torrotix.android.parser.validation

private val preflightValidateControlStructurePattern1 = Regex("^N\\d+\\s*", RegexOption.IGNORE_CASE)

private val preflightValidateControlStructurePattern2 = Regex("^WHILE\\b", RegexOption.IGNORE_CASE)

private val preflightValidateSystemSyntaxPattern1 = Regex("\\bPOT\\s*[\\[(]", RegexOption.IGNORE_CASE)

private val preflightValidateSystemSyntaxPattern2 = Regex("\\bABS\\s*\\(", RegexOption.IGNORE_CASE)

private val preflightValidateSystemSyntaxPattern3 = Regex("\\b(?:ATAN2|ATANT)\\s*[\\[(]", RegexOption.IGNORE_CASE)

private val preflightControlFlowOperandsPattern1 = Regex("N\\d+")

private val preflightControlFlowOperandsPattern2 = Regex("\\d+")

private val preflightControlFlowOperandsPattern3 = Regex("^\\s*(?:N\\d+\\s+)?REPEATB?\\s+([A-Z_][A-Z0-9_]*)(?:\\s+([A-Z_][A-Z0-9_]*))?", RegexOption.IGNORE_CASE)

/**
 * Lookbehind skips keywords inside longer names; any colon also matches.
 */
private val preflightControlFlowOperandHintPattern = Regex("(?<![A-Z0-9_])(?:GOTO(?:F|B)?|REPEATB?)|:", RegexOption.IGNORE_CASE)

/**
 * Matches the whole operand, e.g. EQ5 or GT-.5, with no space after the operator.
 */
private val preflightFanucCompactRelationalOperandPattern = Regex("^(?:EQ|NE|GT|GE|LT|LE)[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)$", RegexOption.IGNORE_CASE)

/**
 * Matches G73, G76 and G81–G86; the digit lookahead rejects G810.
 */
private val preflightFanucMillingFixedCyclePattern = Regex("(?<![A-Z0-9_])G\\s*(?:73|76|8[1-6])(?!\\d)", RegexOption.IGNORE_CASE)

/**
 * Matches only G0/G00/G1/G01 followed solely by X, Y, Z, U, V, W, F or S words.
 */
private val preflightPlainFanucLinearMotionPattern = Regex("^\\s*(?:N\\d+\\s*)?G\\s*0?[01](?!\\d)\\s*(?:[XYZUVWFS]\\s*[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)\\s*)+$", RegexOption.IGNORE_CASE)

private val siemensAssignmentNamePattern = Regex("(?:^|\\s)([A-Z_][A-Z0-9_]*)\\s*=", RegexOption.IGNORE_CASE)

package com.torrotix.android.parser.execution

// 执行阶段用于识别行号前缀、子程序调用、程序名、子程序返回及 Fanuc 控制流关键字的正则
private val executionSubprogramCallPattern1 = Regex("^N\\d+\\s*", RegexOption.IGNORE_CASE)
/**
 * Group 1 is a quoted name and group 2 a bare one. Group 3 holds the raw argument text, and group
 * 4 is a signed, possibly decimal, P count.
 */
private val executionSubprogramCallPattern2 = Regex("^CALL\\s+(?:\"([^\"]+)\"|([A-Z_][A-Z0-9_]*))(?:\\s*\\((.*)\\))?(?:\\s+P\\s*=?\\s*([+-]?\\d+(?:\\.\\d+)?))?\\s*$", RegexOption.IGNORE_CASE)
private val executionSubprogramCallPattern3 = Regex("^(L\\d{1,7})(?:\\s+P\\s*=?\\s*([+-]?\\d+(?:\\.\\d+)?))?\\s*$", RegexOption.IGNORE_CASE)
private val executionSubprogramCallPattern4 = Regex("^([A-Z_][A-Z0-9_]*)(?:\\s*\\((.*)\\))?(?:\\s+P\\s*=?\\s*([+-]?\\d+(?:\\.\\d+)?))?\\s*$", RegexOption.IGNORE_CASE)
private val executionIsProgramNamePattern1 = Regex("^O\\d+\\b", RegexOption.IGNORE_CASE)
private val executionIsSubprogramReturnPattern1 = Regex("^(?:RET|ENDPROC|M\\s*17)\\b", RegexOption.IGNORE_CASE)
/**
 * Unlike the anchored return keywords above, M99 is found anywhere in the line.
 */
private val executionIsSubprogramReturnPattern2 = Regex("\\bM\\s*99\\b", RegexOption.IGNORE_CASE)
/**
 * The lookbehind keeps keywords inside identifiers from matching, such as IF in ENDIF. The
 * lookahead forbids only letters and underscore, so GOTO10 still matches.
 */
private val executionFanucControlFlowHintPattern = Regex("(?<![A-Z0-9_])(?:IF|WHILE|GOTO|CALL|REPEAT|UNTIL|DO\\d*|END\\d*|M\\s*(?:98|99)|G\\s*(?:65|66|67))(?![A-Z_])", RegexOption.IGNORE_CASE)

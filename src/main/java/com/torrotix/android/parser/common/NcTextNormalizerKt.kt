/*
 * Scans text once while flipping a quote flag. maskQuotedCode turns quote marks and quoted text
 * into spaces, keeping the length. siemensSourceCode cuts at the first ASCII or full-width
 * semicolon outside quotes.
 */
package com.torrotix.android.parser.common

fun maskQuotedCode(text: String): String {
    var inQuote = false
    return buildString(text.length) {
        text.forEach { char ->
            if (char == '"') {
                inQuote = !inQuote
                append(' ')
            } else append(if (inQuote) ' ' else char)
        }
    }
}

fun siemensSourceCode(text: String): String {
    val output = StringBuilder()
    var inQuote = false
    text.forEach { char ->
        if (char in charArrayOf('"', '“', '”')) inQuote = !inQuote
        if (char == ';' || char == '；') {
            if (!inQuote) return output.toString()
        }
        output.append(char)
    }
    return output.toString()
}

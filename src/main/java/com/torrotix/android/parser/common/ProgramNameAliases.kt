/*
 * Collects equivalent spellings of a program name after trimming and uppercasing. For example, "
 * o12.mpf" yields O12.MPF, O12 and O0012, and "123" yields 123, L123 and O0123; blank input gives
 * an empty set.
 */
package com.torrotix.android.parser.common

/** Builds the set of equivalent spellings of a program name. */
object ProgramNameAliases {
    fun aliases(rawName: String): Set<String> {
        val name = rawName.trim().uppercase()
        if (name.isBlank()) return emptySet()
        val aliases = mutableSetOf(name)
        listOf(".MPF", ".SPF", "_MPF", "_SPF").forEach { suffix ->
            if (name.endsWith(suffix)) aliases += name.removeSuffix(suffix)
        }

        // Iterating a snapshot means variants added here are not expanded again, so "L5" gains "5"
        // but not "O0005".
        aliases.toList().forEach { value ->
            val suffix = value.drop(1)
            when {
                value.startsWith("L") && suffix.isNotEmpty() && suffix.all(Char::isDigit) ->
                    aliases += suffix
                value.all(Char::isDigit) -> aliases += "L$value"
            }

            value
                .removePrefix("O")
                .toIntOrNull()
                ?.let { number -> aliases += "O%04d".format(number) }
        }
        return aliases
    }
}

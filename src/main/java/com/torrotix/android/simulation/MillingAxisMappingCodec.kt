/*
 * Turns mapping profiles into text and back. A profile becomes semicolon-separated entries of four
 * comma fields. A per-program map becomes lines of two Base64 parts joined by a pipe. Decoding
 * skips malformed items instead of failing.
 */
package com.torrotix.android.simulation

import java.util.Base64

/**
 * Line-based text codec for axis mapping profiles and their per-program assignments.
 */
object MillingAxisMappingCodec {
    /**
     * Writes one normalized entry per program axis, in enum order.
     */
    fun encodeProfile(profile: MillingAxisMappingProfile): String =
        MillingProgramAxis.entries.joinToString(";") { axis ->
            val e = profile.entry(axis).normalized()
            "${axis.name},${e.target.name},${e.direction},${e.alias}"
        }

    /**
     * An invalid decoded profile falls back to Standard instead of being returned.
     */
    fun decodeProfile(value: String): MillingAxisMappingProfile =
        MillingAxisMappingProfile(value.split(';').mapNotNull { item ->
            val p = item.split(',')
            if (p.size < 4) return@mapNotNull null
            runCatching {
                // Unknown names or a non-numeric direction drop the entry. Fields after the third
                // are rejoined, so an alias containing commas survives.
                MillingProgramAxis.valueOf(p[0]) to MillingAxisMappingEntry(
                    MillingCartesianAxis.valueOf(p[1]), p[2].toInt(), p.drop(3).joinToString(",")
                )
            }.getOrNull()
        }.toMap()).normalized().let { if (it.validationMessages().isEmpty()) it else MillingAxisMappingProfile.Standard }

    /**
     * Base64 keeps pipes and newlines inside paths from breaking the line format.
     */
    fun encodePrograms(programs: Map<String, MillingAxisMappingProfile>): String =
        programs.entries.joinToString("\n") { (path, profile) ->
            Base64.getEncoder().encodeToString(path.toByteArray(Charsets.UTF_8)) + "|" +
                Base64.getEncoder().encodeToString(encodeProfile(profile).toByteArray(Charsets.UTF_8))
        }

    /**
     * A line lacking a pipe or holding bad Base64 is skipped. Duplicate paths keep the last line.
     */
    fun decodePrograms(value: String): Map<String, MillingAxisMappingProfile> =
        value.lineSequence().mapNotNull { line ->
            runCatching {
                val parts = line.split('|')
                String(Base64.getDecoder().decode(parts[0]), Charsets.UTF_8) to
                    decodeProfile(String(Base64.getDecoder().decode(parts[1]), Charsets.UTF_8))
            }.getOrNull()
        }.toMap()
}

/*
 * Keeps each program's coordinate configuration in a state flow and persists all of them to
 * private shared preferences as one string. The flow is seeded from storage at construction. Each
 * save replaces one program's entry in memory and then rewrites the whole map as text, one encoded
 * row per program. On load, a row that fails to decode is dropped, and the remaining rows still
 * load.
 */
package com.torrotix.android.simulation

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CoordinateCompensationRepository(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("coordinate_compensations_v1", Context.MODE_PRIVATE)
    /**
     * This must follow the preferences property, because properties initialize in declaration
     * order and load() reads preferences.
     */
    private val _configurations = MutableStateFlow(load())
    val configurations: StateFlow<Map<String, ProgramCoordinateConfiguration>> = _configurations

    fun save(programId: String, configuration: ProgramCoordinateConfiguration) {
        // Saving under an existing programId replaces that entry. The configuration is normalized
        // before it is emitted or written, and apply() writes asynchronously after the flow
        // already holds the new map.
        _configurations.value = _configurations.value + (programId to configuration.normalized())
        // One program per line.
        preferences.edit()
            .putString(
                KEY,
                _configurations.value.entries.joinToString("\n", transform = ::encodeProgram),
            )
            .apply()
    }

    /**
     * A missing key yields one empty line that fails to decode, giving an empty map. If an id
     * appears twice, the later row wins.
     */
    private fun load(): Map<String, ProgramCoordinateConfiguration> =
        preferences.getString(KEY, "").orEmpty().lineSequence()
            .mapNotNull(::decodeProgram)
            .toMap()

    // Row layout: id|activeSlot|frames, each field Base64-encoded; frames are ';'-separated,
    // each frame being slot followed by its nine values, ','-separated.
    private fun encodeProgram(
        entry: Map.Entry<String, ProgramCoordinateConfiguration>,
    ): String {
        val configuration = entry.value
        // Frames are sorted by slot, so equal frame maps always encode to identical text.
        val frames = configuration.frames.toSortedMap().entries.joinToString(";") { (slot, frame) ->
            listOf(
                slot.toString(),
                frame.translationX.toString(),
                frame.translationY.toString(),
                frame.translationZ.toString(),
                frame.fineX.toString(),
                frame.fineY.toString(),
                frame.fineZ.toString(),
                frame.rotationX.toString(),
                frame.rotationY.toString(),
                frame.rotationZ.toString(),
            ).joinToString(",")
        }
        // Encoding each field in Base64 stops a '|' or a newline inside the id from breaking the
        // row or line layout.
        return listOf(
            entry.key,
            configuration.initialActiveSlot.toString(),
            frames,
        ).joinToString("|") { field ->
            Base64.encodeToString(field.toByteArray(), Base64.NO_WRAP)
        }
    }

    private fun decodeProgram(row: String): Pair<String, ProgramCoordinateConfiguration>? =
        runCatching {
            // A bad Base64 field or an unparsable number throws inside runCatching, which turns
            // the whole row into null.
            val fields = row.split('|').map { Base64.decode(it, Base64.NO_WRAP).decodeToString() }
            if (fields.size != 3) return null
            val frames = fields[2].split(';').mapNotNull { entry ->
                val parts = entry.split(',')
                // A frame with the wrong number of fields is skipped, but the row is kept. An
                // empty frames field splits into one empty entry, which gives an empty map.
                if (parts.size != 10) return@mapNotNull null
                parts[0].toInt() to CoordinateFrame(
                    translationX = parts[1].toDouble(),
                    translationY = parts[2].toDouble(),
                    translationZ = parts[3].toDouble(),
                    fineX = parts[4].toDouble(),
                    fineY = parts[5].toDouble(),
                    fineZ = parts[6].toDouble(),
                    rotationX = parts[7].toDouble(),
                    rotationY = parts[8].toDouble(),
                    rotationZ = parts[9].toDouble(),
                )
            }.toMap()
            fields[0] to ProgramCoordinateConfiguration(
                initialActiveSlot = fields[1].toInt(),
                frames = frames,
            ).normalized()
        }.getOrNull()

    private companion object {
        const val KEY = "programs"
    }
}

/*
 * Stores compensation entries in private SharedPreferences and exposes them as a StateFlow. load()
 * fills the flow at construction, and save() normalizes entries, publishes them, and then writes
 * them back. Each entry is one line of Base64 fields joined by "|", so separators inside values
 * cannot break parsing.
 */
package com.torrotix.android.simulation

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.torrotix.android.parser.contract.CncSystem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ToolCompensationRepository(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("tool_compensations_v1", Context.MODE_PRIVATE)
    /**
     * load() runs during construction and reads preferences, so preferences must be declared above
     * this line.
     */
    private val _entries = MutableStateFlow(load())
    val entries: StateFlow<List<ToolCompensationEntry>> = _entries

    fun save(entries: List<ToolCompensationEntry>) {
        _entries.value = entries.map { it.normalized() }
        // apply() writes asynchronously, while the flow already holds the new list.
        preferences.edit()
            .putString(KEY, _entries.value.joinToString("\n") { it.encode() })
            .apply()
    }

    private fun load(): List<ToolCompensationEntry> = preferences.getString(KEY, "")
        .orEmpty()
        .lineSequence()
        .mapNotNull { row -> row.decode() }
        .toList()

    private fun ToolCompensationEntry.encode(): String = listOf(
        id,
        system.name,
        toolNumber,
        code,
        radius.toString(),
        length.toString(),
        tipDirection.toString()
    ).joinToString("|") { Base64.encodeToString(it.encodeToByteArray(), Base64.NO_WRAP) }

    private fun String.decode(): ToolCompensationEntry? = runCatching {
        val fields = split('|').map { Base64.decode(it, Base64.NO_WRAP).decodeToString() }
        // Rows with the wrong field count, bad Base64, an unknown system name or unparseable
        // numbers become null and are dropped. An empty stored value decodes to no entries.
        if (fields.size != 7) return null
        ToolCompensationEntry(fields[0], CncSystem.valueOf(fields[1]), fields[2], fields[3], fields[4].toDouble(), fields[5].toDouble(), fields[6].toInt()).normalized()
    }.getOrNull()

    private companion object {
        const val KEY = "entries"
    }
}

/*
 * Keeps custom instruction rules in a StateFlow and mirrors every change into a single
 * SharedPreferences string. Each mutator replaces the whole list, then persist() rewrites the
 * stored value asynchronously. Each rule is one line of nine Base64 fields joined by '|', and
 * lines that fail to decode are skipped on load.
 */
package com.torrotix.android.parser.instructions

import android.content.Context
import android.util.Base64
import com.torrotix.android.parser.contract.CncSystem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 用 SharedPreferences 保存规则。
 */
class CustomInstructionRepository(context: Context) {
    private val preferences = context.getSharedPreferences("custom_instructions_v1", Context.MODE_PRIVATE)
    /**
     * Must come after preferences, because initializers run in order and load() reads preferences
     * during construction.
     */
    private val _definitions = MutableStateFlow(load())
    val definitions: StateFlow<List<CustomInstructionDefinition>> = _definitions

    /**
     * 保存或更新一条规则。
     *
     * @param definition 待写入的定义，保存前会做最小有效性校验。
     */
    fun upsert(definition: CustomInstructionDefinition) {
        val normalized = definition.normalized()
        // Throws IllegalArgumentException, with nothing stored, when normalizing leaves no source
        // codes or no systems.
        require(normalized.sourceCodes.isNotEmpty())
        require(normalized.systems.isNotEmpty())
        // Dropping any entry with the same id first makes this either an update or an insert, and
        // the result is sorted by category and then by first source code.
        _definitions.value = (_definitions.value.filterNot { it.id == normalized.id } + normalized)
            .sortedWith(compareBy({ it.contentCategory }, { it.sourceCodes.firstOrNull().orEmpty() }))
        persist()
    }

    /**
     * 删除指定ID的规则。
     */
    fun remove(id: String) {
        _definitions.value = _definitions.value.filterNot { it.id == id }
        persist()
    }

    /**
     * 仅切换启用状态。
     */
    fun setEnabled(id: String, enabled: Boolean) {
        _definitions.value = _definitions.value.map { if (it.id == id) it.copy(isEnabled = enabled) else it }
        persist()
    }

    private fun persist() {
        preferences.edit().putString(KEY, _definitions.value.joinToString("\n", transform = ::encode)).apply()
    }

    private fun load(): List<CustomInstructionDefinition> {
        // With nothing stored, the empty string yields one empty line, which decode rejects, so
        // the list starts empty.
        return preferences.getString(KEY, "").orEmpty().lineSequence().mapNotNull(::decode).toList()
    }

    private fun encode(definition: CustomInstructionDefinition): String = listOf(
        definition.id,
        definition.sourceCodes.joinToString(","),
        definition.targetCode,
        definition.title,
        definition.contentCategory,
        definition.systems.joinToString(",", transform = CncSystem::name),
        definition.usage,
        definition.detail,
        definition.isEnabled.toString()
    ).joinToString("|") { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }

    private fun decode(row: String): CustomInstructionDefinition? = runCatching {
        // Base64 stops '|' or newlines inside values from splitting the row, and a malformed field
        // throws, which runCatching turns into null.
        val fields = row.split('|').map { Base64.decode(it, Base64.NO_WRAP).decodeToString() }
        if (fields.size != 9) return null
        // Unknown system names are dropped, a flag other than "true" or "false" reads as enabled,
        // and the row is discarded if no codes or systems remain.
        CustomInstructionDefinition(
            id = fields[0],
            sourceCodes = fields[1].split(',').filter(String::isNotBlank).toSet(),
            targetCode = fields[2],
            title = fields[3],
            contentCategory = fields[4],
            systems = fields[5].split(',').mapNotNull { runCatching { CncSystem.valueOf(it) }.getOrNull() }.toSet(),
            usage = fields[6],
            detail = fields[7],
            isEnabled = fields[8].toBooleanStrictOrNull() ?: true
        ).normalized().takeIf { it.sourceCodes.isNotEmpty() && it.systems.isNotEmpty() }
    }.getOrNull()

    private companion object {
        private const val KEY = "definitions"
    }
}

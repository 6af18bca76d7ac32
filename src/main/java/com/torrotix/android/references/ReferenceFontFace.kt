/*
 * Parses a TrueType/OpenType font held in a ByteBuffer, either a single face or one face of a
 * collection, and answers whether that face maps every code point of a string to a glyph. The
 * constructor first resolves the face's table directory offset, because every later read goes
 * through table(). It then reads the names, the weight, the optional weight axis and one Unicode
 * cmap subtable. A face without a readable name or a usable subtable makes the constructor throw.
 * All reads use absolute big-endian offsets on a read-only view, so the caller's buffer position
 * is not moved.
 */
package com.torrotix.android.references

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.text.Charsets

internal class ReferenceFontFace(buffer: ByteBuffer, index: Int) {
    /**
     * The absolute getInt/getShort reads below ignore this view's position; the view only fixes
     * the byte order and blocks writes.
     */
    private val data = buffer.asReadOnlyBuffer().order(ByteOrder.BIG_ENDIAN)

    // Offset of the selected face's table directory; 'ttcf' marks a font collection.
    private val offset =
        if (data.getInt(0) == 0x74746366) {
            // The collection header holds the face count at byte 8 and one 32-bit directory offset
            // per face from byte 12, so face 2 is read at 12 + 2 * 4 = 20.
            require(index in 0 until readUint32(8) && index < 256)
            data.getInt(12 + index * 4)
        } else {
            require(index == 0)
            0
        }

    val name: String = readName(6)
    /**
     * Tries name ID 16, then ID 1; if both fail, including when no record matches, the family
     * falls back to the ID 6 name.
     */
    val family: String = runCatching { readName(16) }.recoverCatching { readName(1) }.getOrElse { name }

    // usWeightClass from the 'OS/2' table.
    val weight: Float =
        runCatching {
            // usWeightClass sits 4 bytes into the table; values outside 100..900 are clamped, and
            // a missing table or a failed read gives 400.
            readUint16(table(0x4f532f32) + 4).toFloat().coerceIn(100f, 900f)
        }.getOrElse { 400f }

    // Range of the 'wght' axis from the 'fvar' table, if the font is variable.
    val weightAxis: ClosedFloatingPointRange<Float>? =
        runCatching {
            val fvar = table(0x66766172)
            val count = readUint16(fvar + 8)
            val size = readUint16(fvar + 10)
            require(count <= 64 && size >= 20)
            // Axis records start at the offset stored at byte 4 of the table and lie size bytes
            // apart; count is capped at 64, and size must cover at least 20 bytes.
            val records = fvar + readUint16(fvar + 4)
            val axis =
                (0 until count)
                    .map { records + it * size }
                    .first { data.getInt(it) == 0x77676874 }
            // Axis values are 16.16 fixed point, so 0x00640000 / 65536 = 100.0; min is at +4 and
            // max at +12, which skips the default at +8.
            val min = data.getInt(axis + 4) / 65536f
            val max = data.getInt(axis + 12) / 65536f
            // A failed check, a missing table or an absent axis makes weightAxis null rather than
            // throwing.
            require(min >= 1f && max > min && max <= 1000f)
            min..max
        }.getOrNull()

    // Unicode cmap subtable, preferring format 12 over format 4.
    private val cmap =
        table(0x636d6170).let { table ->
            val count = readUint16(table + 2)
            require(count <= 256)
            val subtables =
                (0 until count)
                    .map { table + 4 + it * 8 }
                    .filter {
                        val platform = readUint16(it)
                        // Keeps platform 0 records of any encoding, and platform 3 records only
                        // with encoding 1 or 10; each record's 32-bit offset at +4 is relative to
                        // the table start.
                        platform == 0 || platform == 3 && readUint16(it + 2) in intArrayOf(1, 10)
                    }.map { table + data.getInt(it + 4) }
            // If no kept subtable has format 12 or 4, first() throws and construction fails.
            subtables.firstOrNull { readUint16(it) == 12 } ?: subtables.first { readUint16(it) == 4 }
        }

    private fun readUint16(at: Int) = data.getShort(at).toInt() and 0xffff

    /**
     * Returned as Long so that values with the top bit set stay positive.
     */
    private fun readUint32(at: Int) = data.getInt(at).toLong() and 0xffffffffL

    private fun table(tag: Int): Int {
        val count = readUint16(offset + 4)
        require(count <= 256)
        repeat(count) { index ->
            val record = offset + 12 + index * 16
            if (data.getInt(record) == tag) {
                val tableOffset = data.getInt(record + 8)
                val length = data.getInt(record + 12).toLong() and 0xffffffffL
                // Offset plus length is computed as a Long, so a huge length cannot wrap around
                // and pass the bounds check.
                require(tableOffset >= 0 && tableOffset + length <= data.limit())
                return tableOffset
            }
        }
        // Optional tables are read under runCatching; for required ones the constructor lets this
        // propagate.
        error("Missing font table")
    }

    private fun readName(id: Int): String {
        val name = table(0x6e616d65)
        val count = readUint16(name + 2)
        require(count <= 4096)
        val storage = name + readUint16(name + 4)
        val records =
            (0 until count)
                .map { name + 6 + it * 12 }
                .filter { readUint16(it + 6) == id && readUint16(it) in intArrayOf(0, 3) }
        // Prefer the Windows US-English record.
        val record = records.firstOrNull { readUint16(it) == 3 && readUint16(it + 4) == 0x0409 } ?: records.first()
        // If no record matched, records.first() has already thrown, and that exception is what
        // lets family fall back. Length is in bytes, so 2..512 allows 1 to 256 UTF-16 code units.
        val length = readUint16(record + 8)
        require(length in 2..512)
        val start = storage + readUint16(record + 10)
        val bytes = ByteArray(length)
        // A duplicate has its own position, so the relative get does not move the shared view.
        val duplicate = data.duplicate()
        duplicate.position(start)
        duplicate.get(bytes)
        // Both kept platforms are decoded as UTF-16BE; blank text, more than 256 chars or any
        // control character throws.
        return String(bytes, Charsets.UTF_16BE).also { require(it.isNotBlank() && it.length <= 256 && it.none(Char::isISOControl)) }
    }

    fun supports(text: String): Boolean =
        runCatching {
            // An empty string returns true; any exception while reading cmap returns false instead
            // of propagating.
            text.codePoints().toArray().all { codePoint ->
                // Whitespace, format characters and variation selectors need no glyph.
                if (Character.isWhitespace(codePoint) || Character.getType(codePoint) == Character.FORMAT.toInt() || codePoint in 0xfe00..0xfe0f) return@all true
                glyph(codePoint)
            }
        }.getOrDefault(false)

    private fun glyph(codePoint: Int): Boolean {
        return if (readUint16(cmap) == 12) {
            var lo = 0
            // The group count is at +12, and 12-byte groups of start, end and start glyph begin at
            // +16; the cap limits the search to at most 100000 groups.
            var hi = readUint32(cmap + 12).toInt() - 1
            require(hi in -1..99_999)
            while (lo <= hi) {
                val mid = (lo + hi) ushr 1
                val group = cmap + 16 + mid * 12
                val start = readUint32(group)
                val end = readUint32(group + 4)
                // Inside a group the glyph is start glyph + (codePoint - start); glyph 0 means
                // unmapped, so only a nonzero result counts.
                when {
                    codePoint < start -> hi = mid - 1
                    codePoint > end -> lo = mid + 1
                    else -> return readUint32(group + 8) + (codePoint - start) != 0L
                }
            }
            false
        } else {
            // Format 4 covers only the Basic Multilingual Plane.
            if (codePoint > 0xffff) {
                false
            } else {
                // The header stores twice the segment count. End codes follow at +14, then a
                // 2-byte pad, then start codes, deltas and range offsets, each array segments * 2
                // bytes long.
                val segments = readUint16(cmap + 6) / 2
                require(segments in 1..32767)
                val ends = cmap + 14
                val starts = ends + segments * 2 + 2
                val deltas = starts + segments * 2
                val ranges = deltas + segments * 2
                var lo = 0
                var hi = segments - 1
                // Finds the first segment whose end code is >= codePoint; if no segment qualifies,
                // the search settles on the last one.
                while (lo < hi) {
                    val mid = (lo + hi) ushr 1
                    if (readUint16(ends + mid * 2) >= codePoint) hi = mid else lo = mid + 1
                }
                val segment = lo * 2
                val start = starts + segment
                // The segment covers codePoint only if its start code is not above it.
                codePoint in readUint16(start)..readUint16(ends + segment) &&
                    run {
                        val delta = readUint16(deltas + segment)
                        val rangeOffset = readUint16(ranges + segment)
                        // Without a range offset the glyph is codePoint + delta mod 65536: for
                        // 0x41 with delta 0xFFE3, 65 + 65507 = 65572, and 65572 and 0xffff = 36,
                        // so the code point is mapped.
                        if (rangeOffset == 0) {
                            (codePoint + delta and 0xffff) != 0
                        } else {
                            run {
                                // The range offset is relative to its own entry's address, so
                                // adding it there lands in the glyph array at the code point's
                                // index.
                                val glyph = readUint16(ranges + segment + rangeOffset + (codePoint - readUint16(start)) * 2)
                                glyph != 0 && (glyph + delta and 0xffff) != 0
                            }
                        }
                    }
            }
        }
    }
}

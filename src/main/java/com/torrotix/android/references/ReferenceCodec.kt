/*
 * Converts a list of at most 20 program references, each with its optional crop and drawn marks,
 * into a versioned binary layout written with DataOutputStream and carried as Base64 text, and
 * parses that text back under strict range checks. encode writes the version and count, then each
 * reference with its project, then a trailing font section. That section lists only text marks
 * whose font differs from system design, weight 600 and no name. decode reads in the same order
 * and applies that section to the marks it has already built, matching them by reference index and
 * mark id.
 */
package com.torrotix.android.references

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.Base64

object ReferenceCodec {
    /**
     * Upper bound on the raw byte size encode may produce; it is checked only after everything has
     * been written.
     */
    private const val MAX_PAYLOAD = 16 * 1024 * 1024
    // Format version: 1 = no font section, 2 = font design/weight per text mark, 3 = also font names.
    fun encode(values: List<ProgramReference>): String { require(values.size <= 20); val textFonts = values.flatMapIndexed { index, value -> value.project?.marks.orEmpty().filter { it.kind == MarkKind.TEXT && (it.fontDesign != ReferenceFontDesign.SYSTEM || it.fontWeight != 600f || it.fontName != null) }.map { Triple(index, it.id, it) } }; val allMarks = values.flatMap { it.project?.marks.orEmpty() }; require(allMarks.all { it.fontWeight in 100f..900f && it.fontName?.let { n -> n.length in 1..256 && n.none(Char::isISOControl) } != false }); require(values.flatMap { it.project?.marks.orEmpty() }.all { it.kind == MarkKind.TEXT || (it.fontDesign == ReferenceFontDesign.SYSTEM && it.fontWeight == 600f && it.fontName == null) }); val version = when { textFonts.isEmpty() -> 1; textFonts.any { it.third.fontName != null } -> 3; else -> 2 }; val out = ByteArrayOutputStream(); DataOutputStream(out).use { data -> data.writeInt(version); data.writeInt(values.size); values.forEach { v -> data.writeUTF(v.id); data.writeUTF(v.name); data.writeUTF(v.asset); data.writeUTF(v.extension); data.writeUTF(v.mime); data.writeLong(v.byteCount); data.writeInt(v.pageCount); data.writeInt(v.rotation); data.writeUTF(v.baseAsset.orEmpty()); val project = v.project; data.writeBoolean(project != null); if (project != null) { require(project.marks.size <= 500); data.writeBoolean(project.crop != null); project.crop?.let { c -> data.writeFloat(c.left); data.writeFloat(c.top); data.writeFloat(c.right); data.writeFloat(c.bottom) }; data.writeInt(project.marks.size); project.marks.forEach { mark -> require(mark.points.size <= 20_000); data.writeUTF(mark.id); data.writeUTF(mark.kind.name); data.writeInt(mark.color); data.writeFloat(mark.width); data.writeUTF(mark.text); data.writeFloat(mark.rotation); data.writeInt(mark.points.size); mark.points.forEach { point -> data.writeFloat(point.x); data.writeFloat(point.y) } } } }; if (textFonts.isNotEmpty()) { data.writeInt(textFonts.size); textFonts.forEach { (ref, id, font) -> data.writeInt(ref); data.writeUTF(id); data.writeUTF(font.fontDesign.name); data.writeFloat(font.fontWeight); if (version >= 3) data.writeUTF(font.fontName.orEmpty()) } } }
        // The version comes from the font entries: none gives 1, any entry with a font name gives
        // 3, otherwise 2. So a list whose only change is one text mark at weight 700 encodes as
        // version 2 with a one-entry font section. Every string goes through writeUTF, which
        // throws for values longer than 65535 encoded bytes.
        require(out.size() <= MAX_PAYLOAD); return Base64.getEncoder().encodeToString(out.toByteArray()) }
    /**
     * Blank input yields an empty list. Malformed Base64, unknown enum names or failed checks
     * throw IllegalArgumentException, and truncated data throws EOFException, so no partial list
     * is ever returned.
     */
    @Throws(IOException::class)
    fun decode(text: String): List<ProgramReference> { if (text.isBlank()) return emptyList(); require(text.length <= 22_369_625); val bytes = Base64.getDecoder().decode(text); return DataInputStream(ByteArrayInputStream(bytes)).use { data ->
        val version = data.readInt(); require(version in 1..3) { "Unsupported reference metadata version" }; val count = data.readInt(); require(count in 0..20); val values = buildList(count) { repeat(count) {
            // Fields are read in exactly the order encode writes them, and an empty base string is
            // read back as no base asset.
            val id = data.readUTF(); val name = data.readUTF(); val asset = data.readUTF(); val extension = data.readUTF(); val mime = data.readUTF(); val bytes = data.readLong(); val pages = data.readInt(); val rotation = data.readInt(); val base = data.readUTF().ifEmpty { null }
            // Asset and base must be 64 lowercase hex characters, the byte count 1 through 50 MiB
            // and the page count 1 through 500. Rotation must be a multiple of 90, which also
            // admits negatives since -90 % 90 is 0. Extension and MIME type are each checked
            // against their own fixed set, independently of each other.
            require(Regex("[a-f0-9]{64}").matches(asset)); require(base == null || Regex("[a-f0-9]{64}").matches(base)); require(bytes in 1..50 * 1024 * 1024 && pages in 1..500); require(rotation % 90 == 0); require(extension in setOf("jpg", "jpeg", "png", "heic", "heif", "pdf")); require(mime in setOf("image/jpeg", "image/png", "image/heic", "image/heif", "application/pdf"))
            val project = if (!data.readBoolean()) null else {
                val crop = if (!data.readBoolean()) null else {
                    val left = data.readFloat(); val top = data.readFloat(); val right = data.readFloat(); val bottom = data.readFloat()
                    val rect = RefRect(left, top, right, bottom)
                    // Crop edges must be finite, with left and top at least 0 and right at most 1,
                    // and the width and height that RefRect reports must be positive.
                    val finite = listOf(left, top, right, bottom).all { it.isFinite() }; require(finite && left >= 0f && top >= 0f && right <= 1f && rect.width > 0f && rect.height > 0f)
                    rect
                }
                val markCount = data.readInt(); require(markCount in 0..500)
                // Each mark needs 1 to 20,000 finite points, a finite rotation and a width above 0
                // and at most 1. MarkKind.valueOf rejects unknown kind names.
                val marks = buildList(markCount) { repeat(markCount) { val markId = data.readUTF(); val kind = MarkKind.valueOf(data.readUTF()); val color = data.readInt(); val width = data.readFloat(); val text = data.readUTF(); val rotation = data.readFloat(); val points = data.readInt(); require(points in 1..20_000); require(width.isFinite() && width > 0f && width <= 1f); require(rotation.isFinite()); val pointValues = buildList(points) { repeat(points) { val px = data.readFloat(); val py = data.readFloat(); val p = RefPoint(px, py); require(p.x.isFinite() && p.y.isFinite()); add(p) } }; add(ReferenceMark(markId, kind, pointValues, color, width, text, rotation)) } }
                ReferenceProject(marks, crop)
            }
            add(ProgramReference(id, name, asset, extension, mime, bytes, pages, rotation, base, project))
        } }.toMutableList()
        // From version 2 on, the entry count must be between 1 and the total number of marks. Each
        // (reference index, mark id) pair may appear only once and must name a text mark in that
        // reference, with weight 100 through 900. Version 2 entries carry no name, and in version
        // 3 an empty name means none. Each match is replaced by a copy carrying the font, which is
        // why the list was made mutable.
        if (version >= 2) { val overrides = data.readInt(); val markTotal = values.sumOf { v -> v.project?.marks?.size ?: 0 }; require(overrides in 1..markTotal); val targets = mutableSetOf<Pair<Int, String>>(); repeat(overrides) { val ref = data.readInt(); require(ref in values.indices); val id = data.readUTF(); require(targets.add(ref to id)); val design = ReferenceFontDesign.valueOf(data.readUTF()); val weight = data.readFloat(); val fontName = if (version >= 3) data.readUTF().ifEmpty { null } else null; require(fontName == null || (fontName.length <= 256 && fontName.none(Char::isISOControl))); require(weight in 100f..900f); val item = values[ref]; val project = requireNotNull(item.project); require(project.marks.any { it.id == id && it.kind == MarkKind.TEXT }); values[ref] = item.copy(project = project.copy(marks = project.marks.map { if (it.id == id) it.copy(fontDesign = design, fontWeight = weight, fontName = fontName) else it })) } }
        // Every byte must be consumed, reference ids must be unique across the list, and mark ids
        // must be unique within each project.
        require(data.available() == 0); require(values.map { it.id }.distinct().size == values.size); values.forEach { item -> item.project?.let { require(it.marks.map { mark -> mark.id }.distinct().size == it.marks.size) } }; values
    } }
}

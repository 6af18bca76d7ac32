/*
 * Keeps a program's reference attachments (PDFs and JPEG, PNG or HEIF images) in a private app
 * directory, each named by the lowercase hex SHA-256 of its bytes. import streams input into a
 * dot-prefixed temporary file, checks its size and type, then renames it to its hash; saveRendered
 * and restoreAssets add files through the same naming. bitmap renders a PDF page or decodes a
 * downscaled, upright image. export copies an asset out under a sanitized name. collectUnused and
 * validateCapacity work over the asset names the given references list.
 */
package com.torrotix.android.references

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

class ReferenceFiles(context: Context) {
    /**
     * Created when the object is built, so later writes have a directory to land in.
     */
    private val directory = File(context.filesDir, "program-reference-assets").apply { mkdirs() }

    fun file(asset: String): File {
        // Only a 64-character lowercase hex name is accepted, which is the shape hash and digest
        // produce, so no separator or dot can reach a path outside the directory.
        require(asset.matches(Regex("[a-f0-9]{64}")))
        return File(directory, asset)
    }

    fun import(name: String, input: InputStream): ProgramReference {
        // The leading dot and ".tmp" suffix keep this name from matching the hash pattern that
        // collectUnused deletes.
        val temporary = File(directory, ".${UUID.randomUUID()}.tmp")
        try {
            var bytes = 0L
            input.use { source ->
                temporary.outputStream().use { target ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val count = source.read(buffer)
                        if (count < 0) break
                        bytes += count
                        // Counted before writing, so the temporary file never exceeds the limit:
                        // after 800 full 64 KiB reads the total is exactly 52428800 and passes,
                        // and one more byte fails.
                        require(bytes <= 52428800L) { "单个附件不能超过 50 MiB / Maximum 50 MiB per attachment" }
                        target.write(buffer, 0, count)
                    }
                }
            }
            require(bytes > 0) { "文件为空 / Empty file" }
            val header = ByteArray(5)
            // A file shorter than five bytes leaves zeros in the rest of header, so it cannot
            // match the PDF signature.
            temporary.inputStream().use { it.read(header) }
            val extension: String
            val type: String
            val pages: Int
            // PDF files start with the "%PDF-" signature; anything else must decode as a supported image.
            if (String(header, Charsets.US_ASCII) == "%PDF-") {
                type = "application/pdf"
                // A PDF the renderer cannot open throws here, and finally still removes the
                // temporary file.
                pages = android.os.ParcelFileDescriptor.open(temporary, android.os.ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                    android.graphics.pdf.PdfRenderer(descriptor).use { it.pageCount }
                }
                require(pages in 1..500) { "PDF 最多 500 页 / Maximum 500 PDF pages" }
                extension = "pdf"
            } else {
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(temporary.path, options)
                // A bounds-only decode reads just the header; a file it cannot read leaves
                // non-positive dimensions or another MIME type and is rejected.
                require(options.outWidth > 0 && options.outHeight > 0 && options.outMimeType in setOf("image/jpeg", "image/png", "image/heif", "image/heic")) { "文件不可读或格式不支持 / Unreadable or unsupported file" }
                type = options.outMimeType
                // Both "image/heif" and "image/heic" are stored with the "heic" extension.
                extension = when (type) { "image/jpeg" -> "jpg"; "image/png" -> "png"; else -> "heic" }
                pages = 1
            }
            // Assets are stored under their SHA-256, so identical files share one copy.
            val asset = hash(temporary); val destination = file(asset)
            // When the hash already exists the rename is skipped and finally deletes the
            // duplicate; after a successful rename the delete finds nothing.
            if (!destination.exists() && !temporary.renameTo(destination)) throw IllegalArgumentException("无法保存附件 / Cannot save attachment")
            // Drops the last extension: "Scan.final.pdf" becomes "Scan.final", "notes" stays
            // whole, and ".pdf" becomes blank and falls back to "Reference".
            return ProgramReference(name = name.substringBeforeLast('.').take(160).ifBlank { "Reference" }, asset = asset, extension = extension, mime = type, byteCount = bytes, pageCount = pages)
        } finally { temporary.delete() }
    }

    fun bitmap(reference: ProgramReference, page: Int = 0, base: Boolean = false, maximumEdge: Int = 4096): Bitmap {
        val asset = if (base) reference.baseAsset ?: reference.asset else reference.asset
        val source = file(asset)
        if (reference.isPdf) return android.graphics.pdf.PdfRenderer(android.os.ParcelFileDescriptor.open(source, android.os.ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
            renderer.openPage(page.coerceIn(0, renderer.pageCount - 1)).use { item ->
                val scale = min(2f, maximumEdge.toFloat() / max(item.width, item.height))
                // Erased to white first so areas the page does not paint come out white rather
                // than transparent.
                Bitmap.createBitmap(max(1, (item.width * scale).toInt()), max(1, (item.height * scale).toInt()), Bitmap.Config.ARGB_8888).also { it.eraseColor(Color.WHITE); item.render(it, null, null, android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY) }
            }
        }
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, options)
        // Power-of-two subsampling until the longest edge fits.
        var sample = 1
        // With integer division, 6000×4000 and 4096 gives 6000 > 4096, then 3000 fits, so sample
        // is 2.
        while (max(options.outWidth, options.outHeight) / sample > maximumEdge) sample *= 2
        val decoded = BitmapFactory.decodeFile(source.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: throw IllegalStateException("图片损坏 / Damaged image")
        // Apply the EXIF orientation so the image appears upright.
        val matrix = Matrix()
        // Missing or unreadable EXIF falls back to 1, which leaves the matrix as identity.
        when (runCatching { ExifInterface(source).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) }.getOrDefault(1)) {
            2 -> matrix.setScale(-1f, 1f); 4 -> matrix.setScale(1f, -1f)
            5 -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }; 7 -> { matrix.setRotate(270f); matrix.postScale(-1f, 1f) }
            3 -> matrix.setRotate(180f); 6 -> matrix.setRotate(90f); 8 -> matrix.setRotate(270f)
        }
        // createBitmap can return the same instance, so the source is recycled only when a new
        // bitmap came back.
        return if (matrix.isIdentity) decoded else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true).also { if (it !== decoded) decoded.recycle() }
    }

    fun export(reference: ProgramReference, cache: File): File {
        // A fresh folder per export keeps copyTo from hitting an earlier file with the same name.
        val output = File(cache, "reference-export-${UUID.randomUUID()}").apply { mkdirs() }
        // Letters, digits, space, underscore, dot and hyphen survive; "Plan: v2/3" becomes "Plan_
        // v2_3".
        val safeName = reference.name.replace(Regex("[^\\p{L}\\p{N} _.-]"), "_").trim('.').take(120).ifBlank { "Reference" }
        val destination = File(output, "$safeName.${reference.extension}")
        file(reference.asset).copyTo(destination)
        return destination
    }

    fun saveRendered(bitmap: Bitmap): ProgramReference {
        val temporary = File(directory, ".${UUID.randomUUID()}.png")
        try {
            temporary.outputStream().use { require(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
            // import closes the stream and hashes a copy of it; the reference is named "Edited".
            return import("Edited.png", temporary.inputStream())
        } finally { temporary.delete() }
    }

    fun restoreAssets(assets: Map<String, ByteArray>) {
        assets.forEach { (asset, bytes) ->
            require(digest(bytes) == asset) { "附件备份校验失败 / Attachment checksum failed" }
            val target = file(asset)
            if (!target.exists()) {
                val temporary = File(directory, ".${UUID.randomUUID()}.tmp")
                // Writing to a temporary name and renaming means target never appears
                // half-written.
                try { temporary.writeBytes(bytes); require(temporary.renameTo(target)) } finally { temporary.delete() }
            }
        }
    }

    fun collectUnused(references: List<ProgramReference>) {
        val used = references.flatMap { it.assets }.toSet()
        // Only hash-named files are candidates, so temporary files are never removed here.
        directory.listFiles().orEmpty().filter { it.name.matches(Regex("[a-f0-9]{64}")) && it.name !in used }.forEach { it.delete() }
    }

    fun validateCapacity(references: List<ProgramReference>) {
        require(references.size <= 20) { "每个程序最多 20 个附件 / Maximum 20 attachments per program" }
        // Assets shared by several references are counted once because the names pass through a
        // set first.
        require(references.flatMap { it.assets }.toSet().sumOf { file(it).length() } <= 209715200L) { "每个程序附件最多 200 MiB / Maximum 200 MiB per program" }
    }

    companion object {
        private fun hash(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
            // Each byte becomes two hex digits, giving the 64-character name that file accepts.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * Formats the same way as hash, so a checksum compares directly with a stored file name.
         */
        fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
